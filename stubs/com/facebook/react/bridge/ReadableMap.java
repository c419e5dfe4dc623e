// Stand-in for React Native (the host framework): a map passed between native code and JS.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    HashMap<String, Object> toHashMap();
}
