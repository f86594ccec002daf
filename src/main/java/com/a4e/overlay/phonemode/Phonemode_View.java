/*
 * Draws a draggable square badge over other apps showing the active phone mode's name, with a
 * pause button, and taps on it open the phone-modes screen. onInflateView adds the inflated layout
 * to the WindowManager, sizes it from the screen width, restores a saved position, and calls
 * refreshView. refreshView reads PhoneModes and stops Phonemode_Service when no mode is active, so
 * the badge removes itself. Each drag move writes the new position to Pref.
 */
package main.java.com.a4e.overlay.phonemode;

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
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.johnnysapp.R;

import main.java.com.a4e.overlay.OverlayView;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.module_phonemodes.Activity_PhoneModes;
import main.java.com.selvavia._new_ui.module_phonemodes.PhoneModes;

public class Phonemode_View extends OverlayView implements View.OnClickListener {

    private WindowManager windowManager;
    private TextView tvLabel;
    private ImageButton btnPause;
    private Context context;
    private SQLiteDatabase Db;
    private RelativeLayout rlView;
    private Handler mTimerHandler;
    private Runnable mTimerRunnable = null;
    /**
     * The service passed to the constructor, which is also handed to the OverlayView base.
     */
    public Phonemode_Service mService;


    public Phonemode_View(Phonemode_Service service) {
        super(service, R.layout.__overlay_view_blank);
        mService = service;
    }

    @Override
    protected void onInflateView() {
        // All steps share one try block, so a failure anywhere is logged and leaves later fields
        // such as tvLabel unset.
        try {
            WindowManager.LayoutParams myParams;
            context = getContext();
            Db = ActivityEx.createDb(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            rlView = (RelativeLayout) inflater.inflate(R.layout.__overlay_view_phonemode, null);
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // PermissionManager.is19() selects TYPE_APPLICATION_OVERLAY, otherwise
            // TYPE_SYSTEM_ALERT; FLAG_NOT_FOCUSABLE lets key input go to the app underneath.
            myParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    PermissionManager.is19() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);

            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            // Width and height both come from the screen width, giving a square: on a
            // 1080-pixel-wide screen each is 216, with the int cast truncating.
            myParams.width = (int) (point.x * 0.20);
            myParams.height = (int) (point.x * 0.20);
            // START|TOP makes x and y offsets from the top-left corner, matching the raw screen
            // coordinates used while dragging.
            myParams.gravity = Gravity.START | Gravity.TOP;
            // Without a saved position the badge starts at the top-right: x = 1080 - 216 = 864 and
            // y = 216, one badge height down.
            myParams.x = Pref.init(getContext()).getInt("PREF_PHONEMODE_POS_X", point.x - myParams.width);
            myParams.y = Pref.init(getContext()).getInt("PREF_PHONEMODE_POS_Y", myParams.height);

            windowManager.addView(rlView, myParams);

            tvLabel = rlView.findViewById(R.id.tvLabel);
            btnPause = rlView.findViewById(R.id.btnPause);

            // Runs after addView, since refreshView may call stop and remove the window again.
            refreshView();

            rlView.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The window and finger positions at touch-down are the anchors that
                            // each move is offset from.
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
                            // For example, starting at x 864 with the finger moving from rawX 900
                            // to 850 gives x 814.
                            myParams.y = initialY + (int) (event.getRawY() - initialTouchY);

                            Pref.init(getContext()).setString("PREF_PHONEMODE_POS_X", String.valueOf(myParams.x));
                            Pref.init(getContext()).setString("PREF_PHONEMODE_POS_Y", String.valueOf(myParams.y));

                            windowManager.updateViewLayout(rlView, myParams);
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the view's own touch
                    // handling still runs after the drag update.
                    return false;
                }
            });

            addEventListeners(R.id.imgIcon);
            addEventListeners(R.id.btnPause);
            addEventListeners(R.id.tvLabel);

            startTimerHandler();
        } catch (Exception ex) {
            Log.e("onInflateView", ex.toString());
        }
    }

    /**
     * Stops the whole service, and with it this badge, when no phone mode is active or no active
     * record is found; otherwise shows the mode name and hides the pause button while the mode is
     * paused. Also called by Phonemode_Service.refresh.
     */
    public void refreshView() {
        try {
            if (!PhoneModes.isPhoneModeActive(context)) {
                Phonemode_Service.stop(context);
                return;
            }

            PhoneModes.Record r = PhoneModes.getActiveMode(context);
            if (r == null) {
                Phonemode_Service.stop(context);
                return;
            }

            tvLabel.setText((r.MODE_NAME));

            boolean isPaused = PhoneModes.isPhoneModePaused(context, true, true);

            btnPause.setVisibility(isPaused ? View.GONE : View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startTimerHandler() {
        try {
            stopTimerHandler();

            mTimerRunnable = () -> startTimerHandler();
            mTimerHandler = new Handler();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes any pending callback of the current runnable before clearing both fields; the null
     * check lets it run when no handler exists yet.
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

    /**
     * Routes clicks on the given child to onClick; an id absent from the inflated layout gives
     * null, and the resulting exception is caught in onInflateView.
     */
    public void addEventListeners(int id) {
        View v = rlView.findViewById(id);
        v.setOnClickListener(this);
    }

    /**
     * Detaches the badge window; any error is logged rather than thrown, so callers go on to
     * destroy the view.
     */
    public void removeView() {
        try {
            windowManager.removeView(rlView);
        } catch (Exception e) {
            Log.e("removeView", e.toString());
        }
    }


    /**
     * The icon and label open Activity_PhoneModes, while the pause button opens the same screen
     * with PAUSE_AUTO set; NEW_TASK lets the activity start from a context outside any activity.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.imgIcon:
                case R.id.tvLabel:
                    Intent iMain = new Intent(context, Activity_PhoneModes.class);
                    iMain.putExtra("FROM_SERVICE", true);
                    iMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(iMain);
                    break;

                case R.id.btnPause:
                    Intent pauseIntent = new Intent(context, Activity_PhoneModes.class);
                    pauseIntent.putExtra("FROM_SERVICE", true);
                    pauseIntent.putExtra("PAUSE_AUTO", true);
                    pauseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(pauseIntent);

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
