// STAND-IN for Google's code scanner client: see GmsBarcodeScanning.
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;

public final class GmsBarcodeScanner {
    /** Succeeds with the code before the camera; cancelled, as when the user closes it, when there is none. */
    public Task<Barcode> startScan() {
        // Reads the setting; no scanner screen opens.
        String text = GmsBarcodeScanning.textBeforeCamera;
        return text == null ? Tasks.forCanceled() : Tasks.forResult(new Barcode(text));
    }
}
