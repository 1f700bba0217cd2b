/*
 * Runs an outside server process and keeps its state in static fields, so services and receivers
 * can reach it without a plugin instance. startServer builds the command line from the mirrors
 * folder, the standby token and port, and the "restore" preference, then starts three ProcessTask
 * threads per process. readOutput records served sites in owned and in "live", and waitForExit
 * forgets a process that ends on its own. Most paths use the static context, so keep must run
 * before prefs or mirrorsDir; the synchronized methods share the class lock.
 */
package com.welvinia.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The phone's own preview server: an outside program that serves the mirrors folder and the saved
 * broadcast's sites. This class runs it and holds the serving state the service, the receivers and
 * the mirror sync share.
 */
@CapacitorPlugin(name = "PreviewServer")
public class PreviewServerPlugin extends Plugin {
    private static final String TAG = "PreviewServer";

    /** The server program; null means the executable shipped in the app's native library folder. */
    public static volatile String serverPath;

    /** Ids of the sites mirrored on this phone. */
    public static final Set<String> mirrorIds = ConcurrentHashMap.newKeySet();

    // Sites of the phone's own that the server serves, with the time each became owned.
    private static final ConcurrentHashMap<String, Long> owned = new ConcurrentHashMap<>();
    /**
     * The application context from the last keep call; while it is null, mirrorsDir throws
     * NullPointerException.
     */
    private static volatile Context context;
    /**
     * The current process or null; volatile so isLive and stopServer can read it without the lock.
     */
    private static volatile Process server;
    /**
     * When non-null, startServer adds --port and --token to the command; only ensureStandby sets
     * it.
     */
    private static volatile String standbyToken;
    private static volatile int standbyPort;

    @Override
    public void load() {
        // session also calls keep, which sets the static context before it is handed to SetupTask
        // below.
        String s = session(getContext());
        // Signed in: catch-up syncs; signed out: sweep the mirrors left behind.
        MirrorSync.syncThread = new Thread(new SetupTask(context, s == null ? 0 : 1));
        MirrorSync.syncThread.start();
    }

    private static void keep(Context ctx) {
        if (ctx != null) context = ctx.getApplicationContext();
    }

    private static SharedPreferences prefs() {
        return BroadcastWatch.getPrefs(context);
    }

    private static File mirrorsDir() {
        return new File(context.getFilesDir(), "mirrors");
    }

    /** Starts the server unless it runs, with the mirrors, the standby tunnel and the saved broadcast. */
    public static synchronized void startServer() {
        // Checking under the class lock means two callers can't both find the server down and
        // start two processes.
        if (isLive()) return;
        mirrorsDir().mkdirs();
        String path = serverPath != null ? serverPath
            : context.getApplicationInfo().nativeLibraryDir + "/libpreviewserver.so";
        List<String> command = new ArrayList<>(Arrays.asList(path, "--mirrors", mirrorsDir().getPath()));
        if (standbyToken != null) {
            command.addAll(Arrays.asList("--port", String.valueOf(standbyPort), "--token", standbyToken));
        }
        // The saved broadcast: one line "<site id> <folder>" a site.
        for (String line : prefs().getString("restore", "").split("\n")) {
            // The limit of 2 keeps spaces inside the folder: "a1 /x/My Site" adds --site a1 "/x/My
            // Site". An empty preference splits to one empty line of length 1, which adds nothing.
            String[] site = line.trim().split(" ", 2);
            if (site.length == 2) command.addAll(Arrays.asList("--site", site[0], site[1]));
        }
        try {
            Process p = new ProcessBuilder(command).start();
            // server is set before the reader threads start, so waitForExit compares against this
            // process.
            server = p;
            for (int mode = 0; mode < 3; mode++) new Thread(new ProcessTask(p, mode)).start();
            PreviewService.stopCallback = new PreviewServerTask(1);
        } catch (IOException e) {
            // On failure server keeps its old value, so isLive stays false and a later call tries
            // again.
            Log.w(TAG, "the server did not start", e);
        }
    }

    /** The user's stop: ends the server and forgets the broadcast. */
    public static void stopServer() {
        Process p = server;
        if (p != null) new ProcessTask(p, 3).run();
        // Without "restore", autoRestore and later starts bring back no sites, and "live" loses
        // the addresses readOutput saved.
        prefs().edit().remove("live").remove("restore").apply();
        BroadcastWatch.cancelAlarm(context);
    }

    /** Ends the server and starts it again, keeping the owned sites and the broadcast. */
    public static synchronized void restartServer() {
        // server is cleared before the old process ends, so that process's waitForExit finds a
        // different value and leaves owned intact. destroyProcess then blocks under the lock until
        // it has exited.
        Process p = server;
        server = null;
        if (p != null) destroyProcess(p);
        startServer();
    }

