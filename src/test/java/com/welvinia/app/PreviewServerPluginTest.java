/*
 * Runs PreviewServerPlugin against the preview-server program under stubs and checks its whole
 * lifecycle. Starting the server serves the site named in the restore pref and publishes its
 * address in the live pref. A restart keeps the server live, and stopping it clears both prefs.
 * The tests also check that an exit from outside is noticed and that standby serves the mirrors
 * folder on a given port.
 */
package com.welvinia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

public class PreviewServerPluginTest extends ServerHarness {
    @Test
    public void servesTheBroadcastUntilStopped() throws Exception {
        PreviewServerPlugin.startServer();
        assertTrue(PreviewServerPlugin.isLive());
        // Ownership of s1 appears only after the server reports it, so the test waits instead of
        // asserting straight away.
        await(() -> PreviewServerPlugin.ownsSite("s1"));
        String address = prefs.getString("live", "");
        assertTrue(address, address.endsWith("/s1/"));
        assertEquals("live site", fetch(address));

        PreviewServerPlugin.restartServer();
        assertTrue(PreviewServerPlugin.isLive() && PreviewServerPlugin.ownsSite("s1"));
        // After the restart, the live address is written again and must still point at /s1/.
        await(() -> prefs.getString("live", "").contains("/s1/"));

        PreviewServerPlugin.stopServer();
        await(() -> !PreviewServerPlugin.isLive() && !PreviewServerPlugin.ownsSite("s1"));
        assertFalse(prefs.contains("live") || prefs.contains("restore"));
    }

    @Test
    public void serverThatExitsIsNoticed() throws Exception {
        PreviewServerPlugin.startServer();
        await(() -> PreviewServerPlugin.ownsSite("s1"));
        crashServer();
        await(() -> !PreviewServerPlugin.ownsSite("s1"));
        // Once the process has exited, nothing is owned for s1, so ownedFor reports 0.
        assertEquals(0, PreviewServerPlugin.ownedFor("s1"));
    }

    @Test
    public void standbyServesTheMirrors() throws Exception {
        File mirror = new File(app.getFilesDir(), "mirrors/m1");
        mirror.mkdirs();
        Files.writeString(new File(mirror, "index.html").toPath(), "mirrored");
        int port;
        // The socket is opened on port 0 only to get a free port number, then closed so that
        // standby can bind that port.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }

        assertTrue(PreviewServerPlugin.ensureStandby(app, "token", port));
        assertTrue(PreviewServerPlugin.tunnelUp());
        // Standby also starts the preview service with the STANDBY action.
        assertEquals("com.welvinia.app.STANDBY", shadowOf(app).getNextStartedService().getAction());
        assertEquals("mirrored", fetch("http://127.0.0.1:" + port + "/m1/"));
    }
}
