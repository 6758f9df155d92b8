/*
 * Subclasses the barcode capture screen unchanged; onCreate just calls the parent.
 */
package com.pelvito.hangzhou;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

public class ScanActivity extends CaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
