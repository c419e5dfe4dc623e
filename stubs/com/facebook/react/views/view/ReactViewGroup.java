// Stand-in for React Native (the host framework): the native view behind <View>. React Native
// lays out its children itself, so onLayout does nothing here.
package com.facebook.react.views.view;

import android.content.Context;
import android.view.ViewGroup;

public class ReactViewGroup extends ViewGroup {
    public ReactViewGroup(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
