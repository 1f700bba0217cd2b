/*
 * Runs a foreground service that keeps a broadcast or standby mode alive in the background, and
 * builds the notifications for it and for broadcast alerts. onStartCommand picks the mode from the
 * intent's action and extras, posts the ongoing notification as id 1, takes a wake lock and a
 * Wi-Fi lock once, and on restore starts autoRestore on a new thread. The notification's stop
 * button sends an intent back into onStartCommand, which runs the shared stopCallback and stops
 * the service. onDestroy releases both locks and clears the static tempLink flag.
 */
package com.welvinia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service يُبقي البثّ/الرابط المؤقّت يعمل بينما التطبيق في الخلفية.
 */
public class PreviewService extends Service {
    /**
     * Run when the stop action arrives, just before stopSelf; if it is null the service simply
     * stops.
     */
    public static Runnable stopCallback;
    /** True while the service shows the temporary link (neither the stable address nor standby). */
    public static volatile boolean tempLink;
    /**
     * Each lock is created and acquired at most once per service instance in onStartCommand, then
     * released and nulled in onDestroy.
     */
    public PowerManager.WakeLock wL;
    public WifiManager.WifiLock wl;

    @Override public IBinder onBind(Intent intent) { return null; }

    /** يعرض تنبيه البثّ؛ أيّ خطأ أثناء العرض يُتجاهل. */
    public static void showBroadcastAlert(Context context, String title, String message, boolean important) {
        if (context == null) return;
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(new NotificationChannel("broadcast_alerts", "تنبيهات البث", NotificationManager.IMPORTANCE_HIGH));
            }
            // Request code 2 differs from the 0 used in buildPreviewNotification, so the two
            // activity PendingIntents stay separate.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 2,
                new Intent(context, MainActivity.class).setFlags(536870912), 201326592);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "broadcast_alerts");
            builder.setSmallIcon(R.drawable.ic_launcher_logo);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            // An important alert gets high priority and sounds every time. Otherwise it gets low
            // priority and alerts only once, so re-posting under the same id just updates the text
            // quietly.
            builder.setPriority(important ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_LOW);
            builder.setOnlyAlertOnce(!important);
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);
            // التنبيهات تستخدم المعرّف 2، وإشعار الخدمة الأمامية المعرّف 1.
            manager.notify(2, builder.build());
        } catch (Exception ignored) {}
    }

    /**
     * يبني إشعار الخدمة الأمامية مع زرّ إيقاف؛ يُستخدم للبثّ والاستعداد معاً.
     */
    public static Notification buildPreviewNotification(Context context, String title, String text) {
        // Creating a channel that already exists changes nothing, so calling this on every build
        // is harmless.
        NotificationManager manager = (NotificationManager) context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(new NotificationChannel("preview", "البث", NotificationManager.IMPORTANCE_LOW));
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).setFlags(536870912), 201326592);
        // The stop button delivers STOP_PREVIEW back to this service, where onStartCommand runs
        // stopCallback and stops the service.
        PendingIntent stopIntent = PendingIntent.getService(context, 1, new Intent(context, PreviewService.class).setAction("com.welvinia.app.STOP_PREVIEW"), 201326592);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "preview");
        builder.setSmallIcon(R.drawable.ic_launcher_logo);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setOngoing(true);
        builder.setContentIntent(contentIntent);
        builder.addAction(0, "إيقاف", stopIntent);
        return builder.build();
    }

    /** إشعار وضع الاستعداد بحسب عدد المواقع المحفوظة. */
    public static Notification buildStandbyNotification(Context context, int siteCount) {
        String text;
        // For example, 3 gives the plural text with the count, and 1 gives the singular wording.
        // Zero or a negative count gives the preparing text, which onStartCommand always uses for
        // standby.
        if (siteCount > 1) text = "يحتفظ بنسخة من " + siteCount + " مواقع";
        else if (siteCount == 1) text = "يحتفظ بنسخة من موقعك";
        else text = "يجهّز نسخة من مواقعك";
        return buildPreviewNotification(context, "هاتفك احتياطي لعناوينك", text + " ويكمل البث إذا انطفأ جهازك الآخر");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.welvinia.app.STOP_PREVIEW".equals(intent.getAction())) {
            Runnable callback = stopCallback;
            if (callback != null) callback.run();
            // Returns before startForeground and the lock steps, so a stop request never promotes
            // the service or takes locks.
            stopSelf();
            return START_NOT_STICKY;
        }
        boolean restore = intent != null && "com.welvinia.app.RESTORE_BROADCAST".equals(intent.getAction());
        boolean standby = intent != null && "com.welvinia.app.STANDBY".equals(intent.getAction());
        // A restore shows a fixed progress text instead of a URL and is always treated as stable.
        String url = restore ? "يعيد البث بعد تشغيل الهاتف…"
            : (intent != null ? intent.getStringExtra("url") : null);
        boolean stable = (restore || (intent != null && intent.getBooleanExtra("stable", false)));
        String title = stable ? "موقعك يبث على عنوانك الثابت"
            : ("الرابط المؤقت يعمل");
        // For example, a start with stable=false and no standby sets this to true; a restore, a
        // stable start or standby leave it false.
        tempLink = !stable && !standby;
        // Standby ignores the url and stable extras. Otherwise a missing url falls back to a
        // generic line.
        Notification notification = standby ? buildStandbyNotification(this, 0)
            : buildPreviewNotification(this, title, url != null ? url : "هاتفك يعرض موقعك الآن");
        int serviceType = Build.VERSION.SDK_INT >= 34 ? 1073741824 : 0;
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, notification, serviceType);
        else startForeground(1, notification);

        // يُبقي الجهاز مستيقظاً أثناء البثّ أو الاستعداد (يُحرَّر عند الإيقاف).
        if (wL == null) {
            wL = ((PowerManager) this.getSystemService("power")).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WelviNia:preview");
            // The 12-hour timeout (43,200,000 ms) lets the system drop the lock even if onDestroy
            // is never reached.
            wL.acquire(12 * 60 * 60 * 1000L);
        }
        // قفل Wi-Fi عالي الأداء يُبقي الشبكة نشطة أثناء البثّ.
        if (wl == null) {
            int lockType = (Build.VERSION.SDK_INT >= 29) ? 4 : 3; // LOW_LATENCY من Android 10، وإلا HIGH_PERF
            wl = ((WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(lockType, "WelviNia:preview");
            wl.acquire();
        }
        // autoRestore runs on its own thread so it does not block onStartCommand on the main
        // thread.
        if (restore) new Thread(() -> PreviewServerPlugin.autoRestore(this)).start();
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // Swiping the task away schedules a BroadcastWatch alarm 60,000 ms (one minute) later,
        // before the default handling runs.
        BroadcastWatch.scheduleAlarm(this.getApplicationContext(), 60000L);
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // isHeld is checked first because the wake lock may already have timed out, and releasing
        // a lock that isn't held throws.
        if (wL != null && wL.isHeld()) wL.release();
        if (wl != null && wl.isHeld()) wl.release();
        // Nulling the fields lets a later start of the service take fresh locks.
        wL = null; wl = null;
        tempLink = false;
        super.onDestroy();
    }

}
