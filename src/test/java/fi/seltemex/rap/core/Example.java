/*
 * Registers an emitter that looks up each event name in the exported constants and prints its
 * registrationName with the payload as JSON. It resumes the host before creating the view, since
 * the tests expect a view mounted without a current activity to stay silent. DSA is enabled, and
 * the view is measured and laid out at 1179 by 750 px (the 393 dp width at xxhdpi) before
 * loadBannerAd. Idling the main looper at the end lets posted work send its events before the
 * method returns.
 */
package fi.seltemex.rap.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * Plays React Native's part for one ARBannerView and prints each event that reaches JS, with the
 * ads of stubs/ad-responses.json. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
public class Example {

    @Test
    public void loadBanner() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(activity);
        AdBannerViewManager manager = (AdBannerViewManager) new AdBannerPackage().createViewManagers(reactContext).get(0);
        Map<String, Object> events = manager.getExportedCustomDirectEventTypeConstants();
        reactContext.registerJSModule(RCTEventEmitter.class, (viewId, eventName, event) -> System.out.println(
                ((Map<?, ?>) events.get(eventName)).get("registrationName") + " " + new JSONObject(event.toHashMap())));
        reactContext.onHostResume(activity);

        AdBannerView view = manager.createViewInstance(new ThemedReactContext(reactContext, activity));
        manager.setDsaEnabled(view, true);
        view.measure(View.MeasureSpec.makeMeasureSpec(1179, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(750, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1179, 750);
        manager.receiveCommand(view, "loadBannerAd", null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
