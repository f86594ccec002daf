/*
 * Runs the torch as a started and bindable service: it switches the camera flash, times how long
 * the light has been on, and keeps a foreground notification and a floating view in step. onCreate
 * builds the notification and float-view helpers. onStartCommand optionally switches the light on
 * from a duration extra and then shows both. onDestroy turns the light off and removes the
 * notification. toggleLight is the single path for light changes from the notification or other
 * callers: it drives the hardware, records state and timing, informs the optional ServiceInterface
 * listener and rebuilds the notification.
 */
package main.java.com.selvavia._new_ui.torch;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

public class TorchLight_NotificationService extends Service {
    private final IBinder mBinder = new LocalBinder();
    /**
     * Optional listener set by a client; every call through it is null-checked, and its exceptions
     * are caught and printed.
     */
    private ServiceInterface mServiceInterface;

    /**
     * Public so that the notification receiver can show the floating view directly.
     */
    public FloatViewManager mFloatViewManager;
    private boolean mIsLightsOn;
    private TorchLight_NotificationManager mTorchLightNotificationManager;
    /**
     * Epoch milliseconds at which the current timing period began, or 0 when no period is running.
     */
    private long mCurrentStartTime = 0;
    /**
     * Requested on-time in milliseconds; toggleLight replaces 0 with 60000.
     */
    private int mCurrentDuration = 0;
    private SharedPreferences prefs;

