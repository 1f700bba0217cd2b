package com.welvinia.app;

import com.getcapacitor.PluginCall;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.common.Barcode;

// Forwards the outcome of a scanner task (result, cancellation or error) to the plugin.
public final class PairScannerCallback implements OnSuccessListener, OnCanceledListener, OnFailureListener {
  /**
   * Every outcome is forwarded with this plugin and call, so each result reaches the call the scan
   * was started for.
   */
  public final PairScannerPlugin plugin;
  public final PluginCall call;

  public PairScannerCallback(PairScannerPlugin plugin, PluginCall call) {
    this.plugin = plugin;
    this.call = call;
  }

  @Override
  public final void onCanceled() {
    PairScannerPlugin.cancelScan(plugin, call);
  }

  @Override
  public final void onFailure(Exception e) {
    PairScannerPlugin.onScanError(plugin, call, e);
  }

  @Override
  public final void onSuccess(Object result) {
    // The result must be a Barcode; any other type throws ClassCastException here.
    PairScannerPlugin.onScanResult(plugin, call, (Barcode) result);
  }
}
