// Stand-in for Capacitor's Android library (com.getcapacitor), which Maven Central does not serve:
// only what MainActivity calls.
package com.getcapacitor;

import android.webkit.WebView;

/**
 * In Capacitor this is an abstract class with more callbacks.
 */
public interface WebViewListener {

    void onPageLoaded(WebView webView);
}
