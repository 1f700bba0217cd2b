/*
 * Runs as one test. When the mirrorApi system property is set, it first points MirrorSync at that
 * API and the server path at the program under stubs/, and stores a session. It then starts the
 * activity, prints which plugins the bridge knows and makes one plugin call chosen by system
 * properties. With the API set, it also runs a sync and stops the server.
 */
package com.welvinia.app;

import android.content.Intent;

import org.junit.Test;

/** The README's start: launches MainActivity and does the web layer's part for one call. */
public class AppStart extends AppHarness {
    @Test
    public void start() throws Exception {
        String api = System.getProperty("mirrorApi");
        if (api != null) {
            // Signed in, with the mirror API and the server program pointed at the stand-ins.
            MirrorSync.apiBase = api;
            PreviewServerPlugin.serverPath = new java.io.File("stubs/preview-server/preview-server").getAbsolutePath();
            BroadcastWatch.getPrefs(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("session", System.getProperty("session")).apply();
        }
        start(new Intent(Intent.ACTION_MAIN));
        for (String name : new String[] { "FolderPicker", "KeepAlive", "SharedFile", "PairScanner", "PreviewServer" }) {
            System.out.println("plugin " + name + ": " + (activity.getBridge().getPlugin(name) != null ? "registered" : "missing"));
        }
        // Without properties the call is KeepAlive.status with options "{}".
        String plugin = System.getProperty("plugin", "KeepAlive");
        String method = System.getProperty("method", "status");
        System.out.println(plugin + "." + method + " -> " + call(plugin, method, System.getProperty("options", "{}")));
        if (api != null) {
            new SetupTask(activity.getApplicationContext(), 2).run(); // what the sync alarm runs
            System.out.println("mirror sync: " + MirrorSync.progress);
            System.out.println("mirrors: " + java.util.Arrays.toString(new java.io.File(activity.getFilesDir(), "mirrors").list()));
            // Ends the server process and clears "live" and "restore", so the run leaves no
            // process behind.
            PreviewServerPlugin.stopServer();
        }
    }
}
