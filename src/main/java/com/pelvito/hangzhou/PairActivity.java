package com.pelvito.hangzhou;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Scans the asset QR code through ScanActivity and returns it to the caller as the "hw_code"
 * extra with MainActivity.RESULT_SUCCEED, or MainActivity.RESULT_CANCELED when nothing was
 * scanned.
 */
public class PairActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance is already waiting for the scan it started before.
        if (savedInstanceState == null) {
            // The scan result comes back through onActivityResult.
            new IntentIntegrator(this).setCaptureActivity(ScanActivity.class).initiateScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that do not belong to the scanner, and
        // those go to super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Contents are null when the scan was cancelled.
        if (result.getContents() != null) {
            Intent intent = new Intent();
            intent.putExtra("hw_code", result.getContents());
            setResult(MainActivity.RESULT_SUCCEED, intent);
        } else {
            setResult(MainActivity.RESULT_CANCELED);
        }
        // Finishes after either result, so the caller always gets an answer.
        finish();
    }
}
