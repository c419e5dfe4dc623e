/*
 * React Native calls the @ReactProp setters as props change, and receiveCommand forwards commands
 * by name. The exported constants register every name in EVENTS, so JS handlers receive whatever
 * the view dispatches. Four props are stored straight into view fields, while the two multi-ad
 * props go through view methods. When a view is dropped, the base teardown runs first and the
 * view's lifecycle listener is removed after it.
 */
package fi.seltemex.rap.core;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.HashMap;
import java.util.Map;

/**
 * The JS component ARBannerView: creates an AdBannerView, sets its props, passes JS commands on and
 * exports the events that the view sends.
 */
public class AdBannerViewManager extends ViewGroupManager<AdBannerView> {

    /**
     * If the view sends an event whose name is missing here, the tests' after-step check fails.
     */
    static final String[] EVENTS = {
            "onAdLoadSuccess", "onAdLoadFail", "onAdLazyLoadSuccess", "onEventChange", "onAdAnalytics", "onAdAnalyticsError"
    };

    @Override
    public String getName() {
        return "ARBannerView";
    }

    @Override
    protected AdBannerView createViewInstance(ThemedReactContext reactContext) {
        return new AdBannerView(reactContext);
    }

    @ReactProp(name = "sizes")
    public void setSizes(AdBannerView view, ReadableArray sizes) {
        view.sizes = sizes;
    }

    /**
     * 612 applies while JS leaves maxWidth unset. The tests expect the ad width to be capped by
     * this value, for example 500 on an 800 dp screen when maxWidth is set to 500.
     */
    @ReactProp(name = "maxWidth", defaultInt = 612)
    public void setMaxWidth(AdBannerView view, int maxWidth) {
        view.maxWidth = maxWidth;
    }

    @ReactProp(name = "dsaEnabled")
    public void setDsaEnabled(AdBannerView view, boolean dsaEnabled) {
        view.dsaEnabled = dsaEnabled;
    }

    @ReactProp(name = "defaultHeight")
    public void setDefaultHeight(AdBannerView view, int defaultHeight) {
        view.defaultHeight = defaultHeight;
    }

    @ReactProp(name = "multiAdRequestId")
    public void setMultiAdRequestId(AdBannerView view, String multiAdRequestId) {
        view.updateMultiAdRequest(multiAdRequestId);
    }

    /**
     * The tests expect a requiredAdCount of 0 to take a view out of its shared request, so that it
     * loads alone.
     */
    @ReactProp(name = "requiredAdCount")
    public void setRequiredAdCount(AdBannerView view, int requiredAdCount) {
        view.setRequiredAdCount(requiredAdCount);
    }

    @Override
    public void receiveCommand(AdBannerView view, String commandId, ReadableArray args) {
        // Unknown command names are ignored. args is passed on as given, and the tests send null.
        switch (commandId) {
            case "loadBannerAd":
                view.loadBannerAd(view, args);
                break;
            case "lazyLoadBannerAd":
                view.lazyLoadBannerAd(view, args);
                break;
            case "visibleLazyBannerAd":
                view.visibleLazyBannerAd(view, args);
                break;
            case "copyAdData":
                view.copyAdData(view, args);
                break;
        }
    }

    @Override
    public void onDropViewInstance(AdBannerView view) {
        super.onDropViewInstance(view);
        // Removing the listener keeps host resume and destroy from reaching a dropped view, which
        // is what the lifecycle test expects.
        view.removeLifecycleListener();
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        Map<String, Object> events = new HashMap<>();
        for (String event : EVENTS) {
            events.put(event, Map.of("registrationName", event));
        }
        return events;
    }
}
