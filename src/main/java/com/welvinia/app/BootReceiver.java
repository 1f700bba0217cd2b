package com.welvinia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

/**
 * After reboot: (1) if the broadcast was live and has a restore snapshot, silently
 * restart it; (2) if it was live otherwise, mark it stopped and tell the user it
 * closed; (3) if it was not live, remind the user to relaunch by hand. Schedules
 * the next mirror sync either way. Notifications are gated by user settings.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any other action delivered here is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        // The sync is scheduled before any branch so it still happens when the restore path
        // returns early. 60000 ms is one minute.
        MirrorSync.scheduleNextSync(context, 60000L);
        SharedPreferences p = BroadcastWatch.getPrefs(context);
        String cur = p.getString("live", "");
        // A non-empty "live" means a broadcast was running when the phone went down.
        boolean wasLive = !cur.isEmpty();
        String shown = cur.isEmpty() ? p.getString("addresses", "") : cur;
        String addrs = shown.replace("https://", "").replace("\n", "، ");

        if (wasLive && BroadcastWatch.isSettingEnabled(context, "boot_restart")
                && !p.getString("restore", "").isEmpty()) {
            // Restart from the saved snapshot; if that fails, fall through to the closed alert.
            try {
                Intent restore = new Intent(context, PreviewService.class)
                        .setAction("com.welvinia.app.RESTORE_BROADCAST");
                ContextCompat.startForegroundService(context, restore);
                return;
            } catch (Exception ignore) {}
        }
        if (wasLive) {
            // This clears "live", so the next BroadcastWatch delivery returns at once and the
            // alarm loop ends.
            BroadcastWatch.markStopped(context, cur);
            if (BroadcastWatch.isSettingEnabled(context, "notify_closed")) {
                PreviewService.showBroadcastAlert(context, "العنوان غير مشغول حالياً",
                        "توقف البث على " + addrs + " بسبب إعادة تشغيل الهاتف. افتح MobServe وابدأ البث من جديد.", true);
            }
        } else if (!addrs.isEmpty() && BroadcastWatch.isSettingEnabled(context, "boot_remind")) {
            PreviewService.showBroadcastAlert(context, "عناوينك غير مشغولة",
                    "هاتفك لا يبث الآن على " + addrs + ". افتح MobServe إن أردت تشغيلها.", false);
        }
    }
}
