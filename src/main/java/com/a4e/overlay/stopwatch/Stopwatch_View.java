/*
 * Draws a draggable stopwatch readout over other apps and keeps it ticking. onInflateView adds the
 * layout to the WindowManager at a saved or default position, then starts a self-rescheduling
 * runnable that reads the elapsed time from Activity_Stopwatch every 20 ms and writes the time and
 * millisecond text. Dragging saves the position to Pref, and removeView stops the timer before
 * detaching the window. Taps on the time or the label open the stopwatch screen.
 */
package main.java.com.a4e.overlay.stopwatch;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.johnnysapp.R;

import main.java.com.a4e.overlay.OverlayView;
import main.java.com.selvavia._new_ui.activities.common.Activity_Stopwatch;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;

public class Stopwatch_View extends OverlayView implements View.OnClickListener {

    private WindowManager windowManager;
    /**
     * tvProgress shows the formatted time from getTimerStr, and tvProgressMillis shows the
     * millisecond part from getMillisStr.
     */
    private TextView tvProgress, tvProgressMillis, tvLabel;
    private Context context;
    private SQLiteDatabase Db;
    private RelativeLayout rlView;
    private Handler mTimerHandler;
    private Runnable mTimerRunnable = null;
    public Stopwatch_Service mService;


    public Stopwatch_View(Stopwatch_Service service) {
        super(service, R.layout.__overlay_view_blank);
        mService = service;
    }

    @Override
    protected void onInflateView() {
        // One try block covers every step, so a failure before startTimerHandler leaves the
        // readout frozen.
        try {
            WindowManager.LayoutParams myParams;
            context = getContext();
            Db = ActivityEx.createDb(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            rlView = (RelativeLayout) inflater.inflate(R.layout.__overlay_view_stopwatch, null);
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            myParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    PermissionManager.is19() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);

            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            // This is a square sized from the screen width; a 1080-pixel-wide screen gives 216 by
            // 216.
            myParams.width = (int) (point.x * 0.20);
            myParams.height = (int) (point.x * 0.20);
            myParams.gravity = Gravity.START | Gravity.TOP;
            // With no saved position the readout sits at the top-right: x = 1080 - 216 = 864 and y
            // = 216.
            myParams.x = Pref.init(getContext()).getInt("PREF_STOPWATCH_POS_X", point.x - myParams.width);
            myParams.y = Pref.init(getContext()).getInt("PREF_STOPWATCH_POS_Y", myParams.height);

            windowManager.addView(rlView, myParams);

            tvProgress = rlView.findViewById(R.id.tvProgress);
            tvProgressMillis = rlView.findViewById(R.id.tvProgressMillis);
            tvLabel = rlView.findViewById(R.id.tvLabel);

            rlView.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Anchors the window and finger positions at touch-down so that moves
                            // apply as offsets.
                            initialX = myParams.x;
                            initialY = myParams.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_UP:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Drag the overlay and remember its position
                            myParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                            // For example, y 216 with the finger moving 100 raw pixels down gives
                            // y 316.
                            myParams.y = initialY + (int) (event.getRawY() - initialTouchY);

                            Pref.init(getContext()).setString("PREF_STOPWATCH_POS_X", String.valueOf(myParams.x));
                            Pref.init(getContext()).setString("PREF_STOPWATCH_POS_Y", String.valueOf(myParams.y));

                            windowManager.updateViewLayout(rlView, myParams);
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the view's own touch
                    // handling still runs.
                    return false;
                }
            });

            addEventListeners(R.id.tvProgress);
            // The millisecond field gets a listener, but onClick has no case for it, so taps there
            // do nothing.
            addEventListeners(R.id.tvProgressMillis);
            addEventListeners(R.id.tvLabel);

            // Starts only after the window is added and the text views are found, so the first
            // tick has views to write to.
            startTimerHandler();
        } catch (Exception ex) {
            Log.e("onInflateView", ex.toString());
        }
    }

    /**
     * stopTimerHandler first removes the previous callback, so only one tick is pending at a time;
     * each tick calls this method again, and the 20 ms delay gives about 50 updates a second.
     */
    private void startTimerHandler() {
        try {
            stopTimerHandler();

            // Updates the stopwatch text and reschedules itself
            mTimerRunnable = () -> {
                try {
                    long timerMillis = Activity_Stopwatch.getTimerMillis(context);
                    tvProgress.setText(Activity_Stopwatch.getTimerStr(context, timerMillis));
                    tvProgressMillis.setText(Activity_Stopwatch.getMillisStr(timerMillis));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Rescheduling sits after the catch, so a failed tick is printed and the chain
                // still continues.
                startTimerHandler();
            };
            // A Handler built without a looper uses the current thread's looper, the same thread
            // that runs onInflateView and each tick.
            mTimerHandler = new Handler();
            mTimerHandler.postDelayed(mTimerRunnable, 20);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes any pending tick before clearing both fields, which breaks the rescheduling chain;
     * with no handler it only nulls the fields.
     */
    private void stopTimerHandler() {
        try {
            if (mTimerHandler != null)
                mTimerHandler.removeCallbacks(mTimerRunnable);
            mTimerHandler = null;
            mTimerRunnable = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void addEventListeners(int id) {
        View v = rlView.findViewById(id);
        v.setOnClickListener(this);
    }

    /**
     * The timer is stopped before the window is detached, so no tick is left writing to a removed
     * view.
     */
    public void removeView() {
        try {
            stopTimerHandler();
            windowManager.removeView(rlView);
        } catch (Exception e) {
            Log.e("removeView", e.toString());
        }
    }


    @Override
    public void onClick(View v) {
        try {
            // Only the label and the main time open Activity_Stopwatch; NEW_TASK lets the activity
            // start from a context outside any activity.
            switch (v.getId()) {
                case R.id.tvLabel:
                case R.id.tvProgress:
                    Intent stopwatchIntent = new Intent(context, Activity_Stopwatch.class);
                    stopwatchIntent.putExtra("FROM_SERVICE", true);
                    stopwatchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(stopwatchIntent);
                    break;
            }
        } catch (Exception e) {
            Log.e("onClick", e.toString());
            ToastIt(e.toString());
        }
    }

    /**
     * Shows onClick errors as a short toast.
     */
    public void ToastIt(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
