/*
 * Base Service for the call overlays: onCreate and onStart only defer to Service, onBind returns
 * null so nothing can bind, and stopFull runs the subclass's onDestroy cleanup before stopping the
 * service and its foreground state.
 */
package main.java.com.a4e.overlay;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class OverlayService extends Service  {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    public void stopFull() {
        try {
            onDestroy();
            stopSelf();
            stopForeground(true);
        } catch (Exception e) {
            Log.e("stopFull",e.toString());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
