/*
 * Background Runnable whose mode selects one job: deleting the mirrors directory, running
 * MirrorSync once or on a delayed schedule, applying stored app locales on SDK 33 and above, or
 * writing a profile. Mode 4 hands mode 5 to a new executor, so the profile write runs on that
 * executor's thread. The jobs share state through static fields on MirrorSync and AppDelegate.
 */
package com.welvinia.app;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import appcompat.AppDelegate;
import appcompat.AppDelegateImpl;
import appcompat.LocaleListHelper;
import appcompat.LocaleManagerHelper;
import collection.SmallSet;
import collection.SmallSetIterator;
import locale.Locales;
import locale.PlatformLocales;
import profile.DirectExecutor;
import profile.ProfileWriter;
import storage.LocaleStorage;

import java.io.File;
import java.lang.ref.WeakReference;

// Runs one of several background setup jobs, chosen by `mode`.
public final class SetupTask implements Runnable {
  public final int mode;
  public final Context context;

  public SetupTask(Context context, int mode) {
    this.mode = mode;
    this.context = context;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0:
        MirrorSync.syncThread = null;
        MirrorSync.deleteRecursively(new File(context.getFilesDir(), "mirrors"));
        return;
      case 1:
        {
          boolean active = MirrorSync.running;
          // Times after start, in milliseconds, at which a catch-up sync runs.
          long[] times = {2000L, 15000L, 40000L, 90000L};
          // previous holds the last scheduled time, so the sleeps are the gaps between entries:
          // 2000, 13000, 25000 and 50000 ms, giving four syncs in all.
          long previous = 0L;
          int i = 0;
          while (i < 4) {
            long time = times[i];
            try {
              Thread.sleep(time - previous);
            } catch (InterruptedException e) {
              // An interrupt ends the schedule at once, skipping the remaining syncs and counter
              // updates.
              return;
            }
            MirrorSync.runSync(context);
            MirrorSync.syncCount++;
            i++;
            previous = time;
          }
          return;
        }
      case 2:
        MirrorSync.runSync(context);
        return;
      case 3:
        {
          // Below SDK 33, only the final flag is set; from 33 on, the locale work runs only while
          // the holder component is not in the enabled state.
          int sdk = Build.VERSION.SDK_INT;
          if (sdk >= 33) {
            ComponentName holder = new ComponentName(context,
                "androidx.appcompat.app.AppLocalesMetadataHolderService");
            // 1 is the enabled state of a component.
            if (context.getPackageManager().getComponentEnabledSetting(holder) != 1) {
              Locales requested;
              if (sdk >= 33) {
                Object localeManager = null;
                // Takes the locale service from the first delegate whose weak reference is still
                // live and whose context is set; cleared references are skipped.
                SmallSet delegates = AppDelegate.activeDelegates;
                SmallSetIterator iterator = new SmallSetIterator(delegates);
                while (iterator.hasNext()) {
                  AppDelegate delegate = (AppDelegate) ((WeakReference) iterator.next()).get();
                  if (delegate == null) {
                    continue;
                  }
                  Context delegateContext = ((AppDelegateImpl) delegate).context;
                  if (delegateContext != null) {
                    localeManager = delegateContext.getSystemService("locale");
                    break;
                  }
                }
                if (localeManager != null) {
                  LocaleList list = LocaleManagerHelper.getApplicationLocales(localeManager);
                  requested = new Locales(new PlatformLocales(list));
                } else {
                  requested = Locales.empty;
                }
              } else {
                requested = AppDelegate.requestedLocales;
                if (requested == null) {
                  requested = Locales.empty;
                }
              }
              // No app locales set yet: apply the stored ones.
              if (requested.impl.list.isEmpty()) {
                // The stored tags become a locale list, applied through this task's own context's
                // locale service when that service exists.
                String tags = LocaleStorage.readStoredLocales(context);
                Object localeService = context.getSystemService("locale");
                if (localeService != null) {
                  LocaleManagerHelper.setApplicationLocales(localeService, LocaleListHelper.forLanguageTags(tags));
                }
              }
              // Once the component is enabled, later runs of mode 3 skip this block for as long as
              // it stays enabled.
              context.getPackageManager().setComponentEnabledSetting(holder, 1, 1);
            }
          }
          // Set on every path through mode 3, SDK levels below 33 included.
          AppDelegate.localesSynced = true;
          return;
        }
      case 4:
        // Core size 0, a maximum of 1 and an unbounded queue, so one worker thread runs the queued
        // mode-5 task.
        new java.util.concurrent.ThreadPoolExecutor(0, 1, 0L, java.util.concurrent.TimeUnit.MILLISECONDS, new java.util.concurrent.LinkedBlockingQueue<Runnable>()).execute(new SetupTask(context, 5));
        return;
      default:
        // Reached for mode 5 and for any unlisted mode, negative values included.
        ProfileWriter.writeProfile(context, new DirectExecutor(), ProfileWriter.defaultCallback, false);
        return;
    }
  }
}
