// Stand-in for Capacitor's Android library (com.getcapacitor), which Maven Central does not serve:
// only what MainActivity calls. Its onCreate makes the Bridge and shows its WebView.
package com.getcapacitor;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

public class BridgeActivity extends ComponentActivity {

    private Bridge bridge;

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bridge is made here with no plugins, unlike Capacitor, which builds it through
        // Bridge.Builder with its registered plugins.
        bridge = new Bridge(this);
        setContentView(bridge.getWebView());
    }
}
