/*
 * Runs jobs scheduled by Alarm_Service.callJobService on their own thread. onStartJob hands a
 * CustomLongRunTask to TaskExecutor, which starts a new thread that calls doLongRunProcess. That
 * method rebuilds the Intent from the "INTENT" extra, enqueues it into Alarm_Service, re-arms the
 * alarm and then calls jobFinished. The static lastJobDoneOn, which Alarm_Service.executeAll also
 * writes, limits real work to one run per 30 seconds.
 */
package main.java.com.selvavia._new_ui.alarm_manager;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.Executor;

import main.java.com.selvavia._new_ui.receiver_service.Receiver_BootComplete;
import main.java.com.selvavia._new_ui.static_fx.LogHelper;

public class MyJobService extends JobService {
    public static long lastJobDoneOn;
    /**
     * A Handler built with no looper binds to the thread that builds it, so logIt posts its log
     * writes there instead of running them on the worker thread.
     */
    final Handler mHandler = new Handler();
    TaskExecutor mTaskExecutor;

    public MyJobService() {
        mTaskExecutor = new TaskExecutor();
    }

    @Override
    public boolean onStartJob(JobParameters params)
    {
        logIt("onStartJob");
        final Runnable task = new CustomLongRunTask(this, params);
        mTaskExecutor.execute(task);
        // Returning true keeps the job open until doLongRunProcess calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        logIt("onStopJob");
        // Returning false asks the scheduler not to reschedule a stopped job.
        return false;
    }

    private void doLongRunProcess(JobParameters mParams) {
        try {
            // For example, if the last run finished at t and this job starts at t+20000 ms, diff
            // 20000 is below 30000, so the job ends at once.
            if(lastJobDoneOn > 0) {
                long thirtySecInMs = 30000;
                long diff = System.currentTimeMillis() - lastJobDoneOn;
                if(diff < thirtySecInMs) {
                   jobFinished(mParams, false);
                   return;
                }
            }
            // The stamp is written before enqueuing, so a job that arrives right after this one is
            // throttled even before executeAll stamps it again.
            lastJobDoneOn = System.currentTimeMillis();
            Intent intent = null;
            if (mParams.getExtras().containsKey("INTENT"))
                intent = Intent.parseUri(mParams.getExtras().getString("INTENT"), Intent.URI_INTENT_SCHEME);
            else
                intent = new Intent();

            //-------
            if (Receiver_BootComplete.isMyServiceRunning(this, Alarm_Service.class))
                stopService(new Intent(this, Alarm_Service.class));
            //-------
            if (Receiver_BootComplete.isMyServiceRunning(this, Alarm_Service.class))
                stopService(new Intent(this, Alarm_Service.class));
            //-----
            Alarm_Service.enqueueWork(this, intent);
            logIt("Starting Alarm_Service");
            //-----
            Bundle extras = intent != null ? intent.getExtras() : null;
            Alarm_Receiver.setAlarmClock(this, "JobService", extras);
        }catch (Exception e) {e.printStackTrace();}
        // This is reached after an exception too, so the job is always closed, and false means no
        // retry is asked for.
        jobFinished(mParams, false);
    }

    void logIt(final CharSequence message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LogHelper.log(message.toString(), "MyJobService.log");
                }catch (Exception e) {e.printStackTrace();}
            }
        });
    }

    public class CustomLongRunTask implements Runnable
    {
        private JobParameters mParams;
        private Context context;

        public CustomLongRunTask(Context context, JobParameters mParams) {
            this.context = context;
            this.mParams = mParams;
        }

        @Override
        public void run() {
            doLongRunProcess(mParams);
        }
    }

    public class TaskExecutor implements Executor {
        @Override
        public void execute(Runnable r) {
            // Each task gets a new thread; threads are not reused.
            new Thread(r).start();
        }
    }
}
