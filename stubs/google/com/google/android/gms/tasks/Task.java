// Stands in for Play services' Task: an already finished task whose listeners run from a posted main-looper message.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    private final Exception exception;

    /** A task that succeeded with result when exception is null, else one that failed with exception. */
    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() { return exception == null; }
    public Exception getException() { return exception; }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (exception == null) post(() -> listener.onSuccess(result));
        return this;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        post(() -> listener.onComplete(this));
        return this;
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
