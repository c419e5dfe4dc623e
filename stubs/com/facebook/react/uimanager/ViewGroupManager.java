// Stand-in for React Native (the host framework): the view manager of a view that holds children.
package com.facebook.react.uimanager;

import android.view.ViewGroup;

/**
 * Empty here; React Native's version also adds and removes child views.
 */
public abstract class ViewGroupManager<T extends ViewGroup> extends ViewManager<T> {
}
