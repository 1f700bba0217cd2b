package com.welvinia.app;

import com.getcapacitor.c0_2;

import scan.ScanResult;
import tasks.CancelListener;
import tasks.FailureListener;
import tasks.SuccessListener;

// Forwards the outcome of a scanner task (result, cancellation or error) to the plugin.
public final class PairScannerCallback implements SuccessListener, CancelListener, FailureListener {
  /**
   * Every outcome is forwarded with this plugin and call, so each result reaches the call the scan
   * was started for.
   */
  public final PairScannerPlugin plugin;
  public final c0_2 call;

  public PairScannerCallback(PairScannerPlugin plugin, c0_2 call) {
    this.plugin = plugin;
    this.call = call;
  }

  @Override
  public final void onCancel() {
    PairScannerPlugin.onScanCancel(plugin, call);
  }

  @Override
  public final void onFailure(Exception e) {
    PairScannerPlugin.onScanError(plugin, call, e);
  }

  @Override
  public final void onSuccess(Object result) {
    // The result must be a ScanResult; any other type throws ClassCastException here.
    PairScannerPlugin.onScanResult(plugin, call, (ScanResult) result);
  }
}
