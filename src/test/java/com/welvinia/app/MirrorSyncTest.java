/*
 * Drives MirrorSync through its alarm against the mirror-host program under stubs, which serves
 * versioned site folders from a temporary directory, and checks what ends up under the app's
 * files/mirrors folder. Setup first writes the published versions, then starts the host. It reads
 * the host's first output line to learn the API base and collects every later line into a request
 * log that the tests assert on. deliver() cancels the pending alarm before calling onReceive, so a
 * later armed() check shows that the receiver re-armed it. Static state in MirrorSync and
 * PreviewServerPlugin outlives test instances, so it is cleared before each test.
 */
package com.welvinia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** MirrorSync as its alarm delivers it, against the mirror API's stand-in (stubs/mirror-host). */
public class MirrorSyncTest extends ServerHarness {
    /**
     * The host process is destroyed after each test. One test also destroys it halfway through to
     * make the API unreachable.
     */
    private Process host;
    /**
     * A background thread appends to this list while the test reads it, which is why it is a
     * copy-on-write list. Each entry is one output line from the host, such as "GET /v1/sites
     * 200".
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * The host serves this folder, laid out as id/version/path.
     */
    private File sites;
    /**
     * The sync writes each site under id/path and records its version in id.version beside it.
     */
    private File mirrors;

    @Before
    public void startHost() throws Exception {
        sites = tmp.newFolder("host");
        mirrors = new File(app.getFilesDir(), "mirrors");
        publish("alpha", 1, "index.html", "A1");
        publish("beta", 2, "index.html", "B2");
        host = new ProcessBuilder(new File("stubs/mirror-host/mirror-host").getAbsolutePath(),
            "--root", sites.getPath(), "--session", "s3cret").start();
        BufferedReader out = new BufferedReader(new InputStreamReader(host.getInputStream()));
        // readLine blocks until the host prints its first line, so apiBase is set only once the
        // host is listening. The substring drops the "listening on " prefix and keeps the base.
        MirrorSync.apiBase = out.readLine().substring("listening on ".length());
        // Draining the rest of the output keeps the host from stalling on a full pipe and feeds
        // the request log.
        new Thread(() -> out.lines().forEach(requests::add)).start();
        // The session the app sends has to match the one the host was started with.
        prefs.edit().putString("session", "s3cret").apply();
        PreviewServerPlugin.mirrorIds.clear();
        MirrorSync.progress.clear();
    }

    @After
    public void stopHost() {
        host.destroy();
    }

