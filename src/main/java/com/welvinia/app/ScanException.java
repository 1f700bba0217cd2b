/*
 * Checked exception that carries only a message string.
 */
package com.welvinia.app;

public final class ScanException extends Exception {
  public ScanException(String message) {
    super(message);
  }
}
