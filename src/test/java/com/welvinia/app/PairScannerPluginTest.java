/*
 * Checks that the PairScanner plugin resolves a scanned pairing code, rejects other text, reports
 * a cancelled scan and refuses a second scan while one is open. It also checks that the plugin
 * refuses to scan when Google Play services is missing or too old. The scanner stub returns
 * whatever GmsBarcodeScanning.textBeforeCamera holds, so scan() sets that field before calling the
 * plugin. Play services is simulated as an installed package with a given versionCode.
 */
package com.welvinia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import org.json.JSONObject;
import org.junit.Test;

public class PairScannerPluginTest extends AppHarness {
    /**
     * The same error message is expected whether Play services is missing or below the accepted
     * version.
     */
    private static final String FAILURE = "تعذّر فتح الماسح. تحقق من الإنترنت وخدمات Google Play ثم أعد المحاولة، أو أدخل الرمز يدوياً.";

    private void startWithPlayServices(int version) {
        start(new Intent(Intent.ACTION_MAIN));
        // A version of 0 installs no Play services package at all.
        if (version == 0) return;
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = version;
        shadowOf(activity.getPackageManager()).installPackage(gms);
    }

    private JSONObject scan(String text) throws Exception {
        GmsBarcodeScanning.textBeforeCamera = text;
        return call("PairScanner", "scan", "{}");
    }

    @Test
    public void pairingCodeResolvesAndOtherTextRejects() throws Exception {
        startWithPlayServices(221500000);
        assertEquals("AB2CD3EF4G", scan("mobserve:pair:AB2CD3EF4G").getJSONObject("data").getString("code"));
        // This text differs from the accepted code only in its last character, so the plugin
        // checks more than the prefix.
        JSONObject other = scan("mobserve:pair:AB2CD3EF4I");
        assertEquals("هذا ليس رمز ربط جهاز في MobServe.", other.getJSONObject("error").getString("message"));
    }

    @Test
    public void nothingBeforeTheCameraCancelsAndASecondScanRejects() throws Exception {
        startWithPlayServices(231000000);
        GmsBarcodeScanning.textBeforeCamera = null;
        // post does not wait for the reply, so the second scan arrives while the first is still
        // open.
        String first = post("PairScanner", "scan", "{}");
        JSONObject second = reply(post("PairScanner", "scan", "{}"));
        assertEquals("الماسح مفتوح بالفعل.", second.getJSONObject("error").getString("message"));
        // With no code before the camera, the first scan resolves as cancelled and not as an
        // error.
        assertTrue(reply(first).getJSONObject("data").getBoolean("cancelled"));
    }

    @Test
    public void missingOrOldPlayServicesReject() throws Exception {
        startWithPlayServices(0);
        assertEquals(FAILURE, scan("mobserve:pair:AB2CD3EF4G").getJSONObject("error").getString("message"));
        // Removing the package clears the earlier state before it is installed again at the lower
        // version.
        shadowOf(activity.getPackageManager()).removePackage("com.google.android.gms");
        // 221499999 is one below the 221500000 that succeeds in the first test, so the minimum
        // lies exactly there.
        startWithPlayServices(221499999);
        assertEquals(FAILURE, scan("mobserve:pair:AB2CD3EF4G").getJSONObject("error").getString("message"));
    }
}
