package com.veltanix.erp;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.veltanix.erp.sms.GatewayRepository;
import com.veltanix.erp.sms.GatewaySettingsActivity;

/**
 * Launcher screen: shows the ERP in a WebView, opens the "link" extra of a notification's tap, and
 * opens the gateway settings.
 */
public class MainActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps the ERP's own navigation inside the app instead of handing it to a browser.
        webView.setWebViewClient(new WebViewClient());

        findViewById(R.id.fabSettings).setOnClickListener(v ->
                startActivity(new Intent(this, GatewaySettingsActivity.class)));

        String link = getIntent().getStringExtra("link");
        webView.loadUrl(link != null ? link : new GatewayRepository(this).getApiUrl());
    }

    /**
     * A push notification's tap reaches a running MainActivity here (CLEAR_TOP and SINGLE_TOP).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String link = intent.getStringExtra("link");
        if (link != null) webView.loadUrl(link);
    }
}
