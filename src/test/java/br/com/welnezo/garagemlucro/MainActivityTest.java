/*
 * Robolectric tests for how MainActivity drives its WebView. They cover the start URL, script
 * injection on page load, the back key, and the "gl:auth" event sent on resume. A custom shadow
 * records every evaluated script, so each test can compare the full list. Timing is checked by
 * advancing the main looper by exact millisecond amounts from a fixed clock set before the
 * activity is built.
 */
package br.com.welnezo.garagemlucro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "br.com.welnezo.garagemlucro", shadows = MainActivityTest.ScriptsWebView.class)
public class MainActivityTest {

    /** ShadowWebView that keeps every evaluated script, not only the last one. */
    @Implements(WebView.class)
    public static class ScriptsWebView extends ShadowWebView {
        /**
         * The stock ShadowWebView keeps only the last script and callback. This list keeps them
         * all, in the order they were evaluated.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ScriptsWebView shadow;

    @Before
    public void start() {
        // The clock is fixed before setup, so the two-second and five-second windows are measured
        // from a known start.
        SystemClock.setCurrentTimeMillis(1_800_000_000_000L);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        shadow = Shadow.extract(webView);
    }

    @Test
    public void startLoadsTheSiteWithGLApp() {
        // This is server.url from the asset capacitor.config.json, which the Bridge stub loads
        // when it is built.
        assertEquals("https://painel.loja.example", shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("GLApp") instanceof AppBridge);
    }

    @Test
    public void pageLoadInjectsScriptsOnlyOnSiteHost() throws Exception {
        shadow.performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl("https://outro.example/");
        idleMainLooper();
        // The empty list covers both the callbacks fired above and the load on another host.
        assertEquals(List.of(), shadow.scripts);

        webView.loadUrl("https://painel.loja.example/#painel");
        idleMainLooper();
        // The path is relative to the module folder the tests run in. The expected order is
        // INJECT_JS first, then the contents of app.js.
        String jsApp = new String(Files.readAllBytes(Paths.get("src/main/assets/app.js")), UTF_8);
        assertEquals(List.of(AppBridge.INJECT_JS, jsApp), shadow.scripts);
    }

    private void pressBack() {
        // Both key down and key up are sent, as a real back press would be.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void back(String glBack) {
        pressBack();
        // This answers the script that the back press evaluated. The value is a JSON-encoded
        // string, as evaluateJavascript delivers it, so "exit" arrives quoted.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(glBack);
    }

    @Test
    public void backGoesBackInWebViewHistoryFirst() {
        // When the WebView can go back, the back key only calls goBack and evaluates no script.
        shadow.setCanGoBack(true);
        pressBack();
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(List.of(), shadow.scripts);
    }

    @Test
    public void backExitsOnlyOnSecondExitWithinTwoSeconds() {
        back("\"exit\"");
        assertEquals("Toque de novo para sair", ShadowToast.getTextOfLatestToast());
        // A wait of 2001 ms is just past the window, so the next "exit" shows a second toast
        // instead of finishing.
        idleMainLooper(2001, MILLISECONDS);
        back("\"exit\"");
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        idleMainLooper(1000, MILLISECONDS);
        // A "modal" answer clears the pending exit. The "exit" that follows, only 1000 ms after
        // the last toast, shows a third toast.
        back("\"modal\"");
        back("\"exit\"");
        assertEquals(3, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        // At 1999 ms after the third toast the press is still inside the two-second window, so the
        // activity finishes.
        idleMainLooper(1999, MILLISECONDS);
        back("\"exit\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeSendsGlAuthOnlyAfterFiveSecondsAway() {
        controller.pause();
        // A pause of 4999 ms is too short to send anything. An empty list here also shows that no
        // page load injected scripts.
        idleMainLooper(4999, MILLISECONDS);
        controller.resume();
        assertEquals(List.of(), shadow.scripts);

        controller.pause();
        // Exactly 5000 ms away is enough to send the event.
        idleMainLooper(5000, MILLISECONDS);
        controller.resume();
        assertEquals(List.of("try{window.dispatchEvent(new CustomEvent('gl:auth'))}catch(e){}"), shadow.scripts);
    }
}
