// Stand-in for React Native (the host framework): the plain Java map behind WritableMap.
package com.facebook.react.bridge;

import java.util.HashMap;

public class JavaOnlyMap extends HashMap<String, Object> implements WritableMap {
    @Override
    public HashMap<String, Object> toHashMap() {
        // Returns this map itself, so edits to the result change it; React Native returns a copy.
        return this;
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        put(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value) {
        put(key, value);
    }
}
