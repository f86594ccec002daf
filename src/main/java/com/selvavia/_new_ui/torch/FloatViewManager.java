/*
 * Shows the torch controls as a floating overlay window and keeps them in step with
 * TorchLight_NotificationService. The constructor inflates the layout, registers mServiceInterface
 * with the service and starts a 100 ms update loop; showFloatView and dismissFloatView add and
 * remove the view through the WindowManager. The loop shows the chosen duration, the elapsed time
 * and the remaining time on the seekbar, and stops the service once the elapsed time reaches the
 * duration. Dragging the seekbar sets a new duration of up to five minutes, and dragging the
 * window moves it.
 */
package main.java.com.selvavia._new_ui.torch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;

public class FloatViewManager implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Longest torch duration in milliseconds; the seekbar position is read as a percentage of this
     * value.
     */
    private static final long MAX_DURATION = 5 * 60 * 1000; //  5minutes
    @SuppressLint("StaticFieldLeak")
    private static boolean mIsFloatViewShowing;
    private TorchLight_NotificationService mService;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mFloatViewLayoutParams;

    private View mFloatView;

    private CheckBox btnOnOff;
    private ImageButton btnShutdown;
    private SeekBar torchProgressBar;
    private TextView currentDurationLabel, totalDurationLabel;
    private Handler mHandler;
    /**
     * Raw screen coordinates of the touch-down point and of the latest move event, used to detect
     * a drag and to size each step.
     */
    private int mFloatViewFirstX;
    private int mFloatViewFirstY;
    private int mFloatViewLastX;
    private int mFloatViewLastY;
    /**
     * Returned from onTouch; it becomes true once the gesture turns into a single-finger drag.
     */
    private boolean mFloatViewTouchConsumedByMove = false;

    public FloatViewManager(TorchLight_NotificationService service) {
        mHandler= new Handler();
        this.mService = service;
        // Registering the interface lets the service reach this overlay's refresh and stop logic.
        this.mService.setServiceInterface(mServiceInterface);

        mFloatView = LayoutInflater.from(service).inflate(R.layout.activity_torchlight, null);

        btnOnOff = mFloatView.findViewById(R.id.btnOnOff);
        btnShutdown = mFloatView.findViewById(R.id.btnShutdown);
        totalDurationLabel = mFloatView.findViewById(R.id.totalDurationLabel);
        currentDurationLabel = mFloatView.findViewById(R.id.currentDurationLabel);
        torchProgressBar = mFloatView.findViewById(R.id.torchProgressBar);

        btnOnOff.setOnClickListener(this);
        btnShutdown.setOnClickListener(this);
        torchProgressBar.setOnSeekBarChangeListener(this);
        // Syncs the checkbox with the service and starts the update loop before the view is ever
        // shown.
        mServiceInterface.refresh();

        // 設置布局參數
        mFloatViewLayoutParams = new WindowManager.LayoutParams();
        mFloatViewLayoutParams.format = PixelFormat.TRANSLUCENT;
        // 下面flag設置FloatView不能被聚焦(FLAG_NOT_FOCUSABLE)
        mFloatViewLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // overlay window type depends on the API level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Apps targeting Android 8.0 or later must use TYPE_APPLICATION_OVERLAY for overlays;
            // older releases use TYPE_PHONE.
            mFloatViewLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mFloatViewLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        DisplayMetrics displayMetrics = service.getResources().getDisplayMetrics();
        mFloatViewLayoutParams.gravity = Gravity.CENTER;
        // The window takes 90% of the screen width, for example 972 px on a 1080 px display.
        // Because it is centred, layout x and y are offsets from the centre.
        mFloatViewLayoutParams.width = (int)(displayMetrics.widthPixels * 0.9);
        mFloatViewLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        mFloatView.setOnTouchListener(mFloatViewOnTouchListener);
    }

    public void dismissFloatView() {
        // The flag is cleared even when no WindowManager was obtained, so a later showFloatView
        // can try again.
        if (mIsFloatViewShowing) {
            mIsFloatViewShowing = false;
            if (mWindowManager != null) {
                mWindowManager.removeViewImmediate(mFloatView);
            }
        }
    }

    public void showFloatView() {
        try {
            if (!mIsFloatViewShowing) {
                // Only a BadTokenException makes showFloatViewEx return false. The delayed
                // attempt's result is ignored, so at most one retry follows.
                if (!showFloatViewEx()) {
                    // 單獨開啟FloatView失敗，500毫秒後重試
                    showFloatViewDelayed();
                }
            }
        }catch (Exception e){e.printStackTrace();}
    }

    private void showFloatViewDelayed() {
        try{
            new Handler().postDelayed(this::showFloatViewEx, 500);
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Other exceptions are logged but still return true, so no retry is scheduled for them. The
     * showing flag is set only after addView succeeds.
     */
    private boolean showFloatViewEx() {
        boolean handled = true;
        try {
            mWindowManager = (WindowManager)mService.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

            if (mWindowManager != null) {
                mWindowManager.addView(mFloatView, mFloatViewLayoutParams);
                mIsFloatViewShowing = true;
            }
        } catch (WindowManager.BadTokenException ex) {
            ex.printStackTrace();
            mIsFloatViewShowing = false;
            handled = false;
        } catch (Exception e) {
            e.printStackTrace();
            mIsFloatViewShowing = false;
        }

        return handled;
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btnOnOff:{
                    // The checkbox has already toggled when onClick runs, so its checked state is
                    // the state the light should take.
                    mService.toggleLight(btnOnOff.isChecked());
                    break;
                }
                case R.id.btnShutdown:{
                    // Shutdown uses the same stop path the update loop takes when the time runs
                    // out.
                    mServiceInterface.stop();
                    break;
                }
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Update timer on seekbar
     * */
    public void updateProgressBar() {
        // Removing pending callbacks first keeps a single update loop running however often this
        // is called; the next tick follows 100 ms later.
        try {
            mHandler.removeCallbacks(mUpdateTimeTask);
        }catch (Exception e){e.printStackTrace();}
        try {
            mHandler.postDelayed(mUpdateTimeTask, 100);
        }
        catch (Exception e){e.printStackTrace();}
    }

    private final View.OnTouchListener mFloatViewOnTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            WindowManager.LayoutParams layoutParams = mFloatViewLayoutParams;
            // distance moved up to the previous event
            int dx = mFloatViewLastX - mFloatViewFirstX;
            int dy = mFloatViewLastY - mFloatViewFirstY;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mFloatViewLastX = (int)event.getRawX();
                    mFloatViewLastY = (int)event.getRawY();

                    mFloatViewFirstX = mFloatViewLastX;
                    mFloatViewFirstY = mFloatViewLastY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int tmpDeltaX = (int)event.getRawX() - mFloatViewLastX;
                    int tmpDeltaY = (int)event.getRawY() - mFloatViewLastY;

                    mFloatViewLastX = (int)event.getRawX();
                    mFloatViewLastY = (int)event.getRawY();

                    // A drag starts only once the finger, measured up to the previous event, has
                    // moved 5 px or more on either axis; earlier steps do not move the window.
                    // Example: after a down at (100,100), moves to (103,101) and (108,102) leave
                    // the window in place, and the next move to (112,104) shifts it by (4,2).
                    if (Math.abs(dx) < 5 && Math.abs(dy) < 5) {
                        mFloatViewTouchConsumedByMove = false;
                    } else {
                        // Moves with more than one finger update the last position but never move
                        // the window.
                        if(event.getPointerCount() == 1){
                            layoutParams.x += tmpDeltaX;
                            layoutParams.y += tmpDeltaY;
                            mFloatViewTouchConsumedByMove = true;

                            if (mWindowManager != null) {
                                mWindowManager.updateViewLayout(mFloatView, layoutParams);
                            }
                        }
                        else{
                            mFloatViewTouchConsumedByMove = false;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    break;
            }

            // The flag is not reset on ACTION_DOWN or ACTION_UP, so those events return the value
            // left by the last move.
            return mFloatViewTouchConsumedByMove;
        }
    };

    private final TorchLight_NotificationService.ServiceInterface mServiceInterface = new TorchLight_NotificationService.ServiceInterface() {
        @Override
        public void toggleLight(boolean lightsOn) {
            try {
                refresh();
            }catch (Exception e){e.printStackTrace();}
        }

        @Override
        public void stop() {
            // The update loop is cancelled first so it cannot post again. The overlay is then
            // removed and the light turned off before the service is stopped.
            try {
                mHandler.removeCallbacks(mUpdateTimeTask);
                dismissFloatView();
                mService.toggleLight(false);
                mService.stopSelf();
                Intent intent = new Intent(mService, TorchLight_NotificationService.class);
                mService.stopService(intent);
            }catch (Exception e){e.printStackTrace();}
        }

        @Override
        public void refresh(){
            try {
                btnOnOff.setChecked(mService.isLightsOn());
                updateProgressBar();
            }catch (Exception e){e.printStackTrace();}
        }
    };

    /**
     * Periodic task that updates the duration labels and the seekbar
     * */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            try
            {
                long totalDuration = mService.getDuration();
                long currentDuration = mService.getCurrentDuration();

                // Durations arrive in milliseconds and are passed to timeStr as whole seconds. The
                // total is shown even while the light is off.
                totalDurationLabel.setText(DateUtils.timeStr(totalDuration / 1000, false, true, false));

                if(mService.isLightsOn()){
                    currentDurationLabel.setText(DateUtils.timeStr(currentDuration/1000, false, true, false));
                    // Progress is the remaining time as a percentage of MAX_DURATION; a 180000 ms
                    // duration with 60000 ms elapsed gives 120000 / 300000 * 100 = 40.
                    int progress = (int)((float)(totalDuration - currentDuration) / MAX_DURATION * 100);
                    torchProgressBar.setProgress(progress);

                    // Once the elapsed time reaches the duration, the service is stopped and the
                    // loop returns without rescheduling itself.
                    if(currentDuration >= mService.getDuration()){
                        mServiceInterface.stop();
                        return;
                    }
                }
            }
            catch (Exception e){e.printStackTrace();}

            // Run again after 100 milliseconds
            mHandler.postDelayed(this, 100);
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the label, and the service duration changes when tracking stops.
        // Example: progress 50 gives 0.5 × 300000 = 150000 ms, passed as 150 seconds.
        if(fromUser){
            double progressPercent = (double)torchProgressBar.getProgress();
            int totalDuration = (int) (((progressPercent) / 100) * MAX_DURATION);
            totalDurationLabel.setText(DateUtils.timeStr(totalDuration / 1000, false, true, false));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stopping the loop while the thumb is dragged keeps it from overwriting the seekbar and
        // the total label.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mHandler.removeCallbacks(mUpdateTimeTask);

        double progressPercent = (double)torchProgressBar.getProgress();
        int totalDuration = (int) (((progressPercent) / 100) * MAX_DURATION);
        // The final position becomes the new duration, so 20 gives 60000 ms. updateProgressBar
        // then restarts the loop stopped in onStartTrackingTouch.
        mService.setDuration(totalDuration);

        updateProgressBar();
    }
}
