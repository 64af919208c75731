/* Stand-in for the old Play Core library (an app-store service that cannot be had here): no store is present, so every task fails. */
package com.google.android.play.core.tasks;

public class Task<T> {
    public boolean isSuccessful() {
        return false;
    }

    public T getResult() {
        throw new IllegalStateException("No store is present");
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
