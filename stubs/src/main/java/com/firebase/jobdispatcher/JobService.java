/*
 * Stands in for com.firebase.jobdispatcher.JobService (firebase-jobdispatcher, not served). Plain
 * stand-in: no network, no Play Services. An abstract Service; with no driver here nothing starts
 * its jobs.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /** No driver is waiting for the job's end, so there is nothing to report to. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }
}
