// Stand-in for GMS tasks' task: an already finished task whose listeners run on the main thread while their activity lives.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult mResult;

    /** A task that succeeded with result (the stand-in's tasks do their work at once and cannot fail). */
    public Task(TResult result) {
        mResult = result;
    }

    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!activity.isDestroyed()) {
                listener.onSuccess(mResult);
            }
        });
        return this;
    }

    /** Never called back: the task has succeeded. */
    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return this;
    }
}
