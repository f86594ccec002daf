/*
 * Stands in for com.firebase.jobdispatcher.Job (firebase-jobdispatcher, not served): holds the
 * service and tag of a job. Plain stand-in: no network, no Play Services.
 */
package com.firebase.jobdispatcher;

public class Job {
    private final Class<? extends JobService> mService;
    private final String mTag;

    private Job(Class<? extends JobService> service, String tag) {
        mService = service;
        mTag = tag;
    }

    public static class Builder {
        private Class<? extends JobService> mService;
        private String mTag;

        public Builder setService(Class<? extends JobService> s) {
            mService = s;
            return this;
        }

        public Builder setTag(String t) {
            mTag = t;
            return this;
        }

        public Job build() {
            return new Job(mService, mTag);
        }
    }
}
