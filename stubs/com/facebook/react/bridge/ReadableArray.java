// Stand-in for React Native (the host framework): an array passed between native code and JS.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    ReadableArray getArray(int index);

    int getInt(int index);
}
