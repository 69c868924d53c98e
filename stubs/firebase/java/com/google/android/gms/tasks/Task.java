// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.Task), which can't be had here.
package com.google.android.gms.tasks;

/**
 * A task that has already completed successfully: each listener added is called at once, on the
 * calling thread.
 */
public class Task<TResult> {

    public boolean isSuccessful() {
        return true;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
