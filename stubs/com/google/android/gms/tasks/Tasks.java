// Stand-in for Play services' Tasks (the real library is unavailable here).
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {}

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.finish(result, null);
        return task;
    }

    public static <T> Task<T> forException(Exception e) {
        Task<T> task = new Task<>();
        task.finish(null, e);
        return task;
    }

    // Blocks until the task completes; do not call on the thread that would complete it.
    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        synchronized (task) {
            while (!task.isComplete()) task.wait();
        }
        if (!task.isSuccessful()) throw new ExecutionException(task.getException());
        return task.getResult();
    }
}
