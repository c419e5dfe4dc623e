/*
 * Gives React Native a new AdBannerViewManager on every createViewManagers call and no native
 * modules. The tests take the manager as element 0 of that list.
 */
package fi.seltemex.rap.core;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * What an app registers with React Native: it hands over the ARBannerView view manager.
 */
public class AdBannerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.singletonList(new AdBannerViewManager());
    }
}
