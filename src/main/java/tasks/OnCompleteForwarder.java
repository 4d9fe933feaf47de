/*
 * Forwards every completion to an OnCompleteListener, whatever the outcome, by running a
 * CompleteRunnable on the given executor. cancel() clears the listener under the lock, and
 * onComplete schedules nothing once it is null. A cancel() after that check is not seen here.
 */
package tasks;

import androidx.annotation.NonNull;
import javax.annotation.Nullable;

import java.util.concurrent.Executor;

public final class OnCompleteForwarder implements CompletionListener {
    public final Object lock;
    public final Executor executor;
    @Nullable public OnCompleteListener listener;

    public OnCompleteForwarder(@NonNull Executor executor, @NonNull OnCompleteListener listener) {
        super();
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    public static OnCompleteListener getListener(OnCompleteForwarder forwarder) {
        return forwarder.listener;
    }

    public static Object getLock(OnCompleteForwarder forwarder) {
        return forwarder.lock;
    }

    @Override
    public final void cancel() {
        synchronized(this.lock) {
            this.listener = null;
        }
    }

    @Override
    public final void onComplete(@NonNull ApiResult task) {
        // Read under the lock so a concurrent cancel() is either fully visible or not at all.
        synchronized(this.lock) {
            if(this.listener == null) {
                return;
            }
        }

        this.executor.execute(new CompleteRunnable(this, task));
    }
}
