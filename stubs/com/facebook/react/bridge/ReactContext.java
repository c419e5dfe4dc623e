// Stand-in for React Native (the host framework): the context that React Native gives its views.
// Its host side (registerJSModule and the onHost calls) is what the app and the JS runtime do.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
    private final CopyOnWriteArraySet<LifecycleEventListener> listeners = new CopyOnWriteArraySet<>();
    private final Map<Class<?>, Object> jsModules = new HashMap<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public boolean hasCurrentActivity() {
        return getCurrentActivity() != null;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Gives null for a type never registered, whereas React Native hands back a proxy for the JS
     * module.
     */
    public <T> T getJSModule(Class<T> type) {
        return type.cast(jsModules.get(type));
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        listeners.add(listener);
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        listeners.remove(listener);
    }

    public <T> void registerJSModule(Class<T> type, T module) {
        jsModules.put(type, module);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : listeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : listeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : listeners) {
            listener.onHostDestroy();
        }
        currentActivity = null;
    }
}