    @SuppressWarnings("deprecation")
    private static Camera mCamera;
    private CameraManager mCameraManager = null;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The notification manager's constructor declares RemoteException, which is rethrown
            // unchecked so that onCreate fails instead of running without a notification.
            mTorchLightNotificationManager = new TorchLight_NotificationManager(this);
            mFloatViewManager = new FloatViewManager(this);
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // mServiceInterface is still null at this point, so this refresh reaches no listener.
            refresh();
        } catch (RemoteException e) {
            throw new IllegalStateException("Could not create a PlayerNotificationManager", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts can deliver a null intent, hence the check; the light is switched
        // on only when the "duration" extra is present.
        if (intent != null) {
            if (intent.hasExtra("duration")) {
                toggleLight(true, intent.getIntExtra("duration", 60 * 1000));
            }
        }
        mFloatViewManager.showFloatView();
        // Repeated start commands are harmless here, because startNotification returns at once
        // after it has started.
        mTorchLightNotificationManager.startNotification();
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            mFloatViewManager.dismissFloatView();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onTaskRemoved(rootIntent);
        // Closing the app's task removes the floating view and ends the service, which then
        // reaches onDestroy.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // The hardware is switched off directly, without telling the listener; mIsLightsOn is
        // cleared only if the switch succeeds.
        if (mIsLightsOn) {
            try {
                torchLightOnOff(false);
                mIsLightsOn = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mTorchLightNotificationManager.stopNotification();
        super.onDestroy();
    }

    // Service interface
    public void setServiceInterface(ServiceInterface serviceInterface) {
        this.mServiceInterface = serviceInterface;
    }

    /**
     * Restarts the timing period at the current time when the light is on, or clears it to 0 when
     * off, so getCurrentDuration starts over.
     */
    public void setDuration(int duration) {
        mCurrentDuration = duration;
        if (mIsLightsOn) {
            mCurrentStartTime = System.currentTimeMillis();
        } else {
            mCurrentStartTime = 0;
        }
    }

    public int getDuration() {
        return mCurrentDuration;
    }

    /**
     * Gives the elapsed milliseconds since mCurrentStartTime, for example start 10000 and now
     * 25000 give 15000, or 0 when no period runs. Switching the light off does not clear the start
     * time, so the value keeps growing until setDuration is called.
     */
    public int getCurrentDuration() {
        if (mCurrentStartTime > 0) {
            return (int) (System.currentTimeMillis() - mCurrentStartTime);
        }
        return 0;
    }

    public void refresh() {
        try {
            if (mServiceInterface != null) {
                mServiceInterface.refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isLightsOn() {
        try {
            return mIsLightsOn;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reuses the last duration; when that is 0, the on path substitutes 60000.
     */
    public void toggleLight(boolean status) {
        toggleLight(status, mCurrentDuration);
    }

    /**
     * The hardware is switched first. If torchLightOnOff throws, mIsLightsOn, the timing fields
     * and the listener stay unchanged, and the outer catch asks the listener to refresh instead.
     */
    public void toggleLight(boolean status, int duration) {
        try {
            torchLightOnOff(status);
            mIsLightsOn = status;
            if (status) {
                // An already running period keeps its original start, so turning the light on
                // again does not reset the elapsed time.
                mCurrentStartTime = mCurrentStartTime == 0 ? System.currentTimeMillis() : mCurrentStartTime;
                mCurrentDuration = duration == 0 ? 60 * 1000 : duration;

            }
            try {
                if (mServiceInterface != null) {
                    mServiceInterface.toggleLight(status);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Rebuilt here so the toggle button reflects mIsLightsOn; the receiver also updates
            // after calling this, which reposts the same content.
            mTorchLightNotificationManager.updateNotification();
        } catch (Exception e) {
            e.printStackTrace();
            refresh();
        }
    }

    /**
     * Turns the light off through the usual path, then tells the listener to stop; exceptions from
     * either step are printed.
     */
    public void stopLight() {
        try {
            toggleLight(false);
            if (mServiceInterface != null) {
                mServiceInterface.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Pref stuff
    private boolean getPrefBoolean(String key, boolean default_value) {
        return prefs.getBoolean(key, default_value);
    }

    private void setPrefBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public class LocalBinder extends Binder {
        /**
         * Lets in-process clients that bound to the service call it directly.
         */
        TorchLight_NotificationService getService() {
            return TorchLight_NotificationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called on later binds.
        return false;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    @SuppressWarnings("deprecation")
    private void torchLightOnOff(boolean onOff) {
        try {
            // From API 23, the torch is driven through CameraManager on the first listed camera
            // id. Earlier versions keep the legacy Camera open in torch flash mode with a running
            // preview.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mCameraManager == null) {
                    mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                }
                if (onOff) {
                    String cameraId = mCameraManager.getCameraIdList()[0];
                    mCameraManager.setTorchMode(cameraId, true);
                } else {
                    String cameraId = mCameraManager.getCameraIdList()[0];
                    mCameraManager.setTorchMode(cameraId, false);
                }
            } else {
                if (onOff) {
                    // The legacy camera stays open while lit. The off branch opens it if needed,
                    // turns the flash off, stops the preview and releases it, so the next
                    // switch-on opens it afresh.
                    if (mCamera == null) {
                        mCamera = Camera.open();
                    }
                    Camera.Parameters parameters = mCamera.getParameters();
                    if (parameters.getSupportedFlashModes().contains(
                            Camera.Parameters.FLASH_MODE_TORCH)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }
                    mCamera.setParameters(parameters);
                    mCamera.startPreview();
                } else {
                    if (mCamera == null) {
                        mCamera = Camera.open();
                    }
                    Camera.Parameters parameters = mCamera.getParameters();
                    if (parameters.getSupportedFlashModes().contains(
                            Camera.Parameters.FLASH_MODE_OFF)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    mCamera.setParameters(parameters);
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                }
            }
        } catch (Exception e) {
            // Any failure is rethrown unchecked; toggleLight catches it, and onDestroy prints it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Callbacks that a client registers through setServiceInterface to hear about light changes,
     * stops and refresh requests.
     */
    public interface ServiceInterface {
        void toggleLight(boolean status);   // If true, then lights have been turned on
        void stop();
        void refresh();
    }

    /**
     * Starts the service through the application context with the duration extra, which
     * onStartCommand turns into an immediate switch-on; failures are only logged.
     */
    public static void startTorchService(Context context, int duration) {
        try {
            Intent intent = new Intent(context.getApplicationContext(), TorchLight_NotificationService.class);
            intent.putExtra("duration", duration);
            context.getApplicationContext().startService(intent);
        } catch (Exception ex) {
            Log.e("startTorchService", ex.toString());
        }
    }
}
