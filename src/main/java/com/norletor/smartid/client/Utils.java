/*
 * Reads the per-user setup-complete flag from secure settings and, while setup is still running,
 * arranges a single restart of the app once it completes. The restart is a content observer on
 * that setting that runs on the main looper. Once the flag reads 1, the observer unregisters
 * itself, sets an alarm to open the launch activity after the delay, and kills the current
 * process.
 */
package com.norletor.smartid.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;

import timber.log.Timber;

public final class Utils {
    private static final String USER_SETUP_COMPLETE = "user_setup_complete";

    private Utils() {
    }

    /**
     * True once the device's setup wizard has finished for this user.
     */
    public static boolean isSetupCompleted(Context context) {
        // A missing setting reads as 0, so only an explicit 1 counts as complete.
        return Settings.Secure.getInt(context.getContentResolver(), USER_SETUP_COMPLETE, 0) == 1;
    }

    /**
     * While setup is not complete, waits for it; then schedules the app's launch delayMs later and
     * ends this process, so that everything bound while setup was running starts again.
     */
    public static void scheduleSetupCompleteRestartIfNeeded(Context context, long delayMs) {
        // Already complete: nothing is registered, so no restart happens.
        if (isSetupCompleted(context)) {
            return;
        }
        Context appContext = context.getApplicationContext();
        Uri setting = Settings.Secure.getUriFor(USER_SETUP_COMPLETE);
        // false watches only this exact setting URI; the application context keeps the observer
        // from holding the caller.
        appContext.getContentResolver().registerContentObserver(setting, false,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // Changes that leave the flag unset keep the observer registered for the
                        // next change.
                        if (!isSetupCompleted(appContext)) {
                            return;
                        }
                        appContext.getContentResolver().unregisterContentObserver(this);
                        Timber.d("Setup completed, restarting in %d ms", delayMs);
                        // Without a launch activity no alarm is set, but the process is still
                        // killed.
                        Intent launch = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
                        if (launch != null) {
                            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
                            // ELAPSED_REALTIME counts from boot, so wall-clock changes do not move
                            // the alarm, and it does not wake the device.
                            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayMs,
                                    PendingIntent.getActivity(appContext, 0, launch, PendingIntent.FLAG_IMMUTABLE));
                        }
                        // The alarm is held by the system, so it still fires after this process
                        // ends.
                        Process.killProcess(Process.myPid());
                    }
                });
    }
}
