/*
 * Keeps the file URI from a SEND or VIEW intent and, when JavaScript calls take, copies the file
 * into the app cache and returns its name, path and size. remember captures the URI from the
 * launch intent in load and from later intents in handleOnNewIntent. take consumes the URI once
 * and hands the copy to a new thread. readSharedFile empties the cache folder, streams the content
 * to site.zip under a 100MB cap, and uses displayName for the reported name.
 */
package com.welvinia.app;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;


import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** يجلب الملف المشارك من Android Content URI إلى مجلد التخزين المؤقت داخل التطبيق. */
@CapacitorPlugin(name = "SharedFile")
public class SharedFilePlugin extends Plugin {
    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes.
     */
    private static final long MAX_SIZE = 100L * 1024L * 1024L;
    private Uri pending;

    private void remember(Intent intent) {
        // Intents replayed from recents are skipped, so reopening the app from history does not
        // offer an old share again.
        if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            Uri sharedFile = "android.intent.action.SEND".equals(intent.getAction())
                ? (Build.VERSION.SDK_INT >= 33
                    ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                    : (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM))
                : "android.intent.action.VIEW".equals(intent.getAction()) ? intent.getData() : null;
            // An intent without a file keeps any earlier pending URI rather than clearing it.
            if (sharedFile != null) pending = sharedFile;
        }
    }

    @Override public void load() { remember(getActivity().getIntent()); }
    @Override public void handleOnNewIntent(Intent intent) { super.handleOnNewIntent(intent); remember(intent); }

    @PluginMethod
    public void take(PluginCall call) {
        final Uri sharedFile = pending;
        // Cleared before copying, so each shared file is handed out only once; with nothing
        // pending, the call resolves with an empty object.
        pending = null;
        if (sharedFile == null) { call.resolve(new JSObject()); return; }
        new Thread(() -> copySharedFile(this, sharedFile, call)).start();
    }

    public static void copySharedFile(SharedFilePlugin plugin, Uri uri, PluginCall call) {
        plugin.readSharedFile(uri, call);
    }

    private void readSharedFile(Uri uri, PluginCall call) {
        try {
            File sharedDir = new File(getContext().getCacheDir(), "shared");
            File[] files = sharedDir.listFiles();
            // Removes files left by earlier copies before writing to the fixed name site.zip.
            if (files != null) for (File file : files) file.delete();
            sharedDir.mkdirs();
            File target = new File(sharedDir, "site.zip");
            long size = 0;
            try (InputStream input = getContext().getContentResolver().openInputStream(uri);
                 OutputStream output = new FileOutputStream(target)) {
                // A null stream throws here, so it reaches the generic catch and is reported as
                // READ_FAILED.
                if (input == null) throw new IllegalStateException();
                byte[] buffer = new byte[65536]; int read; // نسخ على دفعات مع حدّ أقصى 100MB
                while ((read = input.read(buffer)) > 0) {
                    // The total is checked before each write, so the rejected chunk never reaches
                    // disk. For example, with 64KB reads, the read that pushes the total past
                    // 104,857,600 bytes throws and is reported as TOO_LARGE.
                    if ((size += read) > MAX_SIZE) throw new ScanException("الملف أكبر من 100MB، وهو الحد الأقصى للموقع.");
                    output.write(buffer, 0, read);
                }
            }
            JSObject result = new JSObject();
            result.put("name", displayName(uri));
            result.put("path", target.getAbsolutePath());
            result.put("size", size);
            call.resolve(result);
        } catch (ScanException e) { call.reject(e.getMessage(), "TOO_LARGE"); }
        catch (Exception e) { call.reject("تعذّرت قراءة الملف المشارك. جرّب اختياره من زر «ملف ZIP».", "READ_FAILED"); }
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = getContext().getContentResolver()
                .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (Exception ignored) {}
        String last = uri.getLastPathSegment();
        // Without a name from the provider, a last path segment such as "Backup.ZIP" is kept
        // because the check ignores case; anything else becomes "site.zip".
        return last != null && last.toLowerCase().endsWith(".zip") ? last : "site.zip";
    }

}
