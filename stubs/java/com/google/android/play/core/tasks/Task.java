// Stand-in for Play Core (com.google.android.play.core.tasks.Task), which is not served. A task is
// completed once with a result or an exception; complete listeners run on the main looper.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<ResultT> {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<ResultT>> mListeners = new ArrayList<>();
    private boolean mComplete;
    private ResultT mResult;
    private Exception mException;

    /** Used by the Play Core stand-ins to make tasks. */
    public Task() {
    }

    public synchronized boolean isComplete() {
        return mComplete;
    }

    public synchronized boolean isSuccessful() {
        return mComplete && mException == null;
    }

    public synchronized ResultT getResult() {
        if (!mComplete) throw new IllegalStateException("Task is not yet complete");
        if (mException != null) throw new RuntimeException(mException);
        return mResult;
    }

    public synchronized Exception getException() {
        return mException;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        synchronized (this) {
            if (!mComplete) {
                mListeners.add(listener);
                return this;
            }
        }
        mMainHandler.post(() -> listener.onComplete(this));
        return this;
    }

    /** Completes the task with a result. */
    public void setResult(ResultT result) {
        complete(result, null);
    }

    /** Completes the task with a failure. */
    public void setException(Exception exception) {
        complete(null, exception);
    }

    private void complete(ResultT result, Exception exception) {
        List<OnCompleteListener<ResultT>> listeners;
        synchronized (this) {
            if (mComplete) throw new IllegalStateException("Task is already complete");
            mComplete = true;
            mResult = result;
            mException = exception;
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
        }
        for (OnCompleteListener<ResultT> listener : listeners) {
            mMainHandler.post(() -> listener.onComplete(this));
        }
    }
}