    /** Each line "<site id> <address>": the server now serves that site of the phone's own. */
    public static void readOutput(Process p) {
        // Runs until the output ends. For example, "s1 addr1" marks s1 owned, keeping its first
        // time if it already was, and appends addr1 to "live", so "addr0" becomes "addr0\naddr1".
        // A line without a space is ignored.
        eachLine(p.getInputStream(), line -> {
            String[] site = line.trim().split(" ", 2);
            if (site.length < 2) return;
            owned.putIfAbsent(site[0], System.currentTimeMillis());
            // The read, check and write of "live" share the class lock, so two lines can't both
            // read the old value and lose one address.
            synchronized (PreviewServerPlugin.class) {
                String live = prefs().getString("live", "");
                if (!Arrays.asList(live.split("\n")).contains(site[1])) {
                    prefs().edit().putString("live", live.isEmpty() ? site[1] : live + "\n" + site[1]).apply();
                }
            }
        });
    }

    public static void readErrors(Process p) {
        eachLine(p.getErrorStream(), line -> Log.w(TAG, line));
    }

    /**
     * An IOException ends the loop just as end of stream does, and the try closes the reader
     * either way.
     */
    private static void eachLine(InputStream in, Consumer<String> action) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) action.accept(line);
        } catch (IOException ended) {}
    }

    /** Waits for p to end; when it was the running server, it is forgotten with its owned sites. */
    public static void waitForExit(Process p) {
        try {
            // An interrupt returns at once and leaves server and owned unchanged.
            p.waitFor();
        } catch (InterruptedException e) {
            return;
        }
        // Compared under the class lock, so a restart that already replaced server is not undone
        // here.
        synchronized (PreviewServerPlugin.class) {
            if (server == p) {
                server = null;
                owned.clear();
            }
        }
    }

    public static void destroyProcess(Process p) {
        p.destroy();
        // An interrupt ends the wait early, so the process may still be alive on return.
        try {
            p.waitFor();
        } catch (InterruptedException ignored) {}
    }

    public static boolean isLive() {
        Process p = server;
        return p != null && p.isAlive();
    }

    /** Restarts the saved broadcast when the user allows it; true when the server is then live. */
    public static boolean autoRestore(Context ctx) {
        keep(ctx);
        // Nothing starts unless the "boot_restart" setting is on and at least one site is saved.
        if (!BroadcastWatch.isSettingEnabled(context, "boot_restart") || prefs().getString("restore", "").isEmpty()) {
            return false;
        }
        startServer();
        return isLive();
    }

    public static boolean ownsSite(String id) {
        return owned.containsKey(id);
    }

    /** Milliseconds since the site became owned, 0 when it is not. */
    public static long ownedFor(String id) {
        Long since = owned.get(id);
        // Example: owned at 1000 ms and now 4000 ms gives 3000.
        return since == null ? 0 : System.currentTimeMillis() - since;
    }

    /** Stops serving one site of the phone's own. */
    public static void stopSite(String id) {
        owned.remove(id);
        StringBuilder rest = new StringBuilder();
        for (String line : prefs().getString("restore", "").split("\n")) {
            // The trailing space makes the match whole-id: stopping "ab" drops "ab /x" but keeps
            // "abc /y". Empty lines are dropped and the rest rejoined with newlines.
            if (!line.isEmpty() && !line.startsWith(id + " ")) rest.append(rest.length() > 0 ? "\n" : "").append(line);
        }
        prefs().edit().putString("restore", rest.toString()).apply();
        // The restart rebuilds the command from the filtered "restore", and other owned entries
        // survive it.
        restartServer();
    }

    /** A site id: letters, digits, '-' and '_', safe as a folder name. */
    public static boolean validId(String id) {
        // One to 64 such characters: "my-site_1" passes, while "", "a/b" and ".." fail. A null id
        // returns false without calling matches.
        return id != null && id.matches("[A-Za-z0-9_-]{1,64}");
    }

    public static void addMirror(String id, File dir) {
        mirrorIds.add(id);
    }

    /** Drops a mirror locally: its id, its folder and its version file. */
    public static void removeMirror(String id) {
        mirrorIds.remove(id);
        MirrorSync.deleteRecursively(new File(mirrorsDir(), id));
        new File(mirrorsDir(), id + ".version").delete();
    }

    public static boolean tunnelUp() {
        return standbyToken != null && isLive();
    }

    /** Keeps the standby tunnel's token and port and serves the mirrors through it. */
    public static boolean ensureStandby(Context ctx, String token, int port) {
        keep(ctx);
        // Stored before the restart so the new command carries --port and --token.
        standbyToken = token;
        standbyPort = port;
        ContextCompat.startForegroundService(context,
            new Intent(context, PreviewService.class).setAction("com.welvinia.app.STANDBY"));
        restartServer();
        return tunnelUp();
    }

    public static boolean tempRunning() {
        return PreviewService.tempLink;
    }

    /** The account's session token, null when signed out. */
    public static String session(Context ctx) {
        keep(ctx);
        String s = prefs().getString("session", null);
        // An empty stored session counts as signed out, like a missing one.
        return s == null || s.isEmpty() ? null : s;
    }
}
