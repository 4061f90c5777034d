/*
 * Tracks a task through PENDING, RUNNING and FINISHED. execute calls onPreExecute before anything
 * is queued, so that step may set up state doInBackground reads. The result is then posted to the
 * main looper for onPostExecute.
 */
package app.core.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Work run off the main thread: onPreExecute on the caller's thread, doInBackground on a
 * background thread, onPostExecute on the main thread. Tasks run one after another, in the order
 * they were started, so a task started later sees what an earlier one did.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum Status { PENDING, RUNNING, FINISHED }

    /**
     * One thread serves every task of every subclass, so a slow doInBackground holds up all tasks
     * queued behind it.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * volatile because the caller's thread and the main thread both write it.
     */
    private volatile Status status = Status.PENDING;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
    }

    public void onProgressUpdate(Progress... values) {
    }

    public final Status getStatus() {
        return status;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        status = Status.RUNNING;
        onPreExecute();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            Result result = doInBackground(params);
            mainHandler.post(() -> {
                onPostExecute(result);
                // FINISHED is set only after onPostExecute returns, so a poller never sees it
                // before the result is handled.
                status = Status.FINISHED;
            });
        });
        return this;
    }
}
