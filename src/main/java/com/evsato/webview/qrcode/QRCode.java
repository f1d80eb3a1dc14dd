/*
 * Registers the scanner bridge under the name QRCodeInterface when constructed. It later forwards
 * the scanner activity's result to the page by calling one of three window functions, chosen by
 * whether data came back and by the result code.
 */
package com.evsato.webview.qrcode;

import android.app.Activity;
import android.content.Intent;

import com.evsato.webview.ZhWebView;

import org.json.JSONObject;

public class QRCode {
    protected ZhWebView context;

    public QRCode(ZhWebView context) {
        this.context = context;
        this.context.getWebView().addJavascriptInterface(new JavaScriptInterface(this.context), "QRCodeInterface");
    }

    public void sendScannerResultBackToWeb(int resultCode, Intent data) {
        if (data != null) {
            // Scanned content is quoted as a JS string literal so it cannot break out of the call
            String contents = JSONObject.quote(String.valueOf(data.getStringExtra("SCAN_RESULT")));
            // String.valueOf turns a missing SCAN_RESULT into the text null, so the page then
            // receives the string "null".
            if (resultCode == Activity.RESULT_OK) {
                context.getWebView().loadUrl("javascript:window.onQRCodeResult(" + contents + ");");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                context.getWebView().loadUrl("javascript:window.onQRCodeResultError(" + contents + ");");
            }
        } else {
            context.getWebView().loadUrl("javascript:window.onQRCodeResultCancel();");
        }
    }
}
