/*
 * Runs MainActivity under Robolectric against a BundleServer that publishes version 1 with the
 * text "account". Each test starts through AppLauncher.launch, so the update has finished and the
 * page URL is loaded before the checks begin. The tests cover the screen and settings, serving
 * from the unpacked bundle, the refresh button, and the file chooser round trip through
 * onActivityResult.
 */
package cn.sollalor.rib_account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import cn.sollalor.rib_account.constant.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL onCreate loads once the update is done.
     */
    private static final String PAGE = Constant.HOST + Constant.INDEX_HTML;

    private BundleServer server;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        server = new BundleServer();
        // Must come before launch, as the update thread fetches at startup.
        server.publish(1, "account");
        activity = AppLauncher.launch();
        webView = activity.findViewById(R.id.webview);
    }

    @After
    public void tearDown() {
        // Also clears the proxy properties.
        server.close();
    }

    @Test
    public void startShowsTheScreenAndLoadsTheIndexAfterTheUpdate() {
        View button = activity.findViewById(R.id.refresh_button);
        // The WebView's root is the window's decor view, so the inflated layout is the content
        // view.
        assertSame(activity.getWindow().getDecorView(), webView.getRootView());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Set only after initFile returned, which launch waits for.
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageRequestsAreAnsweredFromTheUnpackedBundle() throws Exception {
        WebResourceResponse page = AppLauncher.serve(webView, PAGE);
        assertEquals("text/html", page.getMimeType());
        // Content from the tar published in setUp shows that download, unpack and serving all
        // worked.
        assertEquals("<html>account</html>", AppLauncher.text(page));
        assertEquals("console.log('app');", AppLauncher.text(AppLauncher.serve(webView, Constant.HOST + "/js/app.js")));

        // A URL under HOST with no file gives null.
        assertNull(AppLauncher.serve(webView, Constant.HOST + "/missing.css"));
        // Another host also gives null and is left to WebView.
        assertNull(AppLauncher.serve(webView, "http://other.example/index.html"));
    }

    @Test
    public void refreshButtonReloadsThePage() {
        activity.findViewById(R.id.refresh_button).performClick();
        // One click gives exactly one reload.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void fileChooserHandsThePickedFileOrNothingToThePage() {
        AtomicReference<Uri[]> received = new AtomicReference<>();
        // Records the last value the page was handed.
        ValueCallback<Uri[]> callback = received::set;
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        // MainActivity uses only createIntent; the other methods are stubs.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public Intent createIntent() { return picker; }
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
        };
        ShadowActivity shadow = shadowOf(activity);
        Uri picked = Uri.parse("content://files/photo.png");

        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params));
        Intent started = shadow.getNextStartedActivityForResult().intent;
        // The intent started is the very one the params built.
        assertSame(picker, started);
        shadow.receiveResult(started, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received.get());

        // The non-null marker makes assertNull prove that the cancel delivered null, not that
        // nothing was delivered.
        received.set(new Uri[0]);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received.get());
    }
}
