/*
 * Reads the stored language tags from the app's files folder in a single read.
 */
package storage;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The app's locales as stored on the device: language tags in the file "app_locales". */
public final class LocaleStorage {
    private LocaleStorage() {}

    /** The stored language tags ("ar,en-US"), "" when none are stored. */
    public static String readStoredLocales(Context ctx) {
        try {
            // Read as UTF-8 and trimmed, so "ar,en-US\n" gives "ar,en-US".
            return new String(Files.readAllBytes(new File(ctx.getFilesDir(), "app_locales").toPath()), StandardCharsets.UTF_8).trim();
        } catch (Exception none) {
            return "";
        }
    }
}
