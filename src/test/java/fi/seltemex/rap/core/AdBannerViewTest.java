/*
 * Each test writes the ad server's answers into a temporary JSON array, mounts views through
 * AdBannerViewManager, sends commands and idles the main looper. It then checks the events that a
 * fake RCTEventEmitter recorded. Every request from any view takes the next answer, so the order
 * of loads decides which view gets which ad. Setup gives the context a resumed activity. Teardown
 * requires each recorded event name to be exported and sets the last view's required ad count to
 * 0.
 */
package fi.seltemex.rap.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import adtech.ReactBannerAdView;

/** What AdBannerView does, started as React Native starts it, on a screen 393 dp wide. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
public class AdBannerViewTest {

    /**
     * org.json accepts the single-quoted keys and strings. Loading this answer is expected to give
     * creativeId c1 at 320 by 50.
     */
    private static final String BANNER = "{format:'BANNER', creativeId:'c1', auctionId:'a1', width:320, height:50, content:'<p>ad</p>'}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds one receiveEvent call: the target tag (which equals the id that mount gave the view),
     * the event name, and the payload copied into a HashMap.
     */
    private record Event(int view, String name, Map<String, Object> map) {
    }

    private final List<Event> events = new ArrayList<>();
    private Activity activity;
    private ReactApplicationContext reactContext;
    private AdBannerViewManager manager;
    private AdBannerView lastView;
    /**
     * Ids start at 1 and grow with each mount, so log and maps can split events by view.
     */
    private int nextTag = 1;

    @Before
    public void startReactNative() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        reactContext = new ReactApplicationContext(activity);
        manager = (AdBannerViewManager) new AdBannerPackage().createViewManagers(reactContext).get(0);
        // Routes every event a view dispatches into events instead of to JavaScript.
        reactContext.registerJSModule(RCTEventEmitter.class, (view, name, map) -> events.add(new Event(view, name, map.toHashMap())));
        reactContext.onHostResume(activity);
    }

    @After
    public void everyEventIsExportedAndNoSharedRequestIsLeft() {
        for (Event event : events) {
            assertTrue(event.name, manager.getExportedCustomDirectEventTypeConstants().containsKey(event.name));
        }
        if (lastView != null) {
            // A count of 0 takes a view out of any shared request, as the multi-ad tests expect.
            manager.setRequiredAdCount(lastView, 0);
        }
    }

    /**
     * Each call creates a new file, so AdServer sees a new path, reads the array afresh and starts
     * again at its first entry.
     */
    private void answers(String... entries) throws Exception {
        File file = folder.newFile();
        Files.writeString(file.toPath(), "[" + String.join(",", entries) + "]");
        System.setProperty("adsdk.responses", file.getPath());
    }

    private AdBannerView mount() {
        lastView = manager.createViewInstance(new ThemedReactContext(reactContext, activity));
        lastView.setId(nextTag++);
        return lastView;
    }

    private void command(AdBannerView view, String command) {
        manager.receiveCommand(view, command, null);
        // Runs the tasks already due on the main looper, so posted events are recorded before the
        // test asserts. Tasks delayed into the future stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void joinAndLoad(String multiAdRequestId, int requiredAdCount, AdBannerView... views) {
        // Both props reach every view before any view loads. The loads then run in the given
        // order, with the looper idled after each one.
        for (AdBannerView view : views) {
            manager.setMultiAdRequestId(view, multiAdRequestId);
            manager.setRequiredAdCount(view, requiredAdCount);
        }
        for (AdBannerView view : views) {
            command(view, "loadBannerAd");
        }
    }

    /** One line an event: its name and its eventType, analyticsEvent, error, message or creativeId. */
    private List<String> log(AdBannerView view) {
        List<String> lines = new ArrayList<>();
        for (Event event : events) {
            if (event.view == view.getId()) {
                String line = event.name;
                // Only the first key present counts, checked in this order. For example,
                // onAdLoadFail shows its error text and onAdLoadSuccess shows its creativeId.
                for (String key : new String[] {"eventType", "analyticsEvent", "error", "message", "creativeId"}) {
                    if (event.map.containsKey(key)) {
                        line += " " + event.map.get(key);
                        break;
                    }
                }
                lines.add(line);
            }
        }
        return lines;
    }

    private List<Map<String, Object>> maps(AdBannerView view, String name) {
        return events.stream().filter(e -> e.view == view.getId() && e.name.equals(name)).map(Event::map).collect(Collectors.toList());
    }

    private static ReactBannerAdView banner(AdBannerView view) {
        // Both helpers work by position: the ReactBannerAdView must be the view's first child, and
        // the creative WebView must be the banner's first child.
        return (ReactBannerAdView) view.getChildAt(0);
    }

    private static WebView creative(AdBannerView view) {
        return (WebView) banner(view).getChildAt(0);
    }

    /** Calls a method of a JavaScript interface, as the page's script would. */
    private static void script(WebView webView, String name, String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface(name);
        for (Method candidate : bridge.getClass().getMethods()) {
            // Every public method with that name is called with the same arguments. A name that
            // matches no method does nothing.
            if (candidate.getName().equals(method)) {
                // This is needed when the interface object's class is not public, because
                // reflection would otherwise refuse the call.
                candidate.setAccessible(true);
                candidate.invoke(bridge, args);
            }
        }
    }

    private static void assertSize(Map<String, Object> event, int width, int height) {
        assertEquals(width, event.get("width"));
        assertEquals(height, event.get("height"));
    }

    @Test
    public void mountCreatesBannerThatCountsItself() throws Exception {
        assertEquals("ARBannerView", manager.getName());
        answers(BANNER, BANNER);
        AdBannerView first = mount();
        assertTrue(first.getChildAt(0) instanceof ReactBannerAdView);
        command(first, "loadBannerAd");
        AdBannerView second = mount();
        command(second, "loadBannerAd");

        // The second view mounts after the first has loaded. Its first ad_count must be one
        // higher, so the count runs across views.
        int firstCount = (int) maps(first, "onAdAnalytics").get(0).get("ad_count");
        assertEquals(firstCount + 1, maps(second, "onAdAnalytics").get(0).get("ad_count"));
    }

    @Test
    public void withoutActivityTheViewStaysEmptyAndQuiet() throws Exception {
        answers(BANNER);
        // The current activity is gone before mounting. A layout and all four commands must then
        // add no child and send no event.
        reactContext.onHostDestroy();
        AdBannerView view = mount();
        view.layout(0, 0, 100, 100);
        for (String command : new String[] {"loadBannerAd", "lazyLoadBannerAd", "visibleLazyBannerAd", "copyAdData"}) {
            command(view, command);
        }

        assertEquals(0, view.getChildCount());
        assertTrue(events.isEmpty());
    }

    @Test
    public void loadBannerAdSendsRequestSuccessImpressionAndDsaPurposes() throws Exception {
        answers("{format:'BANNER', creativeId:'c1', auctionId:'a1', width:320, height:50, content:'<p>ad</p>',"
                + " dsa:{behalf:'B', paid:'P', transparencies:[{domain:'c.fi', purposes:[3]}, {domain:'d.fi', purposes:[1, 2]}]}}");
        AdBannerView view = mount();
        manager.setDsaEnabled(view, true);

        command(view, "loadBannerAd");
        // A second load on a view that already holds an ad must send nothing more, so the log
        // shows only one request.
        command(view, "loadBannerAd");

        assertEquals(List.of("onEventChange 1", "onAdAnalytics adRequested", "onAdLoadSuccess c1", "onAdAnalytics adLoaded",
                "onEventChange 101", "onAdAnalytics adImpression"), log(view));
        assertTrue(maps(view, "onAdAnalytics").get(0).keySet().containsAll(List.of("init_time", "ad_count", "timestamp", "data")));
        Map<String, Object> success = maps(view, "onAdLoadSuccess").get(0);
        assertSize(success, 320, 50);
        // dsaData takes domain and purposes from the last transparency (d.fi with [1, 2]). It also
        // keeps the whole list alongside behalf, paid and auctionId.
        assertEquals(Map.of("domain", "d.fi", "purposes", List.of(1, 2), "behalf", "B", "paid", "P", "auctionId", "a1",
                "transparencies", List.of(Map.of("domain", "c.fi", "purposes", List.of(3)), Map.of("domain", "d.fi", "purposes", List.of(1, 2)))),
                ((ReadableMap) success.get("dsaData")).toHashMap());
    }

    @Test
    public void videoAdFollowsScreenWidthAndPlayerFitsItsShape() throws Exception {
        answers("{format:'VIDEO', creativeId:'v1', width:360, height:640}", "{format:'VIDEO', creativeId:'v2', width:320, height:180}",
                "{format:'VIDEO', creativeId:'v3', width:300, height:300}");
        // Each row holds the height sent, then the player's minimum width and minimum height. The
        // sent width is the 393 dp screen width, and the height scales with it, rounded up: 393 ×
        // 640 / 360 = 698.7 gives 699, 393 × 180 / 320 = 221.06 gives 222, and the square answer
        // gives 393.
        int[][] sizes = {{699, 393, 728}, {222, 423, 271}, {393, 383, 413}};

        for (int[] size : sizes) {
            AdBannerView view = mount();
            command(view, "loadBannerAd");

            assertSize(maps(view, "onAdLoadSuccess").get(0), 393, size[0]);
            assertEquals(size[1], creative(view).getMinimumWidth());
            assertEquals(size[2], creative(view).getMinimumHeight());
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    public void wideScreenIsCappedAtMaxWidth() throws Exception {
        answers("{format:'VIDEO', creativeId:'v1', width:320, height:180}");
        AdBannerView view = mount();
        // On an 800 dp screen the width stops at maxWidth 500, and the height scales the same way:
        // 500 × 180 / 320 = 281.25 rounds up to 282.
        manager.setMaxWidth(view, 500);
        command(view, "loadBannerAd");

        assertSize(maps(view, "onAdLoadSuccess").get(0), 500, 282);
        assertEquals(530, creative(view).getMinimumWidth());
    }

    @Test
    public void listedSizeIsStretchedToScreenWidthAndOtherSizesStay() throws Exception {
        answers("{format:'BANNER', creativeId:'s1', width:320, height:180}", "{format:'BANNER', creativeId:'s2', width:300, height:250}");
        AdBannerView listed = mount();
        AdBannerView other = mount();
        // listed loads first and takes s1. Both views list only 320 by 180, so s1 widens to 393 by
        // 222 as in the video case, while s2 keeps 300 by 250.
        for (AdBannerView view : List.of(listed, other)) {
            manager.setSizes(view, Arguments.fromList(List.of(List.of(320, 180))));
            command(view, "loadBannerAd");
        }

        assertSize(maps(listed, "onAdLoadSuccess").get(0), 393, 222);
        assertSize(maps(other, "onAdLoadSuccess").get(0), 300, 250);
    }

    @Test
    public void nativeWebViewAdSendsDefaultHeightThenPageHeightAndDsaConsents() throws Exception {
        answers("{format:'NATIVE', creativeId:'n1', auctionId:'a1', width:300, height:100, content:'<p>ad</p>',"
                + " dsa:{behalf:'B', paid:'P', transparencies:[{domain:'c.fi', purposes:[1]}, {domain:'d.fi', purposes:[3]}]}}");
        AdBannerView view = mount();
        manager.setDefaultHeight(view, 250);
        manager.setDsaEnabled(view, true);
        command(view, "loadBannerAd");

        // The first success is expected at defaultHeight 250. This page call through
        // AndroidGetHeightFunction must then send a second success sized 393 by 300.
        script(creative(view), "AndroidGetHeightFunction", "resize", 300, 393);

        List<Map<String, Object>> successes = maps(view, "onAdLoadSuccess");
        assertSize(successes.get(0), 393, 250);
        assertEquals("n1", successes.get(0).get("creativeId"));
        // For this native answer, dsaData names the numbers consents instead of purposes, again
        // taken from the last transparency.
        assertEquals(Map.of("domain", "d.fi", "consents", List.of(3), "behalf", "B", "paid", "P", "auctionId", "a1",
                "transparencies", List.of(Map.of("domain", "c.fi", "consents", List.of(1)), Map.of("domain", "d.fi", "consents", List.of(3)))),
                ((ReadableMap) successes.get(0).get("dsaData")).toHashMap());
        assertSize(successes.get(1), 393, 300);
    }

    @Test
    public void unsupportedNativeAdClearsTheViewAndFails() throws Exception {
        // Unlike the native answer above, this one has no content. The view must lose its children
        // and report the same text first as an analytics error and then as a load failure.
        answers("{format:'NATIVE', creativeId:'n2', width:300, height:100}");
        AdBannerView view = mount();
        command(view, "loadBannerAd");

        assertEquals(0, view.getChildCount());
        assertEquals(List.of("onEventChange 1", "onAdAnalytics adRequested", "onAdAnalyticsError Not supported native ad response",
                "onAdLoadFail Not supported native ad response"), log(view));
    }

    @Test
    public void failedRequestsSendLoadFailAndAnalyticsError() throws Exception {
        answers("{error:'Timeout', code:408}");
        AdBannerView view = mount();
        command(view, "loadBannerAd");

        // The error text joins the answer's error and code. The analytics error comes before the
        // load failure, and adRequestFailure is sent last.
        assertEquals(List.of("onEventChange 1", "onAdAnalytics adRequested", "onAdAnalyticsError Ad request failed: Timeout, code: 408",
                "onAdLoadFail Ad request failed: Timeout, code: 408", "onAdAnalytics adRequestFailure"), log(view));
        Map<String, Object> error = maps(view, "onAdAnalyticsError").get(0);
        // A failed request is expected with level ERROR, code API_ERROR, scope XandrAdService and
        // an empty stack.
        assertEquals(List.of("ERROR", "API_ERROR", "XandrAdService", ""),
                List.of(error.get("level"), error.get("code"), error.get("scope"), error.get("stack")));
        assertTrue(error.get("detailsObject") instanceof ReadableMap);

        // With a file that does not exist, AdServer answers null for every request, and the view
        // must report that as Call to loadAd failed.
        System.setProperty("adsdk.responses", new File(folder.getRoot(), "missing.json").getPath());
        AdBannerView unanswered = mount();
        command(unanswered, "loadBannerAd");
        assertEquals("Call to loadAd failed", maps(unanswered, "onAdLoadFail").get(0).get("error"));
    }

    @Test
    public void lazyLoadFetchesThenVisibleRendersIt() throws Exception {
        answers(BANNER);
        AdBannerView view = mount();
        // Making a lazy ad visible before one has been fetched must send nothing.
        command(view, "visibleLazyBannerAd");
        assertTrue(events.isEmpty());

        command(view, "lazyLoadBannerAd");
        assertEquals(List.of("onEventChange 1", "onAdAnalytics adRequested", "onAdLazyLoadSuccess c1", "onAdAnalytics adLazyLoaded"), log(view));
        assertSize(maps(view, "onAdLazyLoadSuccess").get(0), 320, 50);

        command(view, "visibleLazyBannerAd");
        // Entries 4 to 8 follow the four lazy-load entries: adLoadLazyAd, then the usual success,
        // adLoaded, 101 and impression.
        assertEquals(List.of("onAdAnalytics adLoadLazyAd", "onAdLoadSuccess c1", "onAdAnalytics adLoaded", "onEventChange 101",
                "onAdAnalytics adImpression"), log(view).subList(4, 9));
    }

    @Test
    public void multiAdRequestCompletesThenNextIdFailsAfresh() throws Exception {
        answers("{format:'BANNER', creativeId:'m1', width:320, height:50}", "{format:'BANNER', creativeId:'m2', width:320, height:50}",
                "{error:'No fill', code:1}", "{error:'No fill', code:1}");
        AdBannerView[] views = {mount(), mount(), mount(), mount()};
        // Each group reaches its count of 2. In load order, the first group takes m1 and m2, and
        // the second group takes the two No fill errors.
        joinAndLoad("first", 2, views[0], views[1]);
        joinAndLoad("second", 2, views[2], views[3]);

        // In each group, the first view to load logs onEventChange 2, and the view that completes
        // the group logs 3. The first view of the first group also ends with a 4.
        assertEquals(List.of("onEventChange 2", "onAdLoadSuccess m1", "onAdAnalytics adLoaded", "onEventChange 101",
                "onAdAnalytics adImpression", "onEventChange 4"), log(views[0]));
        assertEquals(List.of("onEventChange 2", "onEventChange 3", "onAdLoadSuccess m2", "onAdAnalytics adLoaded",
                "onEventChange 101", "onAdAnalytics adImpression"), log(views[1]));
        // When the shared request fails, the first view gets 5 and a MultiadRequest failed
        // analytics error. The view that completed the group gets the answer's own load failure.
        assertTrue(log(views[2]).containsAll(List.of("onEventChange 2", "onEventChange 5", "onAdAnalyticsError MultiadRequest failed")));
        assertTrue(log(views[3]).containsAll(List.of("onEventChange 3", "onAdLoadFail Ad request failed: No fill, code: 1")));
    }

    @Test
    public void multiAdRequestIsSentAfterTwoSecondsAndCountZeroLoadsAlone() throws Exception {
        answers(BANNER, BANNER);
        AdBannerView waiting = mount();
        joinAndLoad("few", 3, waiting);
        // Only one of the three required views has joined, so it waits with onEventChange 2. Once
        // two seconds pass, it sends 3 and succeeds with the first answer.
        assertEquals(List.of("onEventChange 2"), log(waiting));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("onEventChange 2", "onEventChange 3", "onAdLoadSuccess c1"), log(waiting).subList(0, 3));

        AdBannerView alone = mount();
        manager.setMultiAdRequestId(alone, "dropped");
        manager.setRequiredAdCount(alone, 2);
        // Dropping the count back to 0 before loading makes the view load alone, starting with the
        // plain 1 and adRequested, and it takes the second answer.
        manager.setRequiredAdCount(alone, 0);
        command(alone, "loadBannerAd");
        assertEquals(List.of("onEventChange 1", "onAdAnalytics adRequested", "onAdLoadSuccess c1"), log(alone).subList(0, 3));
    }

    @Test
    public void tapsExpandCollapseAndHorizontalDrags() throws Exception {
        answers("{format:'BANNER', creativeId:'c1', width:320, height:50, content:'<p>ad</p>', clickUrl:'https://example.com/'}");
        AdBannerView view = mount();
        command(view, "loadBannerAd");

        WebView ad = creative(view);
        ad.performClick();
        script(ad, "mraid", "expand");
        script(ad, "mraid", "close");

        // Entries 6 to 11 follow the six load entries: a tap gives -1 with adClicked, expand gives
        // 1 with adExpanded, and close gives 0 with adCollapse.
        assertEquals(List.of("onEventChange -1", "onAdAnalytics adClicked", "onEventChange 1", "onAdAnalytics adExpanded",
                "onEventChange 0", "onAdAnalytics adCollapse"), log(view).subList(6, 12));
        // The tap must open the answer's clickUrl as the data of the next started activity.
        assertEquals("https://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());

        // Each row is {action, x, whether the banner must have been asked to disallow
        // interception}. After a DOWN at x 0, moves to 5 and 9 set the flag and a move to 4 clears
        // it. UP and CANCEL clear it, and a move after UP sets it again.
        int[][] gestures = {{MotionEvent.ACTION_MOVE, 5, 1}, {MotionEvent.ACTION_MOVE, 4, 0}, {MotionEvent.ACTION_MOVE, 9, 1},
                {MotionEvent.ACTION_UP, 9, 0}, {MotionEvent.ACTION_MOVE, 9, 1}, {MotionEvent.ACTION_CANCEL, 9, 0}};
        ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int[] gesture : gestures) {
            ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, gesture[0], gesture[1], 0, 0));
            assertEquals(gesture[1] + "", gesture[2] == 1, shadowOf((ViewGroup) banner(view)).getDisallowInterceptTouchEvent());
        }
    }

    @Test
    public void copyAdDataPutsJsonOnClipboardAndToast() throws Exception {
        answers(BANNER);
        AdBannerView view = mount();
        command(view, "loadBannerAd");
        command(view, "copyAdData");

        ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's first item must be JSON holding the loaded creativeId, and the latest
        // toast must show that same JSON after a fixed prefix.
        String json = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals("c1", new JSONObject(json).getString("creativeId"));
        assertEquals("Kopioitu: " + json, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hostLifecycleReachesLoadedBannersUntilDropped() throws Exception {
        answers(BANNER, BANNER);
        AdBannerView dropped = mount();
        AdBannerView kept = mount();
        command(dropped, "loadBannerAd");
        command(kept, "loadBannerAd");
        WebView droppedAd = creative(dropped);
        WebView keptAd = creative(kept);

        // Pause reaches a loaded banner's WebView. After the first view is dropped, resume and
        // destroy must reach only the kept banner: its WebView is resumed, destroyed and removed,
        // while the dropped banner keeps its unresumed WebView.
        reactContext.onHostPause();
        assertTrue(shadowOf(droppedAd).wasOnPauseCalled());

        manager.onDropViewInstance(dropped);
        reactContext.onHostResume(activity);
        reactContext.onHostDestroy();

        assertFalse(shadowOf(droppedAd).wasOnResumeCalled());
        assertTrue(shadowOf(keptAd).wasOnResumeCalled());
        assertTrue(shadowOf(keptAd).wasDestroyCalled());
        assertEquals(0, banner(kept).getChildCount());
        assertEquals(1, banner(dropped).getChildCount());
    }

    @Test
    public void layoutMeasuresBannerToFillTheView() throws Exception {
        AdBannerView view = mount();
        // 1179 px is the 393 dp width at xxhdpi's 3 px per dp. The banner child must take exactly
        // the size that the view is laid out to.
        view.measure(View.MeasureSpec.makeMeasureSpec(1179, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1179, 600);

        assertEquals(1179, banner(view).getWidth());
        assertEquals(600, banner(view).getHeight());
    }
}
