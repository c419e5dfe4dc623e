// Stand-in for React Native (the host framework): an array that native code fills for JS.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushMap(ReadableMap map);
}
