package com.selvavia.musicplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

public class PlayerNotificationManager extends BroadcastReceiver
{
    public static final String ACTION_NEXT = "com.atoz.musicplayer.next";
    public static final String ACTION_PAUSE = "com.atoz.musicplayer.pause";
    public static final String ACTION_PLAY = "com.atoz.musicplayer.play";
    public static final String ACTION_PREV = "com.atoz.musicplayer.prev";
    public static final String ACTION_STOP = "com.atoz.musicplayer.stop";
    private static final String CHANNEL_ID = "MUSIC_CHANNEL_ID";
    private static final String CHANNEL_NAME = "Music Player";
    private static final int NOTIFICATION_ID = 5412, REQUEST_CODE = 100;

    private final NotificationManager mNotificationManager;
    private final PendingIntent mPlayIntent;                        // Pending intent that emulates click on Play
    private final PendingIntent mPauseIntent;                       // Pending intent that emulates click on Pause
    private final PendingIntent mPreviousIntent;                    // Pending intent that emulates click on Previous
    private final PendingIntent mNextIntent;                        // Pending intent that emulates click on Next
    private final PendingIntent mStopIntent;                        // Pending intent that emulates click on Stop
    private final int mNotificationColor;

    private final PlayerNotificationService mService;
    private boolean mStarted = false;                               // Notification will not be shown unless user calls startNotification()

