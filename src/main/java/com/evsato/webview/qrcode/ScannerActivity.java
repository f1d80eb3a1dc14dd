package com.evsato.webview.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * Scans one code with the camera and returns its text in "SCAN_RESULT", as the ZXing app does.
 * Back returns RESULT_CANCELED without data.
 */
public class ScannerActivity extends Activity implements ZBarScannerView.ResultHandler {
    private ZBarScannerView scannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZBarScannerView(this);
        setContentView(scannerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        Intent data = new Intent();
        data.putExtra("SCAN_RESULT", result.getContents());
        setResult(RESULT_OK, data);
        finish();
    }
}
