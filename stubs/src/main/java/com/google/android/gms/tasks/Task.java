/*
 * Stands in for com.google.android.gms.tasks.Task (play-services-tasks, which needs
 * play-services-basement): the result of an asynchronous piece of work. Listeners run on the main
 * thread once the task completes; one added to a completed task is posted to the main thread at
 * once.
 */
package com.google.android.gms.tasks;

public abstract class Task<T> {
    public abstract Task<T> addOnSuccessListener(OnSuccessListener<? super T> l);

    public abstract Task<T> addOnFailureListener(OnFailureListener l);
}
