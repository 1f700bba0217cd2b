/*
 * Checks the KeepAlive plugin through the bridge. status is expected to report four fields with
 * fixed values under Robolectric. openAutostart is expected to start the autostart component when
 * it exists, and otherwise fall back to this app's details settings page.
 */
package com.welvinia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class KeepAlivePluginTest extends AppHarness {
    @Before
    public void setUp() {
        start(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void statusGivesTheFourFields() throws Exception {
        JSONObject data = call("KeepAlive", "status", "{}").getJSONObject("data");
        // Expected on Robolectric's default device: notifications true, battery and xiaomi false,
        // and autostart present as JSON null rather than missing.
        assertEquals(true, data.getBoolean("notifications"));
        assertEquals(false, data.getBoolean("battery"));
        assertEquals(false, data.getBoolean("xiaomi"));
        assertTrue(data.has("autostart") && data.isNull("autostart"));
    }

    @Test
    public void openStartsItsScreenOrFallsBackToAppDetails() throws Exception {
        // With checkActivities on, starting an Intent that nothing resolves throws, so the plugin
        // must pick a target that exists.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName autostart = new ComponentName("com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // Registers a settings activity whose filter takes ACTION_APPLICATION_DETAILS_SETTINGS
        // with a package: URI and the default category, so the fallback Intent resolves.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(
            new ComponentName(activity, "com.android.settings.InstalledAppDetails"));
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(
            new ComponentName(activity, "com.android.settings.InstalledAppDetails"),
            new android.content.IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS) {{ addDataScheme("package"); addCategory(Intent.CATEGORY_DEFAULT); }});

        // The autostart component is not installed yet, so the call is expected to open the
        // details page for this package.
        assertTrue(call("KeepAlive", "openAutostart", "{}").getBoolean("success"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.welvinia.app", started.getDataString());

        // Once the component exists, the same call is expected to start it directly.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(autostart);
        call("KeepAlive", "openAutostart", "{}");
        assertEquals(autostart, shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
