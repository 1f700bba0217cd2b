/*
 * Starts PreviewService with each action it handles and checks the foreground notification it
 * posts, along with the server state the action leaves. start() builds the service with an action,
 * a url extra and a stable flag, then runs create and a single startCommand. shown() joins the
 * title and text of the last foreground notification. A stable url shows the fixed-address
 * notification, while a non-stable url marks the temporary link as running until the service is
 * destroyed. The restore action restarts the broadcast saved in the restore pref, and the stop
 * action stops both the service and the server.
 */
package com.welvinia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class PreviewServiceTest extends ServerHarness {

    private ServiceController<PreviewService> start(String action, String url, boolean stable) {
        Intent intent = new Intent(app, PreviewService.class).setAction(action).putExtra("url", url).putExtra("stable", stable);
        return Robolectric.buildService(PreviewService.class, intent).create().startCommand(0, 1);
    }

    private String shown(ServiceController<PreviewService> service) {
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        return n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void eachActionShowsItsNotification() throws Exception {
        // A stable url does not start the temporary-link state.
        assertEquals("موقعك يبث على عنوانك الثابت | https://a.example", shown(start(null, "https://a.example", true)));
        assertFalse(PreviewServerPlugin.tempRunning());

        ServiceController<PreviewService> temp = start(null, "https://t.example", false);
        assertEquals("الرابط المؤقت يعمل | https://t.example", shown(temp));
        assertTrue(PreviewServerPlugin.tempRunning());
        // Destroying the service is what clears the temporary-link state.
        temp.destroy();
        assertFalse(PreviewServerPlugin.tempRunning());

        // Only the start of the text is compared, because the standby text goes on past this
        // phrase.
        assertTrue(shown(start("com.welvinia.app.STANDBY", null, false)).startsWith("هاتفك احتياطي لعناوينك | يجهّز نسخة من مواقعك"));

        // Restore also restarts the saved broadcast.
        assertEquals("موقعك يبث على عنوانك الثابت | يعيد البث بعد تشغيل الهاتف…", shown(start("com.welvinia.app.RESTORE_BROADCAST", null, false)));
        await(() -> PreviewServerPlugin.ownsSite("s1"));
    }

    @Test
    public void stopActionStopsTheServer() throws Exception {
        // The server is started first so that the stop action has something to stop. Stopping it
        // must also clear the restore pref.
        PreviewServerPlugin.startServer();
        ServiceController<PreviewService> service = start("com.welvinia.app.STOP_PREVIEW", null, false);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        await(() -> !PreviewServerPlugin.isLive());
        assertFalse(prefs.contains("restore"));
    }
}
