/*
 * Stands in for com.google.android.gms.tasks.Tasks (play-services-tasks, which needs
 * play-services-basement): makes Tasks that run a Callable on an Executor, or that are already
 * complete.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class Tasks {
    private Tasks() {
    }

    /** Runs the callable on the executor; the Task completes with its result or its exception. */
    public static <T> Task<T> call(Executor e, final Callable<T> c) {
        if (e == null || c == null) throw new NullPointerException("Executor and Callable must not be null");
        final TaskImpl<T> task = new TaskImpl<>();
        e.execute(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    result = c.call();
                } catch (Exception ex) {
                    task.setException(ex);
                    return;
                } catch (Throwable t) {
                    task.setException(new RuntimeException(t));
                    return;
                }
                task.setResult(result);
            }
        });
        return task;
    }

    public static <T> Task<T> forResult(T r) {
        TaskImpl<T> task = new TaskImpl<>();
        task.setResult(r);
        return task;
    }

    public static <T> Task<T> forException(Exception e) {
        TaskImpl<T> task = new TaskImpl<>();
        task.setException(e);
        return task;
    }
}
