package com.selvono.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A background task with the android.os.AsyncTask API: onPreExecute on the calling thread,
 * doInBackground on a pool thread, onProgressUpdate and onPostExecute (or onCancelled) on the
 * main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final AtomicBoolean mCancelled = new AtomicBoolean();
    private final AtomicBoolean mFinished = new AtomicBoolean();
    private volatile Future<?> mFuture;
    private boolean mStarted;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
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
                    // Reported as a cancelled task rather than a result.
                    LogUtil.exception(e);
                    mCancelled.set(true);
                } finally {
                    finish(result);
                }
            }
        });
        return this;
    }

    /** Posts the end of the task to the main thread, once. */
    private void finish(final Result result) {
        if (!mFinished.compareAndSet(false, true)) {
            return;
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCancelled.get()) {
                    onCancelled();
                } else {
                    onPostExecute(result);
                }
            }
        });
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        if (mCancelled.get()) {
            return;
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCancelled.get()) {
                    onProgressUpdate(values);
                }
            }
        });
    }

    /**
     * Stops the task: onCancelled is called instead of onPostExecute; the thread is interrupted if
     * allowed.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean first = mCancelled.compareAndSet(false, true);
        Future<?> future = mFuture;
        if (future != null && future.cancel(mayInterruptIfRunning)) {
            // It may never run now, so onCancelled is posted here.
            finish(null);
        }
        return first;
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }
}
