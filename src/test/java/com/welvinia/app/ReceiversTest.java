/*
 * Delivers BootReceiver and BroadcastWatch directly and checks what each decides from the live,
 * restore and addresses prefs. At boot, a live address with a restore entry starts the restore
 * service. A live address without one is moved to the stopped pref and raises an alert. If only
 * addresses are set, a reminder alert is shown. The watch re-arms itself while the server runs,
 * restarts a crashed server when restore is present, and otherwise marks the address stopped.
 */
package com.welvinia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;

/** BootReceiver and BroadcastWatch, delivered as the system delivers them. */
public class ReceiversTest extends ServerHarness {

    /**
     * Alerts are posted under notification id 2. The method returns null when nothing has been
     * posted.
     */
    private String lastAlertTitle() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    private void boot() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Every boot arms the MirrorSync alarm, whatever the prefs hold.
        assertTrue(armed(MirrorSync.class));
    }

    @Test
    public void bootRestoresMarksStoppedOrReminds() {
        prefs.edit().putString("live", "https://a.example").apply();
        boot();
        // The harness already stored a restore entry, so boot restores the broadcast.
        assertEquals("com.welvinia.app.RESTORE_BROADCAST", shadowOf(app).getNextStartedService().getAction());

        prefs.edit().remove("restore").apply();
        boot();
        assertEquals("https://a.example", prefs.getString("stopped", null));
        assertFalse(prefs.contains("live"));
        // Without a restore entry, the live address moves to stopped and the not-running alert is
        // shown.
        assertEquals("العنوان غير مشغول حالياً", lastAlertTitle());

        prefs.edit().putString("addresses", "https://b.example").apply();
        boot();
        assertEquals("عناوينك غير مشغولة", lastAlertTitle());
        // getNextStartedService consumes the queue, so null here means this third boot started no
        // service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void watchRearmsRestoresOrMarksStopped() throws Exception {
        BroadcastWatch watch = new BroadcastWatch();
        watch.onReceive(app, new Intent());
        // With nothing live, the watch does not arm itself again.
        assertFalse(armed(BroadcastWatch.class));

        prefs.edit().putString("live", "https://a.example").apply();
        PreviewServerPlugin.startServer();
        watch.onReceive(app, new Intent());
        assertTrue(armed(BroadcastWatch.class));

        crashServer();
        watch.onReceive(app, new Intent());
        // The restore entry is still present, so the crashed server is restarted and no alert is
        // posted.
        assertTrue(PreviewServerPlugin.isLive());
        assertTrue(prefs.contains("live"));
        assertNull(lastAlertTitle());

        crashServer();
        prefs.edit().remove("restore").apply();
        watch.onReceive(app, new Intent());
        // The second crash happens after the restore entry was removed, so the address is marked
        // stopped instead.
        assertEquals("https://a.example", prefs.getString("stopped", null));
        assertEquals("العنوان غير مشغول حالياً", lastAlertTitle());
    }
}
