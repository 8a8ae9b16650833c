/*
 * Drives the location bridge through a running MainActivity. Each test launches with a
 * BundleServer page, injects fixes through ShadowLocationManager, and idles the main looper so
 * callbacks run. Results are read back from the last JavaScript the WebView evaluated, or from the
 * AndroidLocation interface called by reflection. The tests pin the GCJ-02 shift, the 12 s
 * timeout, listener removal on destroy, permission handling, which sampled fix wins, when sampling
 * stops early, and getFastLocation's freshness, accuracy and preference rules.
 */
package cn.sollalor.rib_account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The location jobs through WebViewLocationBridge as MainActivity joins it; Robolectric stands in for the device. */
@RunWith(RobolectricTestRunner.class)
public class WebViewLocationBridgeTest {
    private static final String GPS = LocationManager.GPS_PROVIDER;
    private static final String NETWORK = LocationManager.NETWORK_PROVIDER;
    private static final String PASSIVE = LocationManager.PASSIVE_PROVIDER;

    private BundleServer server;
    private MainActivity activity;
    private WebView webView;
    private ShadowLocationManager locations;
    /**
     * Counts the fixes delivered in this test and serves as the device clock in seconds. It is
     * never reset, so the clock keeps rising across deliver calls.
     */
    private int delivered;

    @Before
    public void setUp() throws Exception {
        server = new BundleServer();
        server.publish(1, "location");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void start(boolean permitted) throws Exception {
        // Permission is granted before launch, so the bridge already has it in onCreate.
        if (permitted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        activity = AppLauncher.launch();
        webView = activity.findViewById(R.id.webview);
        // Used both to inject fixes and to inspect the registered listeners.
        locations = shadowOf(activity.getSystemService(LocationManager.class));
    }

    /**
     * Sets only the wall-clock time; deliver sets the elapsed-realtime stamp.
     */
    private static Location fix(String provider, double latitude, double longitude, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    private static Location fix(String provider, float accuracy, long time) {
        return fix(provider, 31.23, 121.47, accuracy, time);
    }

    /** Delivers fixes as the providers do, each a second after the last on the device's clock. */
    private void deliver(Location... fixes) {
        for (Location fix : fixes) {
            // The first fix gets 1 s, the next 2 s, and so on, so later deliveries always look
            // newer.
            fix.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(++delivered));
            locations.simulateLocation(fix.getProvider(), fix);
        }
        // Runs the callbacks the delivery posted, including the JavaScript sent to the page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitTimeout() {
        // Advances the looper's clock 12 s, so delayed tasks such as the sampling timeout fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
    }

    /** The detail of the page's last event when it is the named one, else null. */
    private JSONObject lastEvent(String name) throws Exception {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // The event name appears in quotes as a JavaScript string literal.
        if (!script.contains("'" + name + "'")) {
            return null;
        }
        // Takes the text from the first " = " up to the first semicolon as JSON, so the detail
        // must be the script's first assignment and hold no semicolon.
        return new JSONObject(script.substring(script.indexOf(" = ") + 3, script.indexOf(';')));
    }

    /** Shows the page's geolocation prompt; returns whether it was granted. */
    private boolean prompt() {
        List<Boolean> answers = new ArrayList<>();
        // The origin is arbitrary; the callback records whether access was allowed.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost:8080",
                (origin, allow, retain) -> answers.add(allow));
        // get(0) throws unless the client answered before returning.
        return answers.get(0);
    }

    private JSONObject fastLocation() throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidLocation");
        // The method is called by reflection and returns a JSON string with success, data or
        // error.
        return new JSONObject((String) ReflectionHelpers.callInstanceMethod(bridge, "getFastLocation"));
    }

