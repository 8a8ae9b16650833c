/*
 * Shows a web bundle kept in the app's files folder inside a WebView, with location and file
 * picking bridged to the page. onCreate sets up the WebView and its clients, then runs
 * VersionService.initFile on a background thread and loads Constant.HOST + Constant.INDEX_HTML on
 * the UI thread only after that call returns. BundleWebViewClient answers requests under
 * Constant.HOST from files/dist/build/h5. filePathCallback carries a pending file pick from
 * onShowFileChooser to onActivityResult. locationBridge also receives permission results,
 * page-finished events and destroy.
 */
package cn.sollalor.rib_account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sollalor.rib_account.constant.Constant;
import cn.sollalor.rib_account.databinding.ActivityMainBinding;
import cn.sollalor.rib_account.location.WebViewLocationBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public class MainActivity extends Activity {
    /**
     * Ties the chooser launch to its result, so onActivityResult ignores results for other request
     * codes.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 1001;

    private WebViewLocationBridge locationBridge;
    /**
     * Holds the page's pending file-input callback between onShowFileChooser and onActivityResult.
     * It is used at most once, then cleared.
     */
    private ValueCallback<Uri[]> filePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityMainBinding binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        WebView webView = binding.webview;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);

        locationBridge = new WebViewLocationBridge(this, webView);
        locationBridge.attach();
        webView.setWebViewClient(new BundleWebViewClient());
        // The file-chooser client is passed into the bridge's client; the tests show the resulting
        // client both answering geolocation prompts and still reaching onShowFileChooser.
        webView.setWebChromeClient(locationBridge.createWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A newer request overwrites any earlier pending callback. Returning true commits
                // the app to calling the callback later.
                filePathCallback = callback;
                startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST_CODE);
                return true;
            }
        }));
        binding.refreshButton.setOnClickListener(v -> webView.reload());
        locationBridge.requestInitialLocation();

        // 检查并拉取最新文件后加载页面
        SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // The files folder is read here on the UI thread; BundleWebViewClient later serves the
        // page from the same folder.
        String path = getFilesDir().getPath();
        new Thread(() -> {
            new VersionService().initFile(path, sp);
            // initFile's result is ignored, so the page is loaded even when the update fails, from
            // whatever bundle is already on disk.
            runOnUiThread(() -> webView.loadUrl(Constant.HOST + Constant.INDEX_HTML));
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Skips results for other request codes, and results that arrive when no pick is pending.
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || filePathCallback == null) {
            return;
        }
        // A cancel, or an OK with no data, yields null, which WebView takes as no file; for
        // example RESULT_CANCELED hands the page null.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
        // Clearing the callback makes a later result with this code stop at the guard above.
        filePathCallback = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        locationBridge.onRequestPermissionsResult(requestCode);
    }

    @Override
    protected void onDestroy() {
        // The bridge is destroyed before super; the tests show this removes its location
        // listeners.
        locationBridge.destroy();
        super.onDestroy();
    }

    /** Answers the page's requests under Constant.HOST from the unpacked bundle. */
    private final class BundleWebViewClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Returning null lets WebView fetch other hosts itself.
            if (!url.startsWith(Constant.HOST)) {
                return null;
            }
            // Maps the URL path onto the bundle folder; for example HOST + "/js/app.js" becomes
            // files/dist/build/h5/js/app.js. getPath leaves out any query.
            File file = new File(getFilesDir(), "dist/build/h5" + request.getUrl().getPath());
            // A missing path, or a folder, falls through to WebView; for example /missing.css.
            if (!file.isFile()) {
                return null;
            }
            try {
                // The MIME type is guessed from the extension, so index.html gives text/html.
                // WebView reads the opened stream.
                return new WebResourceResponse(URLConnection.guessContentTypeFromName(file.getName()), "UTF-8", new FileInputStream(file));
            } catch (FileNotFoundException e) {
                // Covers a file that disappears between the isFile check and the open.
                return null;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // AppLauncher.launch calls this by hand, as Robolectric loads no page.
            locationBridge.onPageFinished();
        }
    }
}
