// Stand-in for React Native (the host framework): a native module that a package hands to JS.
package com.facebook.react.bridge;

/**
 * Empty here, unlike React Native's, which requires getName().
 */
public interface NativeModule {
}
