/*
 * Stands in for com.google.android.gms.tasks.OnSuccessListener (play-services-tasks, which needs
 * play-services-basement): see Task.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
