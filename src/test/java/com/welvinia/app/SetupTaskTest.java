/*
 * Runs SetupTask directly with two different arguments and checks what each run leaves behind.
 * With 3, locales stored in the app_locales file are applied to the app, the locales metadata
 * holder service is enabled, and appcompat.AppDelegate.localesSynced is set. With 4, a profile
 * write ends in a log line that starts with "result ".
 */
package com.welvinia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.LocaleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

public class SetupTaskTest extends AppHarness {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void appliesStoredLocalesWhenTheAppHasNone() throws Exception {
        // The stored value is a comma-separated list of language tags, read back through
        // LocaleManager in the same form.
        Files.writeString(new File(app.getFilesDir(), "app_locales").toPath(), "ar,en-US");
        new SetupTask(app, 3).run();
        assertEquals("ar,en-US", app.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
        ComponentName holder = new ComponentName(app, "androidx.appcompat.app.AppLocalesMetadataHolderService");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(holder));
        assertTrue(appcompat.AppDelegate.localesSynced);
    }

    @Test
    public void queuedProfileWriteEndsInAResult() throws Exception {
        new SetupTask(app, 4).run();
        // The write finishes asynchronously, so the test polls the ProfileInstaller log instead of
        // asserting once.
        await(() -> ShadowLog.getLogsForTag("ProfileInstaller").stream().anyMatch(log -> log.msg.startsWith("result ")));
    }
}
