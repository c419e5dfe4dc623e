// Stand-in for React Native (the host framework): makes the maps and arrays sent to JS.
package com.facebook.react.bridge;

import java.util.List;

public class Arguments {
    /**
     * React Native returns native-backed maps and arrays here; these are plain Java ones.
     */
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    /** Nested lists become nested arrays, as in React Native. */
    public static WritableArray fromList(List list) {
        JavaOnlyArray array = new JavaOnlyArray();
        for (Object item : list) {
            array.add(item instanceof List ? fromList((List) item) : item);
        }
        return array;
    }
}
