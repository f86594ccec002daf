/*
 * Stands in for com.firebase.jobdispatcher.FirebaseJobDispatcher (firebase-jobdispatcher, not
 * served; the real one schedules through Play Services). Plain stand-in: no network, no Play
 * Services. schedule() accepts the job and does nothing with it.
 */
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {
    public static final int SCHEDULE_RESULT_SUCCESS = 0;

    public FirebaseJobDispatcher(Driver d) {
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public int schedule(Job j) {
        return SCHEDULE_RESULT_SUCCESS;
    }
}
