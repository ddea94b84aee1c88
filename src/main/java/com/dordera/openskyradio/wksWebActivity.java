/*
 * Opened by the launcher carousel and by the ad popup, both of which put the page address in the
 * "url" extra read in onCreate.
 */
package com.dordera.openskyradio;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the web page given in the intent's "url" extra.
 */
public class wksWebActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wkswebactivity);
        WebView wv = (WebView) findViewById(R.id.webview);
        wv.loadUrl(getIntent().getStringExtra("url"));
    }
}
