// STAND-IN for Google's code scanner (Google Play services and the camera can't be had here):
// only the members the app calls. What the camera sees is a setting, textBeforeCamera.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public final class GmsBarcodeScanning {
    /** The text of the code a run puts before the camera; null when there is none. */
    public static volatile String textBeforeCamera;

    private GmsBarcodeScanning() {}

    /**
     * Ignores context and options, which the real library uses.
     */
    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return new GmsBarcodeScanner();
    }
}
