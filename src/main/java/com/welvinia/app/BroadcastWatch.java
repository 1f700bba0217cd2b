package com.welvinia.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/** Background re-check loop: keeps the 15-min "still running?" alarm going while a
 *  broadcast is active. */
public class BroadcastWatch extends BroadcastReceiver {
    // Per-event switches; each defaults to on (see isSettingEnabled).
    public static final String[] settingKeys = {
        "notify_connection", "notify_closed", "boot_restart", "boot_remind", "standby"
    };

    /**
     * The alarm is one-shot. Only the isLive branch re-arms it, so every other path ends the loop.
     */
    @Override public final void onReceive(Context context, Intent intent) {
        final String live = getPrefs(context).getString("live", "");
        if (live.isEmpty()) return;                  // broadcast stopped → alarm ends itself
        // Still running? push out the next 15-min check and stay silent.
        if (PreviewServerPlugin.isLive()) { scheduleAlarm(context, 15 * 60_000L); return; }
        // Not running: honour auto-restart when it applies, otherwise mark it closed.
        if (!PreviewServerPlugin.autoRestore(context)) {
            // Runs only when autoRestore returned false. Removing "live" makes any later delivery
            // stop at the empty check.
            markStopped(context, live);
            if (isSettingEnabled(context, "notify_closed")) {
                PreviewService.showBroadcastAlert(context, "العنوان غير مشغول حالياً",
                    "أُغلق MobServe فتوقف البث على " + live.replace("https://", "").replace("\n", "، ")
                    + ". افتح التطبيق وابدأ البث من جديد. لمنع ذلك: اقفل MobServe في قائمة التطبيقات الأخيرة (اضغط عليه مطولاً ← قفل).", true);
            }
        }
    }

    /** Arms a one-shot alarm that delivers this receiver again after delayMs, also while idle. */
    public static void scheduleAlarm(Context ctx, long delayMs) {
        // A null context does nothing, and any failure below leaves no alarm armed.
        if (ctx == null) return;
        try {
            AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // This call still fires during idle mode. RTC_WAKEUP follows wall-clock time, so
            // changing the clock moves the check. For example 15 * 60_000 gives 900000 ms.
            mgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + delayMs,
                PendingIntent.getBroadcast(ctx, 7,
                    new Intent(ctx, BroadcastWatch.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } catch (Exception ignore) {}
    }

    /** Stop future alarm checks. */
    public static void cancelAlarm(Context ctx) {
        if (ctx == null) return;
        try {
            ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(
                PendingIntent.getBroadcast(ctx, 7,
                    new Intent(ctx, BroadcastWatch.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        catch (Exception ignore) {}
    }

    /**
     * This is the same file isSettingEnabled reads. Broadcast state and switches share it.
     */
    public static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("mobserve_broadcast", Context.MODE_PRIVATE);
    }
    /** Record a broadcast that just died: move its URLs from "live" to "stopped". */
    public static void markStopped(Context ctx, String addresses) {
        // Both changes go in one edit, so readers never see the address under "live" and "stopped"
        // at once.
        getPrefs(ctx).edit().putString("stopped", addresses).remove("live").apply();
    }
    public static boolean isSettingEnabled(Context ctx, String key) {
        // A null context reads as disabled, even though stored switches default to on.
        if (ctx == null) return false;
        return ctx.getSharedPreferences("mobserve_broadcast", Context.MODE_PRIVATE).getBoolean(key, true);
    }
}