    @Test
    public void locationAtStartReachesThePageShiftedToGcj02() throws Exception {
        start(true);
        // A single 30 m GPS fix at launch needs no prompt, because the initial request is already
        // listening.
        deliver(fix(GPS, 39.9, 116.4, 30f, now()));

        JSONObject detail = lastEvent("nativeLocationUpdated");
        // The raw coordinates pass through exactly.
        assertEquals(39.9, detail.getDouble("rawLatitude"), 0);
        assertEquals(116.4, detail.getDouble("rawLongitude"), 0);
        // The shifted latitude stays within 0.01 of the raw value but moves more than 0.0001.
        assertEquals(39.9, detail.getDouble("latitude"), 0.01);
        assertNotEquals(39.9, detail.getDouble("latitude"), 0.0001);
        assertNotEquals(116.4, detail.getDouble("longitude"), 0.0001);
        // The script also keeps the data on window.__nativeLocation.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.__nativeLocation = locationData"));
    }

    @Test
    public void noFixInTwelveSecondsGivesLocationTimeout() throws Exception {
        start(true);
        // No fix arrives, so after 12 s the page gets error code location_timeout.
        waitTimeout();
        assertEquals("location_timeout", lastEvent("nativeLocationError").getString("code"));
    }

    @Test
    public void destroyStopsSampling() throws Exception {
        start(true);
        // At least one listener exists after launch, and none after onDestroy.
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        activity.onDestroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutPermissionItIsAskedForAndThePageRefused() throws Exception {
        start(false);
        // Launching without permission asks for it with request code 1002.
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The prompt is refused, the last request still carries 1002, and the fast location
        // reports permission_denied.
        assertFalse(prompt());
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("permission_denied", fastLocation().getJSONObject("error").getString("code"));
    }

    @Test
    public void geolocationPromptIsGrantedAndSamplesWhilePermitted() throws Exception {
        start(true);
        // Permission held at launch means no runtime request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        assertTrue(prompt());
        // The granted prompt starts sampling. A 15 m fix at 51.5, -0.12 reaches the page
        // unshifted, unlike the fix at 39.9, 116.4.
        deliver(fix(NETWORK, 51.5, -0.12, 15f, now()));
        JSONObject detail = lastEvent("nativeLocationUpdated");
        assertEquals(51.5, detail.getDouble("latitude"), 0);
        assertEquals(-0.12, detail.getDouble("longitude"), 0);
    }

    @Test
    public void fastLocationAnswersOnlyWithAFreshCloseFix() throws Exception {
        start(true);
        // Launch installs window.NativeLocation on the page.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.NativeLocation = {"));
        long now = now();

        // 31 s old is too stale even at 20 m.
        locations.setLastKnownLocation(GPS, fix(GPS, 20f, now - 31_000));
        assertEquals("location_unavailable", fastLocation().getJSONObject("error").getString("code"));
        // 81 m is too coarse even when fresh.
        locations.setLastKnownLocation(GPS, fix(GPS, 81f, now));
        assertEquals("location_unavailable", fastLocation().getJSONObject("error").getString("code"));

        // 30 m at 5 s old is accepted, and its accuracy is reported back.
        locations.setLastKnownLocation(GPS, fix(GPS, 30f, now - 5_000));
        JSONObject response = fastLocation();
        assertTrue(response.getBoolean("success"));
        assertEquals(30, response.getJSONObject("data").getDouble("accuracy"), 0);
    }

    /** Starts a sampling session from the page, delivers two fixes and returns the one published at timeout. */
    private JSONObject sampledWinner(Location first, Location second) throws Exception {
        // The prompt opens a session. Both fixes arrive 1 s apart on the device clock, and the 12
        // s timeout then publishes the winner.
        prompt();
        deliver(first, second);
        waitTimeout();
        return lastEvent("nativeLocationUpdated");
    }

    @Test
    public void betterOfTwoSampledFixesIsPublished() throws Exception {
        start(true);
        long t = now();
        // Each session lies a minute after the last, so the page's cached fix never outranks it.
        assertEquals(70, sampledWinner(fix(NETWORK, 25f, t), fix(NETWORK, 70f, t + 16_000)).getDouble("accuracy"), 0);
        t += 60_000;
        // A fix only 14 s newer is not enough, so the 25 m fix stays.
        assertEquals(25, sampledWinner(fix(NETWORK, 25f, t), fix(NETWORK, 70f, t + 14_000)).getDouble("accuracy"), 0);
        t += 60_000;
        // A 30 m PASSIVE fix 10 s older beats a 50 m NETWORK fix.
        assertEquals(30, sampledWinner(fix(NETWORK, 50f, t), fix(PASSIVE, 30f, t - 10_000)).getDouble("accuracy"), 0);
        t += 60_000;
        // A 50 m fix 5 s newer beats 30 m when both come from NETWORK.
        assertEquals(50, sampledWinner(fix(NETWORK, 30f, t), fix(NETWORK, 50f, t + 5_000)).getDouble("accuracy"), 0);
        t += 60_000;
        // The same numbers with the newer fix from PASSIVE keep the 30 m fix.
        assertEquals(30, sampledWinner(fix(NETWORK, 30f, t), fix(PASSIVE, 50f, t + 5_000)).getDouble("accuracy"), 0);
        t += 60_000;
        // GPS at 48 m beats NETWORK at 40 m.
        assertEquals(GPS, sampledWinner(fix(NETWORK, 40f, t), fix(GPS, 48f, t - 1_000)).getString("provider"));
        t += 60_000;
        // GPS at 52 m loses to NETWORK at 40 m.
        assertEquals(NETWORK, sampledWinner(fix(NETWORK, 40f, t), fix(GPS, 52f, t - 1_000)).getString("provider"));
    }

    @Test
    public void samplingStopsEarlyOnlyForACloseEnoughFix() throws Exception {
        start(true);
        long t = now();
        // A 25 m NETWORK fix during the launch session publishes nothing yet.
        deliver(fix(NETWORK, 25f, t));
        assertNull(lastEvent("nativeLocationUpdated"));
        // A 35 m GPS fix ends the session at once, and GPS is published.
        deliver(fix(GPS, 35f, t));
        assertEquals(GPS, lastEvent("nativeLocationUpdated").getString("provider"));

        prompt();
        // In a new session a minute later, a 20 m NETWORK fix ends it at once.
        deliver(fix(NETWORK, 20f, t + 60_000));
        assertEquals(NETWORK, lastEvent("nativeLocationUpdated").getString("provider"));
    }

    /** Starts the app anew, so that no fix is cached yet, sets the providers' cached fixes and returns the provider that getFastLocation picks. */
    private String fastPick(Location... fixes) throws Exception {
        for (String provider : new String[]{GPS, NETWORK, PASSIVE}) {
            // Clears all three providers on the application's LocationManager before the activity
            // exists.
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLastKnownLocation(provider, null);
        }
        start(true);
        for (Location fix : fixes) {
            locations.setLastKnownLocation(fix.getProvider(), fix);
        }
        // Fixes are set after launch, and the provider of the returned data shows which one was
        // picked.
        return fastLocation().getJSONObject("data").getString("provider");
    }

    @Test
    public void fastLocationPicksGpsThenAccuracyThenAge() throws Exception {
        // GPS at 40 m beats NETWORK at 30 m.
        assertEquals(GPS, fastPick(fix(GPS, 40f, now()), fix(NETWORK, 30f, now())));
        // GPS at 50 m does not.
        assertEquals(NETWORK, fastPick(fix(GPS, 50f, now()), fix(NETWORK, 30f, now())));
        // PASSIVE at 24 m, 8 s old, beats NETWORK at 30 m now.
        assertEquals(PASSIVE, fastPick(fix(NETWORK, 30f, now()), fix(PASSIVE, 24f, now() - 8_000)));
        // At 26 m, 8 s old, PASSIVE loses.
        assertEquals(NETWORK, fastPick(fix(NETWORK, 30f, now()), fix(PASSIVE, 26f, now() - 8_000)));
        // NETWORK at 26 m, 4 s old, beats PASSIVE at 30 m now.
        assertEquals(NETWORK, fastPick(fix(NETWORK, 26f, now() - 4_000), fix(PASSIVE, 30f, now())));
    }

    private static long now() {
        // Wall-clock milliseconds for fix times; deliver sets the elapsed clock separately.
        return System.currentTimeMillis();
    }
}
