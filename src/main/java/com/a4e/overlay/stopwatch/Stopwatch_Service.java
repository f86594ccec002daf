/*
 * Hosts a floating stopwatch overlay as a started service and shares the live service and its
 * Stopwatch_View through static fields. startStopwatchService stops a running instance and starts
 * the service again, so onStart builds a fresh view through showView(true), while stop and
 * onDestroy remove it. There is no in-place refresh: an update always comes from rebuilding the
 * view.
 */
package main.java.com.a4e.overlay.stopwatch;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import main.java.com.a4e.overlay.OverlayService;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_BootComplete;

public class Stopwatch_Service extends OverlayService {

    /**
     * Set in onCreate and cleared in onDestroy; null means no live service object exists.
     */
    public static Stopwatch_Service instance = null;
    /**
     * Static so that stop can still remove a view after the instance is gone.
     */
    public static Stopwatch_View overlayView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // The view is built only when an intent was delivered.
        if (intent != null) {
            showView(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            showView(false);
            instance = null;
        } catch (Exception e) {
            Log.e("onDestroy", e.toString());
        }
    }

    /**
     * Removes the view through the instance or, failing that, directly through the static field,
     * then always asks the system to stop the service; errors in the first part do not block the
     * stopService call.
     */
    public static void stop(Context context) {
        try {
            if (instance != null) {
                instance.showView(false);
            } else if (overlayView != null) {
                try {
                    overlayView.removeView();
                    overlayView.destory();
                    overlayView = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // showView(false) has just cleared overlayView, so a live instance always runs
            // stopFull here.
            if (overlayView == null && instance != null) {
                instance.stopFull();
            }
        } catch (Exception e) {
            Log.e("stop", e.toString());
        }
        try {
            context.stopService(new Intent(context, Stopwatch_Service.class));
        } catch (Exception e) {
        }
    }

    /**
     * Runs the same teardown as onDestroy, then stops the service and drops any foreground
     * notification.
     */
    @Override
    public void stopFull() {
        try {
            onDestroy();
            stopSelf();
            stopForeground(true);
        } catch (Exception e) {
            Log.e("stopFull", e.toString());
        }
    }

    /**
     * The recursive call passes false, so it goes at most one level deep.
     */
    public void showView(boolean show) {
        try {
            if (show) {
                // Removes any current view, then builds a new one.
                showView(false);
                overlayView = new Stopwatch_View(this);
            } else {
                if (overlayView != null) {
                    overlayView.removeView();
                    overlayView.destory();
                    overlayView = null;
                }
            }

        } catch (Exception e) {
            Log.e("showView", e.toString());
        }
    }

    public static void startStopwatchService(Context context) {

        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(context)) {
            return;
        }

        // Restart a running service so the overlay is rebuilt
        if (Receiver_BootComplete.isMyServiceRunning(context, Stopwatch_Service.class)) {
            // Only a live instance triggers the stop; a service reported running without one is
            // simply started again.
            if (Stopwatch_Service.instance != null) {
                try {
                    context.stopService(new Intent(context, Stopwatch_Service.class));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
        // startService also delivers an intent to a service that is already running, so onStart
        // runs and rebuilds the view.
        context.startService(new Intent(context, Stopwatch_Service.class));
    }
}
