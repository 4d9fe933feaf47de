package tasks;

import androidx.annotation.NonNull;

// Notified by ListenerQueue when a task completes; cancel() detaches the listener.
public interface CompletionListener<TResult> {
    void cancel();

    /**
     * ListenerQueue.drain polls each listener off before calling it, so it is called once per
     * registration.
     */
    void onComplete(@NonNull ApiResult task);
}
