/*
 * Keeps the torch service's foreground notification, whose buttons turn the light on or off and
 * exit, and whose body opens the floating view. The constructor prepares one broadcast
 * PendingIntent per action. startNotification registers this object as a receiver for those
 * actions and puts the service in the foreground. onReceive maps each broadcast to a call on the
 * service and then rebuilds the notification. Each rebuild reads the service's light state to
 * choose the toggle button, so the notification must be rebuilt after every change of that state,
 * and mStarted keeps startNotification and stopNotification paired.
 */
package main.java.com.selvavia._new_ui.torch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.johnnysapp.R;

public class TorchLight_NotificationManager extends BroadcastReceiver {
    /**
     * Broadcast actions sent by the buttons, a tap on the body and dismissal; the same strings
     * form the receiver's filter in startNotification and the cases in onReceive, so all three
     * must change together.
     */
    public static final String ACTION_ON = "com.atoz._new_ui.torch.on";
    public static final String ACTION_OFF = "com.atoz._new_ui.torch.off";
    public static final String ACTION_STOP = "com.atoz._new_ui.torch.stop";
    public static final String ACTION_OPEN = "com.atoz._new_ui.torch.open";

    /**
     * One fixed id is used by startForeground, notify and cancel, so each update replaces the
     * single visible notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 5412;
    private static final int REQUEST_CODE = 100;
    private static final String CHANNEL_ID = "TORCH_CHANNEL_ID_V1";
    private static final String CHANNEL_NAME = "TorchLight Notification";

    // Notification stuff
    private final TorchLight_NotificationService mService;
    /**
     * Resolved once from the red text colour resource and used as the accent colour of every
     * rebuilt notification.
     */
    private final int mNotificationColor;
    private final NotificationManager mNotificationManager;

    private final PendingIntent mOnIntent;
    private final PendingIntent mOffIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mOpenIntent;


    /**
     * True between a successful startNotification and the next stopNotification; it prevents
     * registering the receiver twice or unregistering one that was never registered.
     */
    private boolean mStarted = false;

    public TorchLight_NotificationManager(TorchLight_NotificationService service) throws RemoteException {
        mService = service;
        mNotificationColor = service.getResources().getColor(R.color.text_color_red);
        mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);

        final String pkg = mService.getPackageName();
        // All four intents share REQUEST_CODE, but each has a different action, so the system
        // keeps them as separate PendingIntents. FLAG_CANCEL_CURRENT drops any earlier one with
        // the same action, and setPackage limits delivery to this app.
        mOnIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE, new Intent(ACTION_ON).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);;
        mOffIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE, new Intent(ACTION_OFF).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        mStopIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE, new Intent(ACTION_STOP).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        mOpenIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE, new Intent(ACTION_OPEN).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Clears any notifications this app left posted before this manager starts its own.
        mNotificationManager.cancelAll();
    }

    /**
     * Does nothing once started. When createNotification yields a notification, the receiver is
     * registered before startForeground, so taps on the first notification shown are delivered.
     */
    public void startNotification() {
        if (!mStarted) {
            Notification notification = createNotification();
            if (notification != null) {
                final IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_ON);
                filter.addAction(ACTION_OFF);
                filter.addAction(ACTION_STOP);
                filter.addAction(ACTION_OPEN);
                mService.registerReceiver(this, filter);
                mService.startForeground(NOTIFICATION_ID, notification);
                mStarted = true;
            }
        }
    }

    /**
     * Rebuilds from the current light state and reposts under the same id; unlike
     * startNotification, it does not check mStarted.
     */
    public void updateNotification() {
        Notification notification = createNotification();
        if (notification != null) {
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
    }
    /**
     * mStarted is cleared first, so a repeated call returns at once even if unregistering fails.
     */
    public void stopNotification() {
        if (mStarted) {
            mStarted = false;
            // If unregisterReceiver throws IllegalArgumentException, the cancel has already run,
            // and stopForeground still runs after the catch.
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mService.unregisterReceiver(this);
            }
            catch (IllegalArgumentException ex) {
                // Receiver was not registered
            }
            mService.stopForeground(true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each case acts through the service and then rebuilds, so the toggle button matches the
        // new state.
        final String action = intent.getAction();
        switch (action) {
            case ACTION_ON:
                mService.toggleLight(true);
                updateNotification();
                break;
            case ACTION_OFF:
                mService.toggleLight(false);
                updateNotification();
                break;
            case ACTION_STOP:
                mService.stopLight();
                updateNotification();
                break;
            case ACTION_OPEN:
                mService.mFloatViewManager.showFloatView();
                updateNotification();
                break;
        }
    }


    private Notification createNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mService,
                main.java.com.selvavia._new_ui.custom_classes.Notification.createANotificationChannelHigh(mService, CHANNEL_ID, CHANNEL_NAME));
        addActions(builder);

        // Dismissing the notification sends ACTION_STOP, the same action as the EXIT button, and
        // tapping its body sends ACTION_OPEN; setOnlyAlertOnce keeps the repeated updates silent
        // after the first post.
        builder.setDeleteIntent(mStopIntent)
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.launcher_icon)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setContentIntent(mOpenIntent)
                .setContentTitle("Torchlight is running")
                .setContentText("Torchlight service is running")
                .setContentInfo("1/1");

        // Marks the notification as ongoing.
        setNotificationPlaybackState(builder);
        return builder.build();
    }

    private int addActions(final NotificationCompat.Builder builder) {
        int toggleIconResId;
        PendingIntent toggleIntent;
        String toggleLabel;
        // The toggle offers the opposite of the current state. With the light on, it shows TURN
        // OFF with the off intent; otherwise it shows TURN ON with the on intent.
        if (mService.isLightsOn()) {
            toggleIconResId = R.drawable.ic_torch_off;
            toggleIntent = mOffIntent;
            toggleLabel = "TURN OFF";
        } else {
            toggleIconResId = R.drawable.ic_torch_on;
            toggleIntent = mOnIntent;
            toggleLabel = "TURN ON";
        }

        builder.addAction(new NotificationCompat.Action(toggleIconResId, toggleLabel, toggleIntent));
        // EXIT sends ACTION_STOP, which reaches stopLight; that turns the light off and tells the
        // listener, but does not itself call stopNotification.
        builder.addAction(new NotificationCompat.Action(R.drawable.btn_icon_stop, "EXIT", mStopIntent));
        return 0;
    }

    private void setNotificationPlaybackState(final NotificationCompat.Builder builder) {
        builder.setOngoing(true);
    }
}
