package com.selvono.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A background task with the parts of the android.os.AsyncTask API the app uses: onPreExecute
 * on the calling thread, doInBackground on a pool thread, onPostExecute on the main thread unless
 * the task was cancelled.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final AtomicBoolean mCancelled = new AtomicBoolean();
    private volatile Future<?> mFuture;
    private boolean mStarted;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        synchronized (this) {
            if (mStarted) {
                throw new IllegalStateException("A task can be executed only once");
            }
            mStarted = true;
        }
        onPreExecute();
        mFuture = sExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                try {
                    if (!mCancelled.get()) {
                        result = doInBackground(params);
                    }
                } catch (RuntimeException e) {
                    // Ends the task without a result.
                    LogUtil.exception(e);
                    mCancelled.set(true);
                } finally {
                    finish(result);
                }
            }
        });
        return this;
    }

    /** Posts the end of the task to the main thread. */
    private void finish(final Result result) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCancelled.get()) {
                    onPostExecute(result);
                }
            }
        });
    }

    /**
     * Stops the task: onPostExecute is not called; the thread is interrupted if allowed.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean first = mCancelled.compareAndSet(false, true);
        Future<?> future = mFuture;
        if (future != null) {
            future.cancel(mayInterruptIfRunning);
        }
        return first;
    }
}
