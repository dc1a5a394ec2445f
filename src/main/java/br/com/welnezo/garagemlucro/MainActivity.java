/*
 * Hosts the Capacitor web view, registers AppBridge under the name "GLApp", and after every page
 * load on SITE_HOST injects AppBridge.INJECT_JS followed by the app.js asset. Back presses first
 * use web view history, then ask the page's window.__glBack, and only an 'exit' answer arms a
 * two-second double tap to close. onPause and onResume share pausadoEm so the site gets a
 * 'gl:auth' event after five seconds or more away.
 */
package br.com.welnezo.garagemlucro;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class MainActivity extends BridgeActivity {

    /**
     * Time of the last back press the page answered with 'exit'; 0 means no exit tap is pending.
     */
    private long ultimoVoltar = 0;

    private static final String SITE_HOST = "painel.loja.example";

    /**
     * Read once in onCreate; if the asset can't be read it stays null and only INJECT_JS is
     * injected.
     */
    private String jsApp = null;

    /**
     * Le um asset inteiro como texto UTF-8; retorna null em caso de erro.
     */
    private String lerAsset(String nome) {
        try (InputStream is = getAssets().open(nome);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) {
                baos.write(buf, 0, n);
            }
            // Decoding only after the whole stream is buffered keeps a multibyte UTF-8 character
            // from being split across reads.
            return baos.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        jsApp = lerAsset("app.js");

        WebView webView = this.getBridge().getWebView();
        // Registered before any page loads, so window.GLApp already exists when INJECT_JS checks
        // for it.
        webView.addJavascriptInterface(new AppBridge(MainActivity.this), "GLApp");

        this.getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                // String.valueOf turns a null URL into "null", whose host is null, so the check
                // fails instead of throwing.
                String urlAtual = String.valueOf(view.getUrl());
                String host = Uri.parse(urlAtual).getHost();
                if (SITE_HOST.equals(host)) {
                    // INJECT_JS runs first so app.js finds window.claude and __glBack defined; its
                    // __glApp flag makes a repeat run do nothing.
                    view.evaluateJavascript(AppBridge.INJECT_JS, null);

                    if (jsApp != null) {
                        view.evaluateJavascript(jsApp, null);
                    }
                }
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }

                // The result arrives JSON-encoded, such as "\"exit\"", which is why it is tested
                // with contains.
                webView.evaluateJavascript("(function(){try{return window.__glBack?window.__glBack():'exit'}catch(e){return 'exit'}})()",
                        resultado -> {
                            // Answers such as 'modal' or 'painel' mean the page handled the press,
                            // so a pending exit tap is cleared.
                            if (resultado == null || !resultado.contains("exit")) {
                                ultimoVoltar = 0;
                                return;
                            }
                            long agora = System.currentTimeMillis();
                            // An exit tap at 10000 ms shows the toast; a second at 11500 ms
                            // finishes, while one at 12500 ms only re-arms.
                            if (agora - ultimoVoltar < 2000) {
                                finish();
                            } else {
                                ultimoVoltar = agora;
                                Toast.makeText(MainActivity.this,
                                        "Toque de novo para sair", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
    }

    // ─────────────────────────────────────────────────────────────
    // Ao voltar ao foco depois de pelo menos 5 s fora, avisa o site com o
    // evento 'gl:auth'.
    // ─────────────────────────────────────────────────────────────
    private long pausadoEm = 0;

    @Override
    public void onPause() {
        super.onPause();
        pausadoEm = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Zero means no pause has happened yet, as on the first resume after creation.
        if (pausadoEm == 0) return;
        long inativo = System.currentTimeMillis() - pausadoEm;
        if (inativo < 5000L) return;
        try {
            WebView wv = this.getBridge().getWebView();
            String urlAtual = String.valueOf(wv.getUrl());
            if (SITE_HOST.equals(Uri.parse(urlAtual).getHost())) {
                wv.evaluateJavascript(
                        "try{window.dispatchEvent(new CustomEvent('gl:auth'))}catch(e){}", null);
            }
        } catch (Exception ignored) {}
    }
}
