/*
 * Stands in for com.firebase.jobdispatcher.JobParameters (firebase-jobdispatcher, not served).
 * Plain stand-in: no network, no Play Services.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
    String getTag();

    Bundle getExtras();
}
