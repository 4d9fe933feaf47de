/*
 * Forwards a task's exception to an OnFailureListener when the task neither succeeded nor was
 * canceled, by running a FailureRunnable on the given executor. cancel() clears the listener under
 * the lock; FailureRunnable checks it again before calling, so a listener cleared after scheduling
 * is not invoked.
 */
package tasks;

import androidx.annotation.NonNull;
import javax.annotation.Nullable;

import java.util.concurrent.Executor;

public final class OnFailureForwarder implements CompletionListener {
    public final Object lock;
    public final Executor executor;
    @Nullable public OnFailureListener listener;

    public OnFailureForwarder(@NonNull Executor executor, @NonNull OnFailureListener listener) {
        super();
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    public static OnFailureListener getListener(OnFailureForwarder forwarder) {
        return forwarder.listener;
    }

    public static Object getLock(OnFailureForwarder forwarder) {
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
        if(!task.isSuccessful()) {
            // Canceled tasks are skipped here even though they are not successful, so only real
            // failures reach the failure listener.
            if(task.isCanceled()) {
                return;
            }

            // Avoids scheduling a runnable once the listener has been cleared.
            synchronized(this.lock) {
                if(this.listener == null) {
                    return;
                }
            }

            this.executor.execute(new FailureRunnable(this, task));
        }
    }
}