    private void publish(String id, long version, String path, String text) throws Exception {
        // For example, publish("alpha", 1, "index.html", "A1") writes host/alpha/1/index.html with
        // the text A1.
        File file = new File(sites, id + "/" + version + "/" + path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private String mirrored(String id, String path) throws Exception {
        File file = new File(mirrors, id + "/" + path);
        // Returns null when the file is absent, so tests can assert that a mirror was removed.
        return file.isFile() ? Files.readString(file.toPath()) : null;
    }

    private void cancelTick() {
        // AlarmManager cancels only alarms whose PendingIntent matches this one, so request code 8
        // and the MirrorSync component have to agree with how the alarm is armed.
        app.getSystemService(AlarmManager.class).cancel(PendingIntent.getBroadcast(app, 8,
            new Intent(app, MirrorSync.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /** The sync alarm's delivery; returns once the sync it starts has run (it re-arms the alarm first). */
    private void deliver() throws Exception {
        // Clearing the alarm first means that armed() can only turn true again through this
        // delivery.
        cancelTick();
        new MirrorSync().onReceive(app, new Intent());
        await(() -> armed(MirrorSync.class) && !MirrorSync.busy.get());
    }

    @Test
    public void mirrorsPublishedSitesAndFollowsTheirVersions() throws Exception {
        deliver();
        // The failure message shows the actual second logged line, which must be a successful
        // standby registration.
        assertTrue(requests.get(1), requests.get(1).startsWith("POST /v1/devices/standby 200"));
        assertTrue(PreviewServerPlugin.tunnelUp());
        assertEquals("A1", mirrored("alpha", "index.html"));
        assertEquals("2", Files.readString(new File(mirrors, "beta.version").toPath()));
        assertEquals("done", MirrorSync.progress.get("alpha").getString("state"));
        assertEquals(Set.of("alpha", "beta"), PreviewServerPlugin.mirrorIds);

        requests.clear();
        // Nothing new was published, so the only request is the listing and no files are
        // downloaded again.
        deliver();
        assertEquals(List.of("GET /v1/sites 200"), requests);

        publish("alpha", 3, "index.html", "A3");
        // Version 3 of alpha is newer than the recorded version 1, so the mirror is replaced with
        // A3.
        deliver();
        assertEquals("A3", mirrored("alpha", "index.html"));

        // beta is no longer listed; alpha has no published version left.
        MirrorSync.deleteRecursively(new File(sites, "beta"));
        MirrorSync.deleteRecursively(new File(sites, "alpha/1"));
        MirrorSync.deleteRecursively(new File(sites, "alpha/3"));
        // Dropping beta and alpha's last versions must empty mirrorIds and delete the mirror
        // folder and the version file.
        deliver();
        assertTrue(PreviewServerPlugin.mirrorIds.isEmpty());
        assertFalse(new File(mirrors, "alpha").exists() || new File(mirrors, "beta.version").exists());
    }

    @Test
    public void resumesStagedFilesAndDropsTheStagingWhenTheVersionMoves() throws Exception {
        // What an interrupted download of alpha 1 left: its marker and one file at the listed size.
        File staged = new File(mirrors, "alpha.new");
        // The staged folder is alpha.new, holding the .mobserve-version marker that names version
        // 1.
        staged.mkdirs();
        Files.writeString(new File(staged, ".mobserve-version").toPath(), "1");
        // S1 and A1 are both two bytes long, so the staged file matches the listed size. It
        // surviving as S1 shows that it was kept and not fetched again.
        Files.writeString(new File(staged, "index.html").toPath(), "S1");
        publish("alpha", 1, "app.js", "run()");
        deliver();
        assertEquals("S1", mirrored("alpha", "index.html"));
        assertEquals("run()", mirrored("alpha", "app.js"));
        assertFalse(requests.toString().contains("alpha/mirror/file?path=index.html"));

        // beta 3 lists a file it can't serve; while the download waits to retry it, beta 4 is published.
        publish("beta", 3, "index.html", "B3");
        // The link points at a target that doesn't exist, so reading late.css on the host fails.
        Files.createSymbolicLink(new File(sites, "beta/3/late.css").toPath(), Path.of("missing"));
        new Thread(() -> {
            try {
                // This waits until the host logs a request for late.css and only then publishes
                // beta 4, so the version moves while the download is in progress.
                await(() -> requests.toString().contains("late.css"));
                publish("beta", 4, "index.html", "B4");
            } catch (Exception ignored) {}
        }).start();
        deliver();
        assertEquals("changed", MirrorSync.progress.get("beta").getString("reason"));
        assertFalse(new File(mirrors, "beta.new").exists());
        // The staging is dropped and the mirror keeps version 2's content.
        assertEquals("B2", mirrored("beta", "index.html"));
    }

    @Test
    public void noSessionOrUnreachableApiKeepMirrorsAndStandbyOffDropsThem() throws Exception {
        deliver();
        prefs.edit().remove("session").apply();
        cancelTick();
        // When runSync is called directly without a session, the alarm is not armed again.
        MirrorSync.runSync(app);
        assertFalse(armed(MirrorSync.class));

        prefs.edit().putString("session", "s3cret").apply();
        host.destroy();
        // waitFor makes sure the host is gone before the sync runs, so the API really is
        // unreachable. The mirrors built earlier must survive this.
        host.waitFor();
        deliver();
        assertEquals("A1", mirrored("alpha", "index.html"));
        assertEquals(Set.of("alpha", "beta"), PreviewServerPlugin.mirrorIds);

        // With standby turned off, the next delivery removes every mirror.
        prefs.edit().putBoolean("standby", false).apply();
        deliver();
        assertTrue(PreviewServerPlugin.mirrorIds.isEmpty());
        assertNull(mirrored("alpha", "index.html"));
    }

    @Test
    public void startCatchesUpWhenSignedInAndSweepsWhenSignedOut() throws Exception {
        // The count is snapshotted because syncCount is static and keeps growing across tests.
        int before = MirrorSync.syncCount;
        start(new Intent(Intent.ACTION_MAIN));
        // Two mirrors promoted, and the catch-up sync itself counted.
        await(() -> MirrorSync.syncCount == before + 3);
        // This interrupts the thread that start() left running before the files are checked.
        MirrorSync.syncThread.interrupt();
        assertEquals("B2", mirrored("beta", "index.html"));

        prefs.edit().remove("session").apply();
        start(new Intent(Intent.ACTION_MAIN));
        // When signed out, start() deletes the whole mirrors folder and leaves syncThread null.
        await(() -> !mirrors.exists());
        assertNull(MirrorSync.syncThread);
    }
}
