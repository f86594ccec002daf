/*
 * Stands in for com.barcodereader.BarcodeCaptureActivity, the camera barcode scanner of the
 * Google Vision sample (needs Play Services vision). Plain stand-in: no network, no Play Services.
 * It scans nothing: it finishes at once with result 0 (CommonStatusCodes.SUCCESS, as the scanner
 * sends) and no data, so the caller just closes.
 */
package com.barcodereader;

import android.app.Activity;
import android.os.Bundle;

public class BarcodeCaptureActivity extends Activity {
    public static final String AutoFocus = "AutoFocus", UseFlash = "UseFlash", BarcodeObject = "Barcode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
