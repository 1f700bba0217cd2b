/*
 * Supplies the application, its prefs and a temporary site for tests that run the preview server.
 * Before each test, the plugin's server path is pointed at the preview-server program under stubs.
 * A one-page site is written and registered in the restore pref as "s1 <folder>". After each test
 * the server is stopped so that no process carries over into the next one. Helpers check whether a
 * receiver's alarm is armed, end the server process from outside, and fetch a URL with retries
 * while the server comes up.
 */
package com.welvinia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** The app's context and prefs, its server pointed at the stand-in under stubs/preview-server. */
public abstract class ServerHarness extends AppHarness {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void pointAtTheStandIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PreviewServerPlugin.serverPath = new File("stubs/preview-server/preview-server").getAbsolutePath();
        PreviewServerPlugin.session(app);
        prefs = BroadcastWatch.getPrefs(app);
        File site = tmp.newFolder("site");
        Files.writeString(new File(site, "index.html").toPath(), "live site");
        // For example, the entry reads "s1 " followed by the temporary site folder, which is how
        // the tests come to own s1 and serve "live site".
        prefs.edit().putString("restore", "s1 " + site).apply();
    }

    @After
    public void stop() {
        PreviewServerPlugin.stopServer();
    }

    protected boolean armed(Class<?> receiver) {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // An alarm counts as armed when the saved intent of its PendingIntent targets the
            // given receiver class.
            if (intent.getComponent().getClassName().equals(receiver.getName())) return true;
        }
        return false;
    }

    /** Ends the server program from outside the app, and waits until the app notices. */
    protected static void crashServer() throws InterruptedException {
        // This destroys every child process of the test JVM, not only the server.
        ProcessHandle.current().children().forEach(ProcessHandle::destroy);
        await(() -> !PreviewServerPlugin.isLive());
    }

    static String fetch(String url) throws Exception {
        // Only ConnectException is retried, every 50 ms. The first failure with i above 200 is
        // rethrown, which makes 202 attempts, or about ten seconds. Any other IOException
        // propagates at once.
        for (int i = 0; ; i++) {
            try (InputStream in = new URL(url).openStream()) {
                return new String(in.readAllBytes());
            } catch (java.net.ConnectException notYet) {
                if (i > 200) throw notYet;
                Thread.sleep(50);
            }
        }
    }
}
