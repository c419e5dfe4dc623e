// Stand-in for React Native (the host framework): the plain Java list behind WritableArray.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
    @Override
    public void pushMap(ReadableMap map) {
        add(map);
    }

    @Override
    public ReadableArray getArray(int index) {
        return (ReadableArray) get(index);
    }

    @Override
    public int getInt(int index) {
        return ((Number) get(index)).intValue();
    }
}
