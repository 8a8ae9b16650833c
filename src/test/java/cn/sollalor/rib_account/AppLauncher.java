package cn.sollalor.rib_account;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Starts the app as Android would, with Robolectric as its host: mvn test -Dtest=AppLauncher (see README).
 * Its name keeps it out of a plain test run; the tests use launch() to start the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * Builds MainActivity through its lifecycle, waits, idling the main looper, for the page load after the update,
     * then calls the WebView's client back as the WebView does when a page has loaded.
     */
    static MainActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        for (int i = 0; i < 500 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        return activity;
    }

    /** Asks the WebView's client for a URL, as the WebView does for each of the page's requests. */
    static WebResourceResponse serve(WebView webView, String url) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }

    static String text(WebResourceResponse response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        WebView webView = activity.findViewById(R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("loaded: " + url);
        Path bundle = activity.getFilesDir().toPath().resolve("dist/build/h5");
        if (Files.isDirectory(bundle)) {
            try (Stream<Path> files = Files.walk(bundle)) {
                files.filter(Files::isRegularFile).forEach(file -> System.out.println("bundle: " + bundle.relativize(file)));
            }
        }
        WebResourceResponse response = serve(webView, url);
        assertNotNull("the bundle has no page for " + url, response);
        String page = text(response);
        System.out.println("served (" + response.getMimeType() + "): " + page.substring(0, Math.min(300, page.length())));
    }
}
