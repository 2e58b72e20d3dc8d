/*
 * Hosts the barcode scanner view and passes every lifecycle event, saved state and permission
 * answer to one CaptureManager, which does the camera and decoding work. onCreate must build the
 * manager and apply the intent's options before decoding starts, and every later callback relies
 * on capture having been set there.
 */
package com.fenlalin.homebound.utils;

import android.app.Activity;
import android.os.Bundle;

import com.fenlalin.homebound.R;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Capture screen opened by IntentIntegrator (QrCodeSetupFragment). CaptureManager reads the
 * integrator's options from the intent, asks for the camera if needed, and finishes with the
 * result that IntentIntegrator.parseActivityResult reads.
 */
public class CustomScannerActivity extends Activity {

    /**
     * Set only in onCreate, so no other callback may run before it.
     */
    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zxing_capture);
        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        // The view must come from the inflated layout before the manager is built on it; without a
        // zxing_barcode_scanner view in zxing_capture, the manager gets null.
        capture = new CaptureManager(this, barcodeScannerView);
        // Passing savedInstanceState lets the manager restore what onSaveInstanceState stored when
        // the activity is recreated.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The answer goes to CaptureManager, which asked for the camera, and not to super.
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
