// Stand-in for Capacitor's Android library (com.getcapacitor), which Maven Central does not serve:
// only what MainActivity calls. Makes the WebView with JavaScript on, loads server.url from the
// asset capacitor.config.json and calls each WebViewListener when a page finishes loading.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Bridge {

    private final WebView webView;

    private final List<WebViewListener> listeners = new ArrayList<>();

    Bridge(Activity activity) {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                for (WebViewListener listener : listeners) {
                    listener.onPageLoaded(view);
                }
            }
        });
        try (InputStream is = activity.getAssets().open("capacitor.config.json")) {
            JSONObject config = new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
            webView.loadUrl(config.getJSONObject("server").getString("url"));
        } catch (Exception e) {
            // Without server.url this stub throws. Capacitor instead serves the bundled web assets
            // from its local host.
            throw new RuntimeException("capacitor.config.json without server.url", e);
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public void addWebViewListener(WebViewListener listener) {
        listeners.add(listener);
    }
}