    public PlayerNotificationManager(PlayerNotificationService service) throws RemoteException
    {
        mService = service;
        mNotificationColor = mService.getResources().getColor(R.color.musicplayer_colorNotification);
        mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        String pkgName = mService.getPackageName();
        // All five share REQUEST_CODE but differ in action, so each is a separate PendingIntent.
        // FLAG_CANCEL_CURRENT replaces any left over with the same action. setPackage keeps the
        // broadcasts inside this app.
        mPauseIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE, new Intent(ACTION_PAUSE).setPackage(pkgName), PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE, new Intent(ACTION_PLAY).setPackage(pkgName), PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE, new Intent(ACTION_PREV).setPackage(pkgName), PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE, new Intent(ACTION_NEXT).setPackage(pkgName), PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE, new Intent(ACTION_STOP).setPackage(pkgName), PendingIntent.FLAG_CANCEL_CURRENT);
        // Clears notifications left by an earlier instance before any is posted.
        mNotificationManager.cancelAll();
    }
    public static String CALLING_PACKAGE = "";

    /* set the calling application package, to support multiple player instance */
    public static void setPackage(Context context)
    {
        try{CALLING_PACKAGE = context.getPackageName();}
        catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Shows playback notification and registers for Intents from the notication buttons
     */
    public void startNotification()
    {
        if (!mStarted)
        {
            Notification notification = createNotification();
            if (notification != null)
            {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_NEXT); filter.addAction(ACTION_PAUSE); filter.addAction(ACTION_PLAY); filter.addAction(ACTION_PREV);
                // mStarted guards this so the receiver is registered once. ACTION_STOP is not in
                // the filter.
                mService.registerReceiver(this, filter);
                mService.startForeground(NOTIFICATION_ID, notification);
                mStarted = true;
            }
        }
    }

    /**
     * Rebuild the notification for the current playback state
     */
    public void updateNotification()
    {
        Notification notification = createNotification();
        // A null notification is skipped. The same ID replaces the one already posted.
        if (notification != null) mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Call when called to remove notification and Un-registers for Intents from the notication buttons
     */
    public void stopNotification()
    {
        if (mStarted)
        {
            // Cleared before the calls below, so a failed unregister still leaves the manager
            // stopped and a later start possible.
            mStarted = false;
            try
            {
                mNotificationManager.cancel(NOTIFICATION_ID);
                // Throws IllegalArgumentException when not registered, and that is ignored.
                mService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex){}
            mService.stopForeground(true);
        }
    }

    /**
     * Receive Intents sent from the notification buttons when different actions are called
     * @param context Broadcast context
     * @param intent  Intent sent from the notification buttons
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        switch (action)
        {
            case ACTION_PAUSE:
            {
                // Action pause called from the user, pause the playback
                mService.pause();
                break;
            }
            case ACTION_PLAY:
            {
                //Action play called from the user, play the current track
                mService.play();
                break;
            }
            case ACTION_NEXT:
            {
                //Action next called from the user, switch to the next track
                mService.next();
                break;
            }
            case ACTION_PREV:
            {
                //Action previous called from the user, switch to the previous track
                mService.prev();
                break;
            }
            // Any other action, ACTION_STOP among them, returns without rebuilding.
            default: return;
        }
        updateNotification();
    }

    /**
     * Creating content intent for the notification
     * @return Pending intent for the content intent
     */
    private PendingIntent createContentIntent()
    {
        Intent openUI = new Intent(mService, Activity_MusicPlayer.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Same request code as the broadcasts, but an activity PendingIntent, so they do not
        // clash. SINGLE_TOP reuses the player activity when it is already on top.
        return PendingIntent.getActivity(mService, REQUEST_CODE, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Create a notification based on the current media playback state
     * @return Notification Object
     */
    private Notification createNotification()
    {
        // The counter shows index + 1 over the count, so zero-based index 0 of 12 songs reads
        // "1/12".
        Playlist aPlayList = Playlist.getInstance(mService);
        Playlist.SongInfo aSongInfo = mService.getSongInfo();
        if(aSongInfo==null) aSongInfo = aPlayList.getSongInfoObject();
        // A null or empty albumArt means the bundled default art. An unreadable art file gives a
        // null large icon. If both song sources are null, this line throws.
        Bitmap aBitmap = (aSongInfo.albumArt != null && !aSongInfo.albumArt.equals(""))
                ? ImageHelper.decodeSampledBitmapFromFile(aSongInfo.albumArt, 240, 240)
                : BitmapFactory.decodeResource(mService.getResources(), R.drawable.mp_ic_default_art);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mService, createNotificationChannelWith(mService, CHANNEL_ID, CHANNEL_NAME));
        int numActions = addActions(builder);           // Select which buttons should appear in the notification based on the current playback state
        // Symbol for indication that the notification can be dismissed after ending the session.
        builder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(numActions)
                .setShowCancelButton(true).setCancelButtonIntent(mStopIntent))
            /* Pending intent that is fired when the user swipes away the notification */
                .setDeleteIntent(mStopIntent)
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.mp_ic_notification)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
            /* Pending intent that is fired when the user clicks the notification */
                .setContentIntent(createContentIntent())
            /* Title - Usually Song name */
                .setContentTitle(aSongInfo.title)
            /* Artist or Album name */
                .setContentText(aSongInfo.album + ". " + aSongInfo.artist)
                .setContentInfo(String.valueOf(mService.getCurrentSongIndex() + 1) + "/" + String.valueOf(mService.getSongCount()))
                .setLargeIcon(aBitmap);
        setNotificationPlaybackState(builder);
        return builder.build();
    }

    public static String createNotificationChannelWith(Context context, String channelID, String channelName)
    {
        // CALLING_PACKAGE is set only by setPackage, so that must run before the first
        // notification for the prefix to be included.
        channelID = CALLING_PACKAGE + "_" + channelID;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // API 26 and up only. Creating an existing channel again keeps its importance and
            // other settings. Below 26 the id is returned but no channel exists.
            NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_MIN);
            channel.enableLights(true); channel.setLightColor(Color.GREEN); channel.enableVibration(false);     //Set the minimal importance for the chennel
            channel.setImportance(NotificationManager.IMPORTANCE_MIN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);     //create the chennel
        }
        return channelID;
    }

    /**
     * Select the buttons that should be visible in the notification based on the current playback state
     * @param builder NotificationCompat.Builder object from createNotification()
     * @return Index of the button to be included in the compact view
     */
    private int addActions(NotificationCompat.Builder builder)
    {
        // Create button pointing to the previous track
        builder.addAction(R.drawable.mp_ic_skip_previous_white_24dp, "Prev", mPreviousIntent);
        final boolean playing = mService.isPlaying();
        final int icon = (playing) ? R.drawable.uamp_ic_pause_white_24dp : R.drawable.uamp_ic_play_arrow_white_24dp;
        final PendingIntent playPauseIntent = (playing) ? mPauseIntent : mPlayIntent;        // Pending intent that emulates click on Pause
        final String musicState = (playing) ? "Pause" : "Play";    // Text of the button
        builder.addAction(new NotificationCompat.Action(icon, musicState, playPauseIntent));         // Create play/pause button based upon current playback state
        builder.addAction(R.drawable.mp_ic_skip_next_white_24dp, "Next", mNextIntent);    // Create next button
        // Index into the actions added above: Prev 0, Play/Pause 1, Next 2. Adding or reordering
        // actions means changing this value.
        return 1;       // Positions of the buttons to be displayed in compact view, choosing 'Play/Pause' to be the center button
    }

    /**
     * Take the service out of the foreground unless started, and mark the notification as ongoing
     * @param builder  NotificationCompat.Builder object from createNotification()
     */
    private void setNotificationPlaybackState(NotificationCompat.Builder builder)
    {
        // Runs on every rebuild, but leaves the foreground only while not started, so an update
        // reposted by updateNotification keeps the service in the foreground. startNotification
        // must call startForeground after createNotification, or this would undo it.
        if (!mStarted) mService.stopForeground(true);
        builder.setOngoing(true);
    }
}
