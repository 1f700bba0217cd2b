/*
 * Opens Google's code scanner for QR codes from a JavaScript call and resolves that call with a
 * device pairing code. scan moves onto the UI thread, and startScanning builds either a real scan
 * task or an already-failed one when Play services is too old. Listeners on that task route back
 * into scanResult, cancelScanning or scanError. All of them share the scanning flag: it is set
 * when a scan starts and cleared by each outcome, so a second scan is rejected until the first one
 * ends.
 */
package com.welvinia.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.util.concurrent.Executor;

/** يفتح ماسح QR الأصلي (Google Code Scanner) لقراءة رمز ربط الجهاز. */
@CapacitorPlugin(name = "PairScanner")
public class PairScannerPlugin extends Plugin {

    /**
     * Only touched on the main thread, because startScanning runs through runOnUiThread and every
     * task listener uses the main executor.
     */
    private boolean scanning;

    @PluginMethod
    public void scan(PluginCall call) {
        getActivity().runOnUiThread(() -> startScan(this, call));
    }

    private void scanResult(PluginCall call, Barcode barcode) {
        this.scanning = false;
        String rawValue = barcode.getRawValue();
        if (rawValue != null && rawValue.matches("mobserve:pair:[A-HJ-NP-Z2-9]{10}")) {
            JSObject result = new JSObject();
            // The prefix "mobserve:pair:" is 14 characters long, so this keeps just the
            // ten-character code, e.g. "AB23CDEFGH".
            result.put("code", rawValue.substring(14));
            call.resolve(result);
        } else call.reject("هذا ليس رمز ربط جهاز في MobServe.");
    }

    /**
     * A cancel resolves instead of rejecting, so the caller gets {cancelled: true} and can tell it
     * apart from a failure.
     */
    private void cancelScanning(PluginCall call) {
        this.scanning = false;
        JSObject result = new JSObject();
        result.put("cancelled", true);
        call.resolve(result);
    }

    private void scanError(PluginCall call, Exception error) {
        this.scanning = false;
        call.reject("تعذّر فتح الماسح. تحقق من الإنترنت وخدمات Google Play ثم أعد المحاولة، أو أدخل الرمز يدوياً.");
    }

    private void startScanning(PluginCall call) {
        // A call made while a scan is open is rejected at once and leaves the running scan and its
        // flag untouched.
        if (this.scanning) call.reject("الماسح مفتوح بالفعل.");
        else {
            this.scanning = true;
            GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build();
            AppCompatActivity activity = getActivity();
            GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(activity, options);
            Context context = activity;
            int playServicesVersion;
            try {
                // A missing Play services package falls through to version 0, which the check
                // below treats as unsupported.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                playServicesVersion = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("GooglePlayServicesUtil", "Google Play services is missing.");
                playServicesVersion = 0;
            }
            Task<Barcode> task;
            // وحدة الماسح تتطلب إصدار خدمات Google Play 221500000 على الأقل.
            if (playServicesVersion < 221500000) {
                Log.w("GmsBarcodeScanner", "Code scanner unsupported (207) at " + SystemClock.elapsedRealtime());
                MlKitException unsupported = new MlKitException(
                        "Code scanner module is not supported on current Google Play Services version, please upgrade.",
                        207);
                // An already-failed task sends the unsupported case down the same listener path,
                // so it ends in scanError and clears the scanning flag like any other failure.
                task = Tasks.forException(unsupported);
            } else {
                task = scanner.startScan();
            }
            // One callback class serves all three outcomes. The method each is added with chooses
            // whether it acts as the success, cancel or failure listener, and all of them run on
            // the main executor.
            PairScannerCallback onSuccess = new PairScannerCallback(this, call);
            Executor mainExecutor = TaskExecutors.MAIN_THREAD;
            task.addOnSuccessListener(mainExecutor, onSuccess);
            PairScannerCallback onCanceled = new PairScannerCallback(this, call);
            task.addOnCanceledListener(mainExecutor, onCanceled);
            PairScannerCallback onFailure = new PairScannerCallback(this, call);
            task.addOnFailureListener(mainExecutor, onFailure);
        }
    }

    /**
     * Public static forwarders that only pass their arguments to the matching private handlers on
     * the given instance.
     */
    public static void cancelScan(PairScannerPlugin plugin, PluginCall call) {
        plugin.cancelScanning(call);
    }

    public static void onScanError(PairScannerPlugin plugin, PluginCall call, Exception error) {
        plugin.scanError(call, error);
    }

    public static void onScanResult(PairScannerPlugin plugin, PluginCall call, Barcode barcode) {
        plugin.scanResult(call, barcode);
    }

    public static void startScan(PairScannerPlugin plugin, PluginCall call) {
        plugin.startScanning(call);
    }
}
