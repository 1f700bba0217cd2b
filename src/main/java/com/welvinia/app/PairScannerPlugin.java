package com.welvinia.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.emoji2.text.n_2;
import androidx.emoji2.text.q_2;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import e.j_2;

import e1.h_2;

import f2.ad;

import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import l2.k_2;
import l2.l_2;

import q1.f;

import s1.i_2;

import t1.s_2;

/** يفتح ماسح QR الأصلي (Google Code Scanner) لقراءة رمز ربط الجهاز. */
@CapacitorPlugin(name = "PairScanner")
public class PairScannerPlugin extends Plugin {

    /**
     * Set while a scan is open. Every result, cancel and error path clears it so the next scan
     * call can start.
     */
    private boolean scanning;

    @PluginMethod
    public void scan(PluginCall call) {
        // Scanner setup runs on the UI thread. The handler built here is expected to reach
        // startScanning.
        getActivity().runOnUiThread(new androidx.activity.k_2(this, call, 2));
    }

    private void scanResult(PluginCall call, z2.a_2 barcode) {
        this.scanning = false;
        String rawValue = ((ad) barcode.a.b).c;
        // The prefix "mobserve:pair:" is 14 characters, so a match leaves exactly the 10-character
        // code, drawn from A–Z and 2–9 without I, O, 0 or 1. Anything else, including a null raw
        // value, rejects the call.
        if (rawValue != null && rawValue.matches("mobserve:pair:[A-HJ-NP-Z2-9]{10}")) {
            JSObject result = new JSObject();
            result.put("code", rawValue.substring(14));
            call.resolve(result);
        } else call.g("هذا ليس رمز ربط جهاز في MobServe.", null, null);
    }

    /**
     * Closing the scanner without a code resolves with cancelled: true rather than rejecting.
     */
    private void cancelScanning(PluginCall call) {
        this.scanning = false;
        JSObject result = new JSObject();
        result.put("cancelled", true);
        call.resolve(result);
    }

    /**
     * The same fixed message is shown whatever the error is.
     */
    private void scanError(PluginCall call, Exception error) {
        this.scanning = false;
        call.g("تعذّر فتح الماسح. تحقق من الإنترنت وخدمات Google Play ثم أعد المحاولة، أو أدخل الرمز يدوياً.", null, null);
    }

    private void startScanning(PluginCall call) {
        // A second call while one scan is open is rejected, and the open scan keeps its own call.
        if (this.scanning) call.g("الماسح مفتوح بالفعل.", null, null);
        else {
            this.scanning = true;
            a3.a_2 options = new a3.a_2(256);
            j_2 activity = getActivity();
            b3.c scanner = new b3.c(activity, options);
            q1.e_2 availability = q1.e_2.b;
            Context context = scanner.a;
            AtomicBoolean playServicesFlag = f.a;
            int playServicesVersion;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                playServicesVersion = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("GooglePlayServicesUtil", "Google Play services is missing.");
                // A missing Play services package counts as version 0, which takes the unsupported
                // branch below.
                playServicesVersion = 0;
            }
            l_2 task;
            // وحدة الماسح تتطلب إصدار خدمات Google Play 221500000 على الأقل.
            if (playServicesVersion < 221500000) {
                // Code 207 is both logged and carried by the failure, so the caller gets the
                // upgrade case through the failure listener.
                scanner.b(207, SystemClock.elapsedRealtime(), System.currentTimeMillis());
                t2.a_2 unsupported = new t2.a_2(
                        "Code scanner module is not supported on current Google Play Services version, please upgrade.",
                        207);
                task = new l_2();
                task.d(unsupported);
            } else {
                r1.a_2 clientOptions = r1.b_2.a;
                r1.e_2 clientSettings = r1.e_2.b;
                q_2 clientApi = x1.g_2.i;
                x1.g_2 client = new x1.g_2(context, clientApi, clientOptions, clientSettings);
                r1.j_2[] apis = {b3.b_2.a};
                s_2.e("Requested API must not be null.", apis[0]);
                x1.a_2 request = x1.a_2.a(Arrays.asList(apis), false);
                l_2 availabilityTask;
                // With no APIs to check, availability succeeds at once without a service round
                // trip.
                if (request.a.isEmpty()) {
                    w1.a_2 response = new w1.a_2(0, true);
                    availabilityTask = new l_2();
                    availabilityTask.e(response);
                } else {
                    i_2 builder = new i_2();
                    builder.a = new q1.c[]{d2.d_2.c};
                    builder.c = 27301;
                    builder.b = false;
                    builder.d = new n_2(client, request);
                    availabilityTask = client.b(0, builder.a());
                }
                // The scanner starts only after the availability task finishes, and its outcome is
                // passed on through task.
                u0.i_2 startScannerStep = new u0.i_2(5, scanner);
                h_2 executor = l2.i_2.a;
                task = new l_2();
                availabilityTask.b.d(new l2.j_2(executor, startScannerStep, task));
                availabilityTask.i();
            }
            // One callback class serves all three outcomes. The cast on each registration chooses
            // whether it acts as the success, cancel or failure listener, and all of them run on
            // the main executor.
            PairScannerCallback onSuccess = new PairScannerCallback(this, call);
            h_2 mainExecutor = l2.i_2.a;
            l2.j_2 successListener = new l2.j_2((Executor) mainExecutor, (l2.f) onSuccess);
            k_2 listeners = task.b;
            listeners.d(successListener);
            task.i();
            PairScannerCallback onCanceled = new PairScannerCallback(this, call);
            listeners.d(new l2.j_2((Executor) mainExecutor, (l2.c) onCanceled));
            task.i();
            PairScannerCallback onFailure = new PairScannerCallback(this, call);
            listeners.d(new l2.j_2((Executor) mainExecutor, (l2.e_2) onFailure));
            task.i();
        }
    }

    public static void cancelScan(PairScannerPlugin plugin, PluginCall call) {
        plugin.cancelScanning(call);
    }

    public static void onScanError(PairScannerPlugin plugin, PluginCall call, Exception error) {
        plugin.scanError(call, error);
    }

    public static void onScanResult(PairScannerPlugin plugin, PluginCall call, z2.a_2 barcode) {
        plugin.scanResult(call, barcode);
    }

    public static void startScan(PairScannerPlugin plugin, PluginCall call) {
        plugin.startScanning(call);
    }
}
