package com.welvinia.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.activity.n_2;
import androidx.emoji2.text.q_2;

import r.h_2;
import r.i_2;

/**
 * Foreground service يُبقي البثّ/الرابط المؤقّت يعمل بينما التطبيق في الخلفية.
 */
public class PreviewService extends Service {
    /**
     * Run when the stop action arrives, before the service stops itself. When null, nothing else
     * is told.
     */
    public static Runnable stopCallback;
    public PowerManager.WakeLock wL;
    public WifiManager.WifiLock wl;

    @Override public IBinder onBind(Intent intent) { return null; }

    /** يعرض تنبيه البثّ؛ أيّ خطأ أثناء العرض يُتجاهل. */
    public static void showBroadcastAlert(Context context, String title, String message, boolean important) {
        if (context == null) return;
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= 26) {
                a0.a_2.k();
                manager.createNotificationChannel(a0.a_2.b());
            }
            // Request codes 0, 1 and 2 keep the content, stop and alert PendingIntents apart.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 2,
                new Intent(context, MainActivity.class).setFlags(536870912), 201326592);
            i_2 builder = new i_2(context, "broadcast_alerts");
            builder.o.icon = R.drawable.ic_launcher_logo;
            builder.e = i_2.b(title);
            builder.f = i_2.b(message);
            q_2 big = new q_2(12);
            big.c_2 = i_2.b(message);
            builder.d(big);
            // important switches the priority between 1 and -1 and sets flag 8 only when it is
            // false.
            builder.h = important ? 1 : -1;
            builder.c(8, !important);
            builder.c(16, true);
            builder.g = contentIntent;
            // التنبيهات تستخدم المعرّف 2، وإشعار الخدمة الأمامية المعرّف 1.
            manager.notify(2, builder.a());
        } catch (Exception ignored) {}
    }

    /**
     * يبني إشعار الخدمة الأمامية مع زرّ إيقاف؛ يُستخدم للبثّ والاستعداد معاً.
     */
    public static Notification buildPreviewNotification(Context context, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(a0.a_2.q());
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).setFlags(536870912), 201326592);
        PendingIntent stopIntent = PendingIntent.getService(context, 1, new Intent(context, PreviewService.class).setAction("com.welvinia.app.STOP_PREVIEW"), 201326592);
        i_2 builder = new i_2(context, "preview");
        builder.o.icon = R.drawable.ic_launcher_logo;
        builder.e = i_2.b(title);
        builder.f = i_2.b(text);
        builder.c(2, true);
        builder.g = contentIntent;
        h_2 stopAction = new h_2(0, "إيقاف", stopIntent);
        builder.b.add(stopAction);
        return builder.a();
    }

    /** إشعار وضع الاستعداد بحسب عدد المواقع المحفوظة. */
    public static Notification buildStandbyNotification(Context context, int siteCount) {
        String text;
        // Counts above 1 show the number, 1 uses the singular text, and 0 or less shows the
        // preparing text.
        if (siteCount > 1) text = "يحتفظ بنسخة من " + siteCount + " مواقع";
        else if (siteCount == 1) text = "يحتفظ بنسخة من موقعك";
        else text = "يجهّز نسخة من مواقعك";
        return buildPreviewNotification(context, "هاتفك احتياطي لعناوينك", text + " ويكمل البث إذا انطفأ جهازك الآخر");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop intent returns before any notification or lock is set up.
        if (intent != null && "com.welvinia.app.STOP_PREVIEW".equals(intent.getAction())) {
            Runnable callback = stopCallback;
            if (callback != null) callback.run();
            stopSelf();
            return START_NOT_STICKY;
        }
        boolean restore = intent != null && "com.welvinia.app.RESTORE_BROADCAST".equals(intent.getAction());
        boolean standby = intent != null && "com.welvinia.app.STANDBY".equals(intent.getAction());
        // A restore intent forces the stable title and a restarting message. A null intent falls
        // to the default title and text.
        String url = restore ? "يعيد البث بعد تشغيل الهاتف…"
            : (intent != null ? intent.getStringExtra("url") : null);
        boolean stable = (restore || (intent != null && intent.getBooleanExtra("stable", false)));
        String title = stable ? "موقعك يبث على عنوانك الثابت"
            : ("الرابط المؤقت يعمل");
        // Standby always passes 0 sites, so it always shows the preparing text.
        Notification notification = standby ? buildStandbyNotification(this, 0)
            : buildPreviewNotification(this, title, url != null ? url : "هاتفك يعرض موقعك الآن");
        // The service type is only passed from API 34. Below API 29 the plain startForeground uses
        // id 1.
        int serviceType = Build.VERSION.SDK_INT >= 34 ? 1073741824 : 0;
        if (Build.VERSION.SDK_INT >= 34) r.e_2.f(this, notification, serviceType);
        else if (Build.VERSION.SDK_INT >= 29) r.e_2.e(this, notification, serviceType);
        else startForeground(1, notification);

        // يُبقي الجهاز مستيقظاً أثناء البثّ أو الاستعداد (يُحرَّر عند الإيقاف).
        if (wL == null) {
            // Times out after 12 × 60 × 60 × 1000 = 43,200,000 ms even if onDestroy never runs.
            // The null check keeps repeated start commands from taking a second lock.
            wL = ((PowerManager) this.getSystemService("power")).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WelviNia:preview");
            wL.acquire(12 * 60 * 60 * 1000L);
        }
        // قفل Wi-Fi عالي الأداء يُبقي الشبكة نشطة أثناء البثّ.
        if (wl == null) {
            int lockType = (Build.VERSION.SDK_INT >= 29) ? 4 : 3; // LOW_LATENCY من Android 10، وإلا HIGH_PERF
            wl = ((WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(lockType, "WelviNia:preview");
            wl.acquire();
        }
        if (restore) new Thread(new n_2(8, this)).start();
        // Not sticky, so if the system kills the service it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // Removing the task schedules a BroadcastWatch alarm 60,000 ms (one minute) later.
        BroadcastWatch.scheduleAlarm(this.getApplicationContext(), 60000L);
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // isHeld is checked because the timed wake lock may already have expired.
        if (wL != null && wL.isHeld()) wL.release();
        if (wl != null && wl.isHeld()) wl.release();
        wL = null; wl = null;
        super.onDestroy();
    }

}
