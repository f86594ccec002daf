/*
 * Replaces the process-wide uncaught exception handler with one that builds a text crash report,
 * starts this package's SEND_LOG activity with it and then exits the process. It also tracks
 * foreground state with timers. startActivityTransitionTimer marks the app as inactive after 2000
 * ms unless stopActivityTransitionTimer cancels it first, and getPausedAfterDelay runs a callback
 * once after 3000 ms.
 */
package main.java.com.selvavia._new_ui;

import android.content.Intent;
import android.os.Looper;
import android.support.multidex.MultiDexApplication;

import java.util.Timer;
import java.util.TimerTask;

public class MyApplication extends MultiDexApplication {

	private static Thread.UncaughtExceptionHandler defaultUEH;

	@Override
	public void onCreate() {
		super.onCreate();

		// The first captured handler is kept, so a repeated onCreate does not overwrite it with
		// this class's own handler.
		defaultUEH = (defaultUEH == null) ? Thread.getDefaultUncaughtExceptionHandler() : defaultUEH;
		Thread.setDefaultUncaughtExceptionHandler(this::handleUncaughtException);
	}

	private void handleUncaughtException(Thread _thread, Throwable _e) {
        try {
            _e.printStackTrace();

            // The intent is limited to this package and uses FLAG_ACTIVITY_NEW_TASK because it is
            // started from the application context rather than an activity.
            Intent intent = new Intent();
            intent.setPackage(this.getPackageName());
            intent.setAction("com.johnnysapp.SEND_LOG");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_TEXT, errorToStr(_thread, _e));
            startActivity(intent);

            System.exit(1); // kill off the crashed app
        } catch (Exception ex) {
            // If starting the log screen throws, only the stack trace is printed and System.exit
            // is not reached.
            _e.printStackTrace();
        }
	}

	private boolean isUIThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * The report has an error header, the thread and every stack frame, then one Cause section
	 * with only the direct cause. That section stays empty when there is no cause. If building the
	 * report throws, only the throwable's toString is returned.
	 */
	private String errorToStr(Thread _thread, Throwable _e) {
		String report = "";
		
		try {
			StackTraceElement[] stackTrace = _e.getStackTrace();
			String errHeader = _e.toString();
			String threadDescription = _thread.toString();
			
			report = "\n--------- Error ---------\n" + errHeader + "\n\n";
			report += "--------- Thread ---------\n" + threadDescription + "\n\n";
			report += "--------- Stack trace ---------\n";

			for (int i=0; i<stackTrace.length; i++){
				report +=  "    " + stackTrace[i].toString() + "\n";
			}
			report += "-------------------------------\n\n";

			// If cause available
			report += "--------- Cause ---------\n";
			Throwable cause = _e.getCause();
			
			if(cause != null) {
				report += cause.toString() + "\n\n";
				stackTrace = cause.getStackTrace();
				for (int i=0; i<stackTrace.length; i++){
					report +=  "    " + stackTrace[i].toString() + "\n";
				}
			}
			
			report += "-------------------------------\n\n";
		}
		catch (Exception ex) {
			_e.printStackTrace();
			return _e.toString();
		}

		return report;
	}

	public boolean wasInBackground = true;
	public boolean appIsActive = true;

	private Timer mActivityTransitionTimer;
	private TimerTask mActivityTransitionTimerTask;

	private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

	/**
	 * Each call creates a fresh Timer whose task runs once on the timer's own thread.
	 */
	public void startActivityTransitionTimer() {
		this.mActivityTransitionTimer = new Timer();
		this.mActivityTransitionTimerTask = new TimerTask() {
			@Override
			public void run() {
				MyApplication.this.wasInBackground = true;
				MyApplication.this.appIsActive = false;
			}
		};

		this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
	}

	public void stopActivityTransitionTimer() {
		// The null checks let stop run safely before any start, and the flags are reset to active
		// either way.
		if (this.mActivityTransitionTimerTask != null) {
			this.mActivityTransitionTimerTask.cancel();
		}

		if (this.mActivityTransitionTimer != null) {
			this.mActivityTransitionTimer.cancel();
		}

		this.wasInBackground = false;
		this.appIsActive = true;
	}

	public void getPausedAfterDelay(Runnable down_action){
		final Timer timer = new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				// The action runs on the timer's background thread, not the UI thread. The finally
				// block cancels the timer so its thread ends even if the action throws.
				try {
					if (down_action != null)
						down_action.run();
				} finally {
					timer.cancel();
				}
			}}, 3000);
	}
}
