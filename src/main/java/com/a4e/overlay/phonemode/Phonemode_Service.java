/*
 * Runs a floating phone-mode badge as a started service. startPhonemodeService either refreshes
 * the live instance or starts the service, onStart builds a Phonemode_View through showView(true),
 * and stop or onDestroy tears it down. The static instance and overlayView fields are shared with
 * the view and other callers, so the badge can be refreshed or removed without binding. The view
 * calls stop itself when no mode is active, which clears overlayView before the service is
 * stopped.
 */
package main.java.com.a4e.overlay.phonemode;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import main.java.com.a4e.overlay.OverlayService;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_BootComplete;

public class Phonemode_Service extends OverlayService {

    /**
     * Set in onCreate and cleared in onDestroy; null means there is no live service to route calls
     * through.
     */
    public static Phonemode_Service instance = null;
    /**
     * Static so that stop can still remove a view that outlived a cleared instance.
     */
    public static Phonemode_View overlayView;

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
     * Builds a badge if none exists, otherwise has the current one re-read the active mode; that
     * re-read may itself stop the service.
     */
    public void refresh() {
        try {
            if (overlayView == null) {
                showView(true);
            } else {
                overlayView.refreshView();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the view through the instance when there is one, otherwise directly through the
     * static field, then always asks the system to stop the service; each step catches its own
     * errors so stopService is still reached.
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
            // After showView(false) overlayView is null, so a live instance also runs its full
            // teardown here.
            if (overlayView == null && instance != null) {
                instance.stopFull();
            }
        } catch (Exception e) {
            Log.e("stop", e.toString());
        }
        try {
            context.stopService(new Intent(context, Phonemode_Service.class));
        } catch (Exception e) {
        }
    }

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
     * With true, any old view is removed and destroyed first so two badges never stack; if
     * overlayView was null the inner catch absorbs that and a fresh view is still built. With
     * false, only an existing view is removed.
     */
    public void showView(boolean show) {
        try {
            if (show) {
                try {
                    overlayView.removeView();
                    overlayView.destory();
                    overlayView = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                overlayView = new Phonemode_View(this);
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

    public static void startPhonemodeService(Context context) {

        // Without overlay permission on API 23 and above nothing is started.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(context))
            return;

        if (Receiver_BootComplete.isMyServiceRunning(context, Phonemode_Service.class)) {
            // A running service with a live instance is refreshed in place; otherwise startService
            // delivers a new intent to onStart.
            if (Phonemode_Service.instance != null) {
                try {
                    Phonemode_Service.instance.refresh();
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        context.startService(new Intent(context, Phonemode_Service.class));
    }
}
