/*
 * Starts the Capacitor bridge activity: it registers five plugin classes, lets the bridge start,
 * records its locale delegate in the shared static set, then runs two SetupTask jobs, one on a new
 * thread and one inline.
 */
package com.welvinia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import appcompat.AppDelegate;
import appcompat.AppDelegateImpl;

import java.lang.ref.WeakReference;

/** The app's start: registers its plugins with the bridge, then runs the start-up jobs. */
public class MainActivity extends BridgeActivity {
    private final AppDelegateImpl localeDelegate = new AppDelegateImpl(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that loads them.
        registerPlugin(FolderPickerPlugin.class);
        registerPlugin(KeepAlivePlugin.class);
        registerPlugin(PairScannerPlugin.class);
        registerPlugin(SharedFilePlugin.class);
        registerPlugin(PreviewServerPlugin.class);
        super.onCreate(savedInstanceState);
        // A WeakReference is stored, so the static set alone doesn't keep the delegate, and
        // through its context this activity, reachable.
        AppDelegate.activeDelegates.add(new WeakReference<>(localeDelegate));
        // Apply the stored app locales, and queue the profile write.
        new Thread(new SetupTask(this, 3)).start();
        // Task 4 runs on the UI thread before onCreate returns, while task 3 runs on its own
        // thread, so no order between them is assured.
        new SetupTask(this, 4).run();
    }
}
