/*
 * Connects Android location services to a WebView page: the hosting activity forwards
 * page-finished, permission-result and teardown events here, and the page gets locations either
 * pushed into globals and DOM events or pulled synchronously through an injected JavaScript
 * object. A sampling session listens to the GPS, network and passive providers, keeps the best fix
 * by time and accuracy, and ends when a fix is accurate enough or when a timeout fires. Each
 * location sent to the page is passed through the GCJ-02 conversion, with the raw WGS-84 values
 * kept alongside. A request id ties listener callbacks, the timeout and error events to one
 * session, so callbacks from a replaced session do nothing.
 */
package cn.sollalor.rib_account.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

public class WebViewLocationBridge {

    /**
     * Passed to requestPermissions; the activity must route permission results with this code to
     * onRequestPermissionsResult, and it can read the code through
     * getLocationPermissionRequestCode.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1002;
    /**
     * Sampling window: if no listener fix arrives within 12 s, the page gets a location_timeout
     * error instead of a location.
     */
    private static final long LOCATION_TIMEOUT_MS = 12000L;
    /**
     * Cached fixes older than two minutes are not published before a new sampling session starts.
     */
    private static final long LOCATION_STALE_MS = 2 * 60 * 1000L;
    /**
     * Fast pulls accept only fixes whose time is within 30 s of now, in either direction.
     */
    private static final long FAST_LOCATION_STALE_MS = 30 * 1000L;
    /**
     * Early-stop thresholds: a session ends as soon as its best fix is at 20 m or better, or is a
     * GPS fix at 35 m or better.
     */
    private static final float DESIRED_ACCURACY_METERS = 20f;
    private static final float ACCEPTABLE_ACCURACY_METERS = 35f;
    /**
     * Fast pulls reject fixes that report accuracy worse than 80 m; fixes with no accuracy still
     * pass.
     */
    private static final float MAX_FAST_LOCATION_ACCURACY_METERS = 80f;

    /**
     * Ellipsoid radius and squared eccentricity that convertToGcj02 uses to turn offsets into
     * degrees.
     */
    private static final double EARTH_A = 6378245.0;
    private static final double EARTH_EE = 0.00669342162296594323;

    private final Activity activity;
    private final WebView webView;
    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Best fix seen across sessions and fast pulls, merged through selectBetterLocation, never
     * cleared, and mirrored into window.__nativeLocation.
     */
    private volatile Location lastKnownLocation;
    private volatile Location bestSamplingLocation;
    private volatile boolean isSamplingLocation;
    private volatile boolean hasFreshSamplingResult;
    /**
     * Id of the current session; the listener and timeout closures capture their own id and return
     * early once this field holds a different one.
     */
    private volatile String activeRequestId;
    /**
     * Set by onPageFinished and never reset; until it is set, every method that evaluates script
     * returns without doing anything.
     */
    private volatile boolean pageLoaded;
    /**
     * Id created when permission is requested and used up in onRequestPermissionsResult, so the
     * denial error or the following session carries the same id.
     */
    private volatile String pendingPermissionRequestId;

    /**
     * Listener and timeout of the current session only; stopLocationSampling unregisters both and
     * sets them to null.
     */
    private LocationListener locationListener;
    private Runnable locationTimeoutRunnable;

    public WebViewLocationBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // The manager may be null; each use either checks it or is reached only after a caller has
        // checked it.
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public void attach() {
        // Exposes JsBridge to page scripts as window.AndroidLocation, which the injected
        // NativeLocation object calls.
        webView.addJavascriptInterface(new JsBridge(), "AndroidLocation");
    }

