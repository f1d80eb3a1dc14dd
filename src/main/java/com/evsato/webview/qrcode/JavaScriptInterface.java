package com.evsato.webview.qrcode;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.evsato.webview.ZhWebView;

public class JavaScriptInterface {

    protected ZhWebView context;

    public JavaScriptInterface(ZhWebView c) {
        context = c;
    }

    /**
     * The scanner's result comes back to the activity's onActivityResult with request code SCANNER_RESULTCODE.
     */
    @JavascriptInterface
    public void requestCameraScanner() {
        Intent scannerIntent = new Intent(context, ScannerActivity.class);
        context.startActivityForResult(scannerIntent, ZhWebView.SCANNER_RESULTCODE);
    }
}
