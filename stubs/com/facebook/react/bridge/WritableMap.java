// Stand-in for React Native (the host framework): a map that native code fills for JS.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putBoolean(String key, boolean value);

    void putMap(String key, ReadableMap value);

    void putArray(String key, ReadableArray value);
}