    /**
     * Hands file-chooser requests to the given client and answers the page's geolocation prompts
     * itself.
     */
    public WebChromeClient createWebChromeClient(WebChromeClient fileChooserClient) {
        return new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams
            ) {
                return fileChooserClient.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(
                    String origin,
                    GeolocationPermissions.Callback callback
            ) {
                // With OS permission, the origin is granted without being retained and a sampling
                // session starts; without it, this prompt is denied and the OS dialog is shown,
                // with the outcome arriving in onRequestPermissionsResult.
                if (hasLocationPermission()) {
                    callback.invoke(origin, true, false);
                    requestSingleLocationUpdate(false);
                } else {
                    callback.invoke(origin, false, false);
                    requestLocationPermission();
                }
            }
        };
    }

    public void onPageFinished() {
        // Must be set first: injectLocationBridge and syncLocationCacheToPage both return early
        // while it is false, and the sync then hands the page any fix collected before load.
        pageLoaded = true;
        injectLocationBridge();
        syncLocationCacheToPage(lastKnownLocation);
    }

    /**
     * Starts sampling if permission is already held, otherwise asks for it; sampling then starts
     * from onRequestPermissionsResult.
     */
    public void requestInitialLocation() {
        if (hasLocationPermission()) {
            requestSingleLocationUpdate(false);
        } else {
            requestLocationPermission();
        }
    }

    public void onRequestPermissionsResult(int requestCode) {
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }
        // Denial with a pending id sends permission_denied; a grant starts sampling under that
        // same id. If no id is pending, nothing happens, and the id is cleared in every case.
        if (!hasLocationPermission() && pendingPermissionRequestId != null) {
            dispatchLocationError("permission_denied", "Location permission denied", pendingPermissionRequestId);
        } else if (pendingPermissionRequestId != null) {
            requestSingleLocationUpdate(false, pendingPermissionRequestId);
        }
        pendingPermissionRequestId = null;
    }

    public void destroy() {
        // Stops any session without publishing, unregistering the listener and cancelling the
        // timeout.
        stopLocationSampling(false);
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse permission is enough.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermission() {
        // Each call replaces the pending id, so only the latest request's id reaches the
        // permission result.
        pendingPermissionRequestId = buildRequestId();
        ActivityCompat.requestPermissions(
                activity,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                LOCATION_PERMISSION_REQUEST_CODE
        );
    }

    private void requestSingleLocationUpdate(boolean forcePageSync) {
        requestSingleLocationUpdate(forcePageSync, null);
    }

    /**
     * Returns without an error event if permission or the manager is missing. Unless forced, a
     * fresh cached fix is first merged and synced into window.__nativeLocation with no event, and
     * then a session starts under the given or a new id.
     */
    private void requestSingleLocationUpdate(boolean forcePageSync, String requestId) {
        if (!hasLocationPermission() || locationManager == null) {
            return;
        }

        Location cachedLocation = forcePageSync ? null : getFreshBestKnownLocation();
        if (cachedLocation != null) {
            updateLocation(cachedLocation, false);
        }

        startLocationSampling(requestId == null ? buildRequestId() : requestId);
    }

    private Location getFreshBestKnownLocation() {
        // Merges the in-memory best with the providers' last-known fixes and drops the result if
        // it is stale; for example, a fix 150 s old returns null.
        Location bestCachedLocation = selectBetterLocation(lastKnownLocation, getBestLastKnownLocation());
        if (bestCachedLocation == null) {
            return null;
        }
        long ageMs = System.currentTimeMillis() - bestCachedLocation.getTime();
        if (ageMs > LOCATION_STALE_MS) {
            return null;
        }
        return bestCachedLocation;
    }

    /**
     * Folds the three providers' last-known fixes through selectBetterLocation; null providers are
     * skipped.
     */
    private Location getBestLastKnownLocation() {
        if (locationManager == null || !hasLocationPermission()) {
            return null;
        }
        Location best = null;
        best = selectBetterLocation(best, getLastKnownLocationSafely(LocationManager.GPS_PROVIDER));
        best = selectBetterLocation(best, getLastKnownLocationSafely(LocationManager.NETWORK_PROVIDER));
        return selectBetterLocation(best, getLastKnownLocationSafely(LocationManager.PASSIVE_PROVIDER));
    }

    private Location getLastKnownLocationSafely(String provider) {
        // A revoked permission or an unknown provider becomes null instead of an exception.
        try {
            return locationManager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException ignored) {
            return null;
        }
    }

    private void startLocationSampling(String requestId) {
        // A new session stops any running one without publishing, so that session's best fix is
        // discarded.
        if (isSamplingLocation) {
            stopLocationSampling(false);
        }

        isSamplingLocation = true;
        activeRequestId = requestId;
        hasFreshSamplingResult = false;

        // Each fix for this session is merged into bestSamplingLocation, and the session ends and
        // publishes with a page event as soon as the merged fix passes shouldPublishImmediately.
        locationListener = location -> {
            if (location == null) {
                return;
            }
            if (!requestId.equals(activeRequestId)) {
                return;
            }
            hasFreshSamplingResult = true;
            bestSamplingLocation = selectBetterLocation(bestSamplingLocation, location);
            if (shouldPublishImmediately(bestSamplingLocation)) {
                stopLocationSampling(true);
            }
        };

        // Disabled providers are skipped, so a session can end up with no listener and finish only
        // through the timeout.
        requestProviderUpdates(LocationManager.GPS_PROVIDER);
        requestProviderUpdates(LocationManager.NETWORK_PROVIDER);
        requestProviderUpdates(LocationManager.PASSIVE_PROVIDER);

        // At timeout, the best fix is published if any arrived; otherwise the page gets
        // location_timeout with this session's id.
        locationTimeoutRunnable = () -> {
            if (!requestId.equals(activeRequestId)) {
                return;
            }
            if (hasFreshSamplingResult) {
                stopLocationSampling(true);
            } else {
                stopLocationSampling(false);
                dispatchLocationError("location_timeout", "Location request timeout", requestId);
            }
        };
        mainHandler.postDelayed(locationTimeoutRunnable, LOCATION_TIMEOUT_MS);
    }

    private void requestProviderUpdates(String provider) {
        if (locationManager == null || locationListener == null) {
            return;
        }
        try {
            if (!locationManager.isProviderEnabled(provider)) {
                return;
            }
            // At most one update every 500 ms, with no minimum distance, delivered on the main
            // looper.
            locationManager.requestLocationUpdates(provider, 500L, 0f, locationListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
    }

    /**
     * For example, GPS at 30 m gives true, network at 30 m gives false, any provider at 18 m gives
     * true, and a fix without accuracy gives false.
     */
    private boolean shouldPublishImmediately(Location location) {
        if (location == null || !location.hasAccuracy()) {
            return false;
        }
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())
                && location.getAccuracy() <= ACCEPTABLE_ACCURACY_METERS) {
            return true;
        }
        return location.getAccuracy() <= DESIRED_ACCURACY_METERS;
    }

    private void stopLocationSampling(boolean publishBest) {
        // Cancels the timeout and unregisters the listener before publishing, so neither can fire
        // again for this session. The publish uses activeRequestId as the event id, and the
        // sampling fields are reset afterwards so the next session starts empty.
        isSamplingLocation = false;
        if (locationTimeoutRunnable != null) {
            mainHandler.removeCallbacks(locationTimeoutRunnable);
            locationTimeoutRunnable = null;
        }
        if (locationManager != null && locationListener != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException ignored) {
            }
        }
        locationListener = null;
        // Publishes only when asked to and when this session actually received a fix.
        if (publishBest && hasFreshSamplingResult && bestSamplingLocation != null) {
            updateLocation(bestSamplingLocation, true, activeRequestId, false);
        }
        bestSamplingLocation = null;
        hasFreshSamplingResult = false;
    }

    private void updateLocation(Location location, boolean forcePageSync) {
        updateLocation(location, forcePageSync, null, false);
    }

    /**
     * Merges first, so the page may get a better existing fix rather than the one passed in. The
     * global is always updated, the nativeLocationUpdated event is sent only when forced, and the
     * script work goes through runOnUiThread because WebView calls belong on the UI thread.
     */
    private void updateLocation(Location location, boolean forcePageSync, String requestId, boolean isFromCache) {
        if (location == null) {
            return;
        }

        lastKnownLocation = selectBetterLocation(lastKnownLocation, location);
        activity.runOnUiThread(() -> {
            syncLocationCacheToPage(lastKnownLocation);
            if (forcePageSync) {
                pushLocationUpdateToPage(lastKnownLocation, requestId, isFromCache);
            }
        });
    }

    private String buildRequestId() {
        // Ids are "req_" followed by the current epoch milliseconds.
        return "req_" + System.currentTimeMillis();
    }

    /**
     * Updates window.__nativeLocation without firing any event; the data is marked as from cache
     * and has no request id.
     */
    private void syncLocationCacheToPage(Location location) {
        if (!pageLoaded || location == null) {
            return;
        }
        String locationJson = buildLocationJson(location, null, true);
        if (locationJson == null) {
            return;
        }
        String script = "(function() {"
                + "window.__nativeLocation = " + locationJson + ";"
                + "})();";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Sets the global and sends nativeLocationUpdated with the same object as the event detail.
     */
    private void pushLocationUpdateToPage(Location location, String requestId, boolean isFromCache) {
        if (!pageLoaded || location == null) {
            return;
        }
        String locationJson = buildLocationJson(location, requestId, isFromCache);
        if (locationJson == null) {
            return;
        }
        String script = "(function() {"
                + "var locationData = " + locationJson + ";"
                + "window.__nativeLocation = locationData;"
                + "window.dispatchEvent(new CustomEvent('nativeLocationUpdated', { detail: locationData }));"
                + "})();";
        webView.evaluateJavascript(script, null);
    }

    private void dispatchLocationError(String code, String message, String requestId) {
        // Errors raised before the page loads are dropped, not queued.
        if (!pageLoaded) {
            return;
        }
        try {
            JSONObject detail = new JSONObject();
            detail.put("code", code);
            detail.put("message", message);
            detail.put("requestId", requestId == null ? JSONObject.NULL : requestId);
            // JSONObject.toString yields a valid JavaScript object literal, so the detail can be
            // pasted straight into the script.
            String script = "(function() {"
                    + "var errorDetail = " + detail + ";"
                    + "window.dispatchEvent(new CustomEvent('nativeLocationError', { detail: errorDetail }));"
                    + "})();";
            webView.evaluateJavascript(script, null);
        } catch (Exception ignored) {
        }
    }

    /**
     * A candidate more than 15 s newer always wins, and one more than 15 s older always loses.
     * Within that window the candidate wins if it is more accurate, if it is newer and no less
     * accurate, if it is newer from the same provider and at most 25 m worse, or if it is GPS
     * against non-GPS and at most 10 m worse. Example: current network 30 m, candidate GPS 38 m
     * and 5 s older: the GPS rule applies (38 ≤ 40), so the candidate wins.
     */
    private Location selectBetterLocation(Location currentBest, Location candidate) {
        if (candidate == null) {
            return currentBest;
        }
        if (currentBest == null) {
            return candidate;
        }

        long deltaMs = candidate.getTime() - currentBest.getTime();
        boolean isMuchNewer = deltaMs > 15000L;
        boolean isMuchOlder = deltaMs < -15000L;
        boolean isNewer = deltaMs > 0L;

        if (isMuchNewer) {
            return candidate;
        }
        if (isMuchOlder) {
            return currentBest;
        }

        // Missing accuracy counts as the worst possible; two fixes without accuracy have a delta
        // of 0, so the newer one wins.
        float currentAccuracy = currentBest.hasAccuracy() ? currentBest.getAccuracy() : Float.MAX_VALUE;
        float candidateAccuracy = candidate.hasAccuracy() ? candidate.getAccuracy() : Float.MAX_VALUE;
        float accuracyDelta = candidateAccuracy - currentAccuracy;
        boolean isMoreAccurate = accuracyDelta < 0f;
        boolean isLessAccurate = accuracyDelta > 0f;
        boolean isSignificantlyLessAccurate = accuracyDelta > 25f;
        boolean isFromSameProvider = isSameProvider(candidate.getProvider(), currentBest.getProvider());
        boolean candidateIsGps = LocationManager.GPS_PROVIDER.equals(candidate.getProvider());
        boolean currentIsGps = LocationManager.GPS_PROVIDER.equals(currentBest.getProvider());

        if (isMoreAccurate) {
            return candidate;
        }
        if (isNewer && !isLessAccurate) {
            return candidate;
        }
        if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return candidate;
        }
        if (candidateIsGps && !currentIsGps && candidateAccuracy <= currentAccuracy + 10f) {
            return candidate;
        }
        return currentBest;
    }

    /**
     * Treats two null providers as the same provider.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    private void injectLocationBridge() {
        if (!pageLoaded) {
            return;
        }

        // Defines window.NativeLocation only once per page. Its getFastLocation calls the native
        // bridge synchronously, parses the JSON, caches successful data in
        // window.__nativeLocation, and returns the same {success, data, error} shape when the
        // bridge is missing, the result is empty or parsing fails.
        String script = "(function() {"
                + "if (window.NativeLocation) { return; }"
                + "window.NativeLocation = {"
                + "getFastLocation: function() {"
                + "if (!window.AndroidLocation || !window.AndroidLocation.getFastLocation) {"
                + "return { success: false, data: null, error: { code: 'bridge_unavailable', message: 'NativeLocation bridge is unavailable', requestId: null } };"
                + "}"
                + "try {"
                + "var result = window.AndroidLocation.getFastLocation();"
                + "if (!result) {"
                + "return { success: false, data: null, error: { code: 'location_unavailable', message: 'Location is unavailable', requestId: null } };"
                + "}"
                + "var parsed = JSON.parse(result);"
                + "if (parsed && parsed.success && parsed.data) {"
                + "window.__nativeLocation = parsed.data;"
                + "}"
                + "return parsed;"
                + "} catch (error) {"
                + "return { success: false, data: null, error: { code: 'location_parse_error', message: error && error.message ? error.message : 'Failed to parse native location result', requestId: null } };"
                + "}"
                + "}"
                + "};"
                + "})();";
        webView.evaluateJavascript(script, null);
    }

    /**
     * latitude, longitude and lnglat carry the converted coordinates, the raw fields keep the
     * original values, and values the fix lacks become JSON null. Returns null if JSONObject
     * rejects a value, for example a non-finite double.
     */
    private String buildLocationJson(Location location, String requestId, boolean isFromCache) {
        try {
            double[] converted = convertToGcj02(location.getLatitude(), location.getLongitude());
            JSONObject json = new JSONObject();
            json.put("latitude", converted[0]);
            json.put("longitude", converted[1]);
            json.put("lnglat", new JSONObject()
                    .put("lng", converted[1])
                    .put("lat", converted[0]));
            json.put("coordinateSystem", "GCJ-02");
            json.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : JSONObject.NULL);
            json.put("altitude", location.hasAltitude() ? location.getAltitude() : JSONObject.NULL);
            json.put("speed", location.hasSpeed() ? location.getSpeed() : JSONObject.NULL);
            json.put("bearing", location.hasBearing() ? location.getBearing() : JSONObject.NULL);
            json.put("provider", location.getProvider());
            json.put("time", location.getTime());
            json.put("requestId", requestId == null ? JSONObject.NULL : requestId);
            json.put("isFromCache", isFromCache);
            json.put("rawLatitude", location.getLatitude());
            json.put("rawLongitude", location.getLongitude());
            json.put("rawCoordinateSystem", "WGS-84");
            return json.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    // Converts WGS-84 coordinates to GCJ-02; locations outside China are returned unchanged.
    private double[] convertToGcj02(double latitude, double longitude) {
        if (outOfChina(latitude, longitude)) {
            return new double[]{latitude, longitude};
        }

        // The transform offsets are computed from the position relative to 105° E, 35° N.
        double dLat = transformLat(longitude - 105.0, latitude - 35.0);
        double dLng = transformLon(longitude - 105.0, latitude - 35.0);
        // The latitude offset is divided by the meridian radius a(1−e²)/(1−e²sin²φ)^1.5, and the
        // longitude offset by the parallel radius a·cosφ/√(1−e²sin²φ), each times π/180, to turn
        // them into degrees.
        double radLat = latitude / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EARTH_EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((EARTH_A * (1 - EARTH_EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (EARTH_A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{latitude + dLat, longitude + dLng};
    }

    private boolean outOfChina(double latitude, double longitude) {
        // A rectangular bounding box; for example, (0, 0) is outside it and is returned unchanged.
        return longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271;
    }

    /**
     * Latitude offset that convertToGcj02 scales into degrees; x and y are longitude and latitude
     * relative to the reference point.
     */
    private double transformLat(double x, double y) {
        double result = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        result += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        result += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        result += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return result;
    }

    /**
     * Longitude counterpart of transformLat, built from the same kind of terms with different
     * weights.
     */
    private double transformLon(double x, double y) {
        double result = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        result += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        result += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        result += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return result;
    }

    /**
     * Always returns the {success, data, error} shape: a location gives success with its data, or
     * location_unavailable if it cannot be serialized; with no location, the given code and
     * message are used. Returns null if building fails, which the injected script reports as
     * location_unavailable.
     */
    private String buildLocationResponseJson(Location location, String requestId, boolean isFromCache, String errorCode, String errorMessage) {
        try {
            JSONObject response = new JSONObject();
            if (location != null) {
                String locationJson = buildLocationJson(location, requestId, isFromCache);
                if (locationJson == null) {
                    response.put("success", false);
                    response.put("data", JSONObject.NULL);
                    response.put("error", new JSONObject()
                            .put("code", "location_unavailable")
                            .put("message", "Location is unavailable")
                            .put("requestId", requestId == null ? JSONObject.NULL : requestId));
                    return response.toString();
                }
                response.put("success", true);
                response.put("data", new JSONObject(locationJson));
                response.put("error", JSONObject.NULL);
                return response.toString();
            }

            response.put("success", false);
            response.put("data", JSONObject.NULL);
            response.put("error", new JSONObject()
                    .put("code", errorCode)
                    .put("message", errorMessage)
                    .put("requestId", requestId == null ? JSONObject.NULL : requestId));
            return response.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Filters each candidate for freshness and accuracy before comparing; the permission and
     * manager checks are done by getFastLocationResponse before this is called.
     */
    private Location getBestFastLocation() {
        long now = System.currentTimeMillis();
        Location best = null;
        best = selectBetterFastLocation(best, lastKnownLocation, now);
        best = selectBetterFastLocation(best, getLastKnownLocationSafely(LocationManager.GPS_PROVIDER), now);
        best = selectBetterFastLocation(best, getLastKnownLocationSafely(LocationManager.NETWORK_PROVIDER), now);
        best = selectBetterFastLocation(best, getLastKnownLocationSafely(LocationManager.PASSIVE_PROVIDER), now);
        return best;
    }

    /**
     * Uses the absolute age, so fixes stamped in the future are limited too. For example, a fix 40
     * s old is rejected, one 20 s old at 100 m is rejected, and one 20 s old with no accuracy is
     * accepted.
     */
    private boolean isUsableFastLocation(Location location, long now) {
        if (location == null) {
            return false;
        }
        if (Math.abs(now - location.getTime()) > FAST_LOCATION_STALE_MS) {
            return false;
        }
        return !location.hasAccuracy() || location.getAccuracy() <= MAX_FAST_LOCATION_ACCURACY_METERS;
    }

    /**
     * Priority order: GPS beats non-GPS if at most 15 m worse, then accuracy better by more than 5
     * m, then age newer by more than 5 s, and otherwise selectBetterLocation decides. Example:
     * candidate GPS 50 m against current network 40 m gives 50 ≤ 55, so GPS wins.
     */
    private Location selectBetterFastLocation(Location currentBest, Location candidate, long now) {
        if (!isUsableFastLocation(candidate, now)) {
            return currentBest;
        }
        if (currentBest == null) {
            return candidate;
        }

        boolean isGps = LocationManager.GPS_PROVIDER.equals(candidate.getProvider());
        boolean currentIsGps = LocationManager.GPS_PROVIDER.equals(currentBest.getProvider());
        float candidateAccuracy = candidate.hasAccuracy() ? candidate.getAccuracy() : Float.MAX_VALUE;
        float currentAccuracy = currentBest.hasAccuracy() ? currentBest.getAccuracy() : Float.MAX_VALUE;
        long candidateAge = Math.abs(now - candidate.getTime());
        long currentAge = Math.abs(now - currentBest.getTime());

        if (isGps && !currentIsGps && candidateAccuracy <= currentAccuracy + 15f) {
            return candidate;
        }
        if (!isGps && currentIsGps && currentAccuracy <= candidateAccuracy + 15f) {
            return currentBest;
        }
        if (candidateAccuracy + 5f < currentAccuracy) {
            return candidate;
        }
        if (currentAccuracy + 5f < candidateAccuracy) {
            return currentBest;
        }
        if (candidateAge + 5_000L < currentAge) {
            return candidate;
        }
        if (currentAge + 5_000L < candidateAge) {
            return currentBest;
        }
        return selectBetterLocation(currentBest, candidate);
    }

    /**
     * Runs on the WebView's bridge thread, not the UI thread, so the page sync is posted with
     * runOnUiThread.
     */
    private String getFastLocationResponse() {
        if (!hasLocationPermission()) {
            return buildLocationResponseJson(null, null, false, "permission_denied", "Location permission denied");
        }
        if (locationManager == null) {
            return buildLocationResponseJson(null, null, false, "location_unavailable", "Location service is unavailable");
        }

        Location cachedLocation = getBestFastLocation();
        if (cachedLocation == null) {
            return buildLocationResponseJson(null, null, false, "location_unavailable", "Location is unavailable");
        }

        // Returns the merged lastKnownLocation, which selectBetterLocation may keep over the fast
        // pick; that result is not checked again against the 30 s and 80 m limits.
        lastKnownLocation = selectBetterLocation(lastKnownLocation, cachedLocation);
        activity.runOnUiThread(() -> syncLocationCacheToPage(lastKnownLocation));

        return buildLocationResponseJson(lastKnownLocation, null, true, null, null);
    }

    /**
     * Exposes only getFastLocation; it returns a JSON response string or null.
     */
    private final class JsBridge {
        @JavascriptInterface
        public String getFastLocation() {
            return getFastLocationResponse();
        }
    }

    /**
     * Lets the activity match permission results to this class before forwarding them.
     */
    public static int getLocationPermissionRequestCode() {
        return LOCATION_PERMISSION_REQUEST_CODE;
    }
}
