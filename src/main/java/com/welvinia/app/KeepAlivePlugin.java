/*
 * Reports and opens the device settings that affect background running. status returns whether
 * notifications are enabled, whether the app is exempt from battery optimization, whether
 * manufacturer or brand names a Xiaomi-family device, and, only on such devices, an autostart flag
 * read through a reflective AppOps call. Each other method builds a settings intent and passes it
 * to open. open falls back to the app-details screen when the target cannot start and resolves the
 * call in every case.
 */
package com.welvinia.app;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.JSObject;

import androidx.core.app.NotificationManagerCompat;

/** Bridge to notification, battery and Xiaomi background-execution settings. */
@CapacitorPlugin(name = "KeepAlive")
public class KeepAlivePlugin extends Plugin {

  /**
   * Calls the hidden checkOpNoThrow through reflection with op 10008. Returns true only for
   * MODE_ALLOWED, and null when any step throws, including a missing method.
   */
  private Boolean xiaomiAutostart(android.content.Context ctx) {
    try {
      android.app.AppOpsManager ops = (android.app.AppOpsManager) ctx.getSystemService(android.content.Context.APP_OPS_SERVICE);
      java.lang.reflect.Method m = android.app.AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
      return (Integer) m.invoke(ops, 10008, android.os.Process.myUid(), ctx.getPackageName()) == android.app.AppOpsManager.MODE_ALLOWED;
    } catch (Throwable t) { return null; } // not discoverable on this ROM
  }

  private void open(com.getcapacitor.PluginCall call, Intent i) {
    // If the app-details fallback also fails, nothing further is tried.
    try { getActivity().startActivity(i); } catch (Exception e) {
      try { getActivity().startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()))); } catch (Exception ignore) {}
    }
    // Resolves whether or not any screen opened, so JS cannot tell success from failure here.
    call.resolve();
  }

  @PluginMethod
  public void status(final com.getcapacitor.PluginCall call) {
    android.content.Context ctx = getContext();
    android.os.PowerManager pm = (android.os.PowerManager) ctx.getSystemService(android.content.Context.POWER_SERVICE);
    JSObject r = new JSObject();
    r.put("notifications", NotificationManagerCompat.from(ctx).areNotificationsEnabled());
    r.put("battery", pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
    // Manufacturer and brand are joined and lowercased, so either field naming xiaomi, redmi or
    // poco marks the device.
    String mfr = (android.os.Build.MANUFACTURER + " " + android.os.Build.BRAND).toLowerCase();
    boolean xiaomi = mfr.contains("xiaomi") || mfr.contains("redmi") || mfr.contains("poco");
    r.put("xiaomi", xiaomi);
    Boolean auto = xiaomi ? xiaomiAutostart(ctx) : null;
    // An unknown autostart state is sent as JSON null, so JS receives the key with a null value.
    r.put("autostart", auto == null ? org.json.JSONObject.NULL : auto);
    call.resolve(r);
  }

  @PluginMethod public void requestBattery(final com.getcapacitor.PluginCall call) {
    open(call, new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getContext().getPackageName())));
  }

  @PluginMethod public void openAutostart(final com.getcapacitor.PluginCall call) {
    // MIUI component; on devices without it the start throws and open falls back to app details.
    open(call, new Intent().setComponent(new android.content.ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")));
  }
  @PluginMethod public void openBatterySaver(final com.getcapacitor.PluginCall call) {
    open(call, new Intent().setComponent(new android.content.ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")).putExtra("package_name", getContext().getPackageName()).putExtra("package_label", "MobServe"));
  }
  @PluginMethod public void openNotifications(final com.getcapacitor.PluginCall call) {
    open(call, new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", getContext().getPackageName()));
  }
}
