// STAND-IN for ML Kit's exception (see GmsBarcodeScanning): a message and an error code.
package com.google.mlkit.common;

public class MlKitException extends Exception {
    /**
     * No getErrorCode(), unlike ML Kit's.
     */
    private final int errorCode;

    public MlKitException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
