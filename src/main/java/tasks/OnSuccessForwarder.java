/*
 * Forwards a successful task's result to an OnSuccessListener by running a SuccessRunnable on the
 * given executor. cancel() clears the listener under the lock; SuccessRunnable checks it again
 * under the same lock before calling, so a listener cleared after scheduling is not invoked.
 */
package tasks;

import androidx.annotation.NonNull;
import javax.annotation.Nullable;

import java.util.concurrent.Executor;

public final class OnSuccessForwarder implements CompletionListener {
    public final Object lock;
    public final Executor executor;
    @Nullable public OnSuccessListener listener;

    public OnSuccessForwarder(@NonNull Executor executor, @NonNull OnSuccessListener listener) {
        super();
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    public static OnSuccessListener getListener(OnSuccessForwarder forwarder) {
        return forwarder.listener;
    }

    public static Object getLock(OnSuccessForwarder forwarder) {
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
        // Unsuccessful tasks, including canceled ones, are ignored.
        if(task.isSuccessful()) {
            synchronized(this.lock) {
                if(this.listener == null) {
                    return;
                }
            }

            this.executor.execute(new SuccessRunnable(this, task));
        }
    }
}
