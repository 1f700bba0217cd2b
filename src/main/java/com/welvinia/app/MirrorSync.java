package com.welvinia.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Device mirrors: local copies of this account's published sites. This
// broadcast runs the sync and schedules the quarter-hourly ticks.
public class MirrorSync extends BroadcastReceiver {

    /**
     * While set, runSync drops every mirror instead of syncing.
     */
    public static volatile boolean running;

    /** The mirror API's base; a setting, so that a run can point it at another host. */
    public static volatile String apiBase = "https://api.mirrorhost.example/v1";

    public static volatile int syncCount;

    public static volatile Thread syncThread;

    public static final AtomicBoolean busy = new AtomicBoolean();

    // siteId -> progress for the UI: state (copying, done or failed), files
    // done/total and bytes copied.
    public static final ConcurrentHashMap<String, JSONObject> progress = new ConcurrentHashMap<>();

    public static void start2(Context ctx) {
        // The worker thread outlives onReceive, so it gets the application context.
        Context app = ctx.getApplicationContext();
        new Thread(new SetupTask(app, 2)).start();
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        start2(ctx);
    }

    // Schedules the next sync broadcast delayMs from now.
    public static void scheduleNextSync(Context ctx, long delayMs) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // Request code 8 and FLAG_UPDATE_CURRENT make every call reuse one PendingIntent, so
            // each call replaces the pending alarm instead of adding another; the 60s retry
            // replaces the 15-minute tick.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + delayMs,
                    PendingIntent.getBroadcast(ctx, 8, new Intent(ctx, MirrorSync.class),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } catch (Exception ignored) {}
    }

    public static void runSync(Context ctx) {
        // Only one sync at a time; a concurrent tick just returns. Every later return is inside
        // the try, so busy is always released.
        if (!busy.compareAndSet(false, true)) return;
        try {
            String session = PreviewServerPlugin.session(ctx);
            if (session == null) return;
            // Always reschedule the quarter-hourly tick first.
            scheduleNextSync(ctx, 900_000);
            if (running || !BroadcastWatch.isSettingEnabled(ctx, "standby")) {
                // A null session drops mirrors locally without deleting them upstream.
                unmirrorAll(null);
                return;
            }
            // Nothing is mirrored while a temp share is up.
            if (PreviewServerPlugin.tempRunning()) return;
            JSONObject list = requestJson("GET", apiBase + "/sites", session, null);
            // A failed listing leaves every existing mirror in place.
            if (list == null) return;
            JSONArray sites = list.getJSONArray("sites");
            // Site ids the account currently lists.
            HashSet<String> wanted = new HashSet<>();
            boolean retry = false;
            for (int i = 0; i < sites.length(); i++) {
                JSONObject site = sites.getJSONObject(i);
                String id = site.optString("id");
                if (!PreviewServerPlugin.validId(id)) continue;
                wanted.add(id);
                // A null or absent version reads as 0, meaning nothing is published.
                long version = site.isNull("version") ? 0 : site.optLong("version", 0);
                if (PreviewServerPlugin.ownsSite(id)) {
                    // The phone serves this site itself: stop it once it has
                    // no version and isn't live, after owning it for 30s.
                    JSONObject live = site.optJSONObject("live");
                    if (version == 0 && (live == null || live.isNull("at"))
                            && PreviewServerPlugin.ownedFor(id) > 30_000) {
                        PreviewServerPlugin.stopSite(id);
                        syncCount++;
                    }
                    continue;
                }
                if (version == 0) {
                    PreviewServerPlugin.removeMirror(id);
                    progress.remove(id);
                    continue;
                }
                if (!PreviewServerPlugin.tunnelUp()) {
                    JSONObject creds = requestJson("POST",
                            apiBase + "/devices/standby", session, null);
                    // Without a standby tunnel the whole run stops here, so later sites and the
                    // stale-mirror cleanup wait for the next tick.
                    if (creds == null || !PreviewServerPlugin.ensureStandby(
                            ctx, creds.getString("token"), creds.getInt("port"))) return;
                }
                File dir = new File(new File(ctx.getFilesDir(), "mirrors"), id);
                // Version 0 never gets this far, so the 0 that readVersion returns for a missing
                // mirror never counts as current.
                if (readVersion(ctx, id) == version && new File(dir, "index.html").isFile()) {
                    // Already current: settle a stale progress record.
                    var prev = progress.get(id);
                    if (prev != null && !"done".equals(prev.optString("state"))) {
                        // Replaces the whole record, dropping the old counts and reason.
                        progress.put(id, new JSONObject().put("state", "done")
                                .put("at", System.currentTimeMillis()));
                    }
                    PreviewServerPlugin.addMirror(id, dir);
                    continue;
                }
                if (!syncMirror(ctx, session, id, version)) { retry = true; continue; }
                PreviewServerPlugin.addMirror(id, dir);
            }
            // Drop mirrors of sites the account no longer lists.
            for (String id : new HashSet<>(PreviewServerPlugin.mirrorIds)) {
                if (!wanted.contains(id)) PreviewServerPlugin.removeMirror(id);
            }
            // A declined download retries in a minute.
            if (retry) scheduleNextSync(ctx, 60_000);
        } catch (Exception ignored) {
        } finally {
            busy.set(false);
        }
    }

    // Pulls one site's files into a staging dir, then promotes it over the
    // mirror. The version file inside the staging root marks which version it
    // holds; when resuming that version, files already on disk at the right
    // size are skipped. True = promoted; false = declined.
    public static boolean syncMirror(Context ctx, String session, String id, long version)
            throws IOException, InterruptedException, JSONException {
        String base = apiBase + "/sites/" + id + "/mirror";
        JSONObject manifest = requestJson("GET", base + "/manifest", session, null);
        if (manifest == null || manifest.optLong("version") != version) {
            JSONObject prev = progress.get(id);
            // Keeps the previous counts so the UI still shows how far the last attempt got.
            progress.put(id, (prev != null ? prev : new JSONObject())
                    .put("state", "failed").put("reason", "no_source")
                    .put("at", System.currentTimeMillis()));
            return false;
        }
        JSONArray files = manifest.getJSONArray("files");
        File root = new File(new File(ctx.getFilesDir(), "mirrors"), id);
        File fresh = new File(root.getPath() + ".new");
        // Written only on a clean restart, so a resume never trusts a tree staged for another
        // version.
        File marker = new File(fresh, ".mobserve-version");
        boolean resume = false;
        try {
            // Same version in the staging tree -> resume; anything else -> restart clean.
            resume = marker.isFile() && new String(readAllBytes(new FileInputStream(marker)),
                    StandardCharsets.UTF_8).trim().equals(String.valueOf(version));
        } catch (Exception ignored) {}
        if (!resume) {
            deleteRecursively(fresh);
            fresh.mkdirs();
            try (FileOutputStream out = new FileOutputStream(marker)) {
                out.write(String.valueOf(version).getBytes(StandardCharsets.UTF_8));
            }
        }
        // The trailing separator keeps a sibling such as "id.new2" from passing the prefix check
        // below; canonical paths resolve ".." and symlinks first.
        String freshPath = fresh.getCanonicalPath() + File.separator;
        long totalBytes = 0;
        // Entries without a size add nothing to the total.
        for (int i = 0; i < files.length(); i++) totalBytes += files.getJSONObject(i).optLong("size", 0);
        long bytesDone = 0;
        JSONObject state = new JSONObject().put("state", "copying").put("done", 0)
                .put("total", files.length()).put("bytes", 0).put("totalBytes", totalBytes)
                .put("at", System.currentTimeMillis());
        progress.put(id, state);
        for (int i = 0; i < files.length(); i++) {
            String rel = files.getJSONObject(i).getString("path");
            // A missing size gives -1, which never equals a file length, so that entry is always
            // fetched again on resume.
            long size = files.getJSONObject(i).optLong("size", -1);
            File out = new File(fresh, rel);
            if (!out.getCanonicalPath().startsWith(freshPath)) {
                continue; // path escapes the staging dir: skip it
            }
            if (!resume || !out.isFile() || out.length() != size) {
                boolean conflict = false;
                boolean fetched = false;
                // Three tries with 2s/4s/6s backoff; IO errors and non-200
                // answers are retried.
                attempts: for (int attempt = 1; attempt <= 3; attempt++) {
                    HttpURLConnection conn = null;
                    long bytesBefore = bytesDone;
                    try {
                        conn = openConnection2("GET", base + "/file?path="
                                + URLEncoder.encode(rel, "UTF-8"), session);
                        int code = conn.getResponseCode();
                        // A 409 or a version mismatch ends the retries at once; the finally still
                        // disconnects.
                        if (code == 409) { conflict = true; break; }
                        // The file must come from the version being built.
                        if (code == 200 && !String.valueOf(version).equals(
                                conn.getHeaderField("X-MobServe-Version"))) {
                            conflict = true; break;
                        }
                        if (code == 200) {
                            out.getParentFile().mkdirs();
                            try (InputStream in = conn.getInputStream();
                                 FileOutputStream dst = new FileOutputStream(out)) {
                                byte[] buf = new byte[65536];
                                for (int n; (n = in.read(buf)) != -1; ) {
                                    dst.write(buf, 0, n);
                                    bytesDone += n;
                                }
                            }
                            conn.disconnect();
                            fetched = true;
                            break attempts; // done
                        }
                    } catch (IOException e) {
                        // retried below
                        bytesDone = bytesBefore; // the failed attempt's bytes don't count
                    } finally {
                        if (conn != null) conn.disconnect();
                    }
                    // Also reached after the third failure, so a file that never arrives costs
                    // 2+4+6 = 12s of sleep.
                    Thread.sleep(2_000L * attempt);
                }
                if (conflict) {
                    // The server moved to another version: the staging tree is stale.
                    deleteRecursively(fresh);
                    state.put("state", "failed").put("reason", "changed")
                            .put("at", System.currentTimeMillis());
                    return false;
                }
                if (!fetched) {
                    // Staging survives for the resume.
                    state.put("state", "failed").put("reason", "network")
                            .put("at", System.currentTimeMillis());
                    return false;
                }
            } else {
                // Resumed files are credited with their manifest size, which equals their length
                // on disk here.
                bytesDone += size; // already on disk: resume credit
            }
            state.put("done", i + 1).put("bytes", bytesDone);
        }
        // The staging marker must not survive into the promoted tree.
        marker.delete();
        // The old tree goes first so the rename can take its place; until the rename succeeds this
        // site has no mirror on disk.
        deleteRecursively(root);
        if (!fresh.renameTo(root)) return false;
        // The version lives beside the tree, not in it, and is written only after the rename; a
        // crash before this leaves a mirror that reads as version 0 and is synced again.
        try (FileOutputStream out = new FileOutputStream(root.getPath() + ".version")) {
            out.write(String.valueOf(version).getBytes(StandardCharsets.UTF_8));
        }
        state.put("state", "done").remove("reason");
        state.put("at", System.currentTimeMillis());
        syncCount++;
        // The answer is ignored; the mirror counts as promoted either way.
        try { requestJson("POST", base, session, new JSONObject()
                .put("version", version).put("files", files.length())
                .put("bytes", bytesDone).toString()); } catch (JSONException ignored) {}
        return true;
    }

    // Deletes a file or a whole directory tree.
    public static void deleteRecursively(File dir) {
        // listFiles gives null for a plain file or a missing path, so those are deleted directly.
        File[] kids = dir.listFiles();
        if (kids != null) for (File kid : kids) deleteRecursively(kid);
        dir.delete();
    }

    // Removes every mirror; with a session, also deletes each one upstream.
    public static void unmirrorAll(String session) {
        for (String id : new HashSet<>(PreviewServerPlugin.mirrorIds)) {
            PreviewServerPlugin.removeMirror(id);
            if (session != null) {
                try {
                    requestJson("DELETE", apiBase + "/sites/" + id
                            + "/mirror", session, null);
                } catch (Exception ignored) {}
            }
        }
    }

    // Explicit timeouts so a stalled connection can't hang the sync.
    public static HttpURLConnection openConnection2(String method, String url, String session) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(20_000);
        conn.setReadTimeout(60_000);
        conn.setRequestProperty("Authorization", "Bearer " + session);
        return conn;
    }

    // Reads the stream to the end and closes it.
    public static byte[] readAllBytes(InputStream in) throws IOException {
        // Closes the caller's stream as well.
        try (in; ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[16384];
            for (int n; (n = in.read(chunk)) != -1; ) buf.write(chunk, 0, n);
            return buf.toByteArray();
        }
    }

    public static JSONObject requestJson(String method, String url, String session, String body) throws IOException, JSONException {
        HttpURLConnection conn = openConnection2(method, url, session);
        try {
            // A POST always opens an output stream, even with no body, so it goes out with an
            // empty body.
            if (body != null || method.equals("POST")) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    if (body != null) out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Non-200 and IO errors give null; an unparsable 200 body throws JSONException.
            if (conn.getResponseCode() != 200) return null;
            return new JSONObject(new String(
                    readAllBytes(conn.getInputStream()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        } finally {
            conn.disconnect();
        }
    }

    // The version of a promoted mirror, or 0 if there is none.
    public static long readVersion(Context ctx, String id) {
        try {
            File version = new File(new File(new File(ctx.getFilesDir(), "mirrors"), id).getPath() + ".version");
            return Long.parseLong(new String(
                    readAllBytes(new FileInputStream(version)),
                    StandardCharsets.UTF_8).trim());
        } catch (Exception ignored) {
            // A missing or unparsable version file counts as no mirror.
            return 0;
        }
    }
}
