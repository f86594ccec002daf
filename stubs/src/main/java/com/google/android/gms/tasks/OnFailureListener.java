/*
 * Stands in for com.google.android.gms.tasks.OnFailureListener (play-services-tasks, which needs
 * play-services-basement): see Task.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
