/*
 * Part of the stand-in for com.google.android.gms.tasks (play-services-tasks): the one Task
 * implementation, completed once with a result or an exception.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

final class TaskImpl<T> extends Task<T> {
    private final Object mLock = new Object();
    private final List<Runnable> mPending = new ArrayList<>();
    private boolean mComplete;
    private T mResult;
    private Exception mException;

    void setResult(T result) {
        complete(result, null);
    }

    void setException(Exception e) {
        complete(null, e);
    }

    private void complete(T result, Exception e) {
        List<Runnable> run;
        synchronized (mLock) {
            if (mComplete) throw new IllegalStateException("Task is already complete");
            mComplete = true;
            mResult = result;
            mException = e;
            run = new ArrayList<>(mPending);
            mPending.clear();
        }
        for (Runnable r : run) post(r);
    }

    @Override
    public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> l) {
        return addListener(new Runnable() {
            @Override
            public void run() {
                if (mException == null) l.onSuccess(mResult);
            }
        });
    }

    @Override
    public Task<T> addOnFailureListener(final OnFailureListener l) {
        return addListener(new Runnable() {
            @Override
            public void run() {
                if (mException != null) l.onFailure(mException);
            }
        });
    }

    private Task<T> addListener(Runnable r) {
        synchronized (mLock) {
            if (!mComplete) {
                mPending.add(r);
                return this;
            }
        }
        post(r);
        return this;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
