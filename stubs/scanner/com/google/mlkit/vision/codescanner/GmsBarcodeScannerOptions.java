// STAND-IN for Google's code scanner options: see GmsBarcodeScanning.
package com.google.mlkit.vision.codescanner;

public final class GmsBarcodeScannerOptions {
    public static final class Builder {
        /**
         * Ignores formats, unlike the real options.
         */
        public Builder setBarcodeFormats(int format, int... more) {
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions();
        }
    }
}
