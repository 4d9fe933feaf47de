/*
 * Forwards a task's completion to an OnCanceledListener only when the task was canceled,
 * dispatching a CanceledRunnable on the given executor. cancel() clears the listener under the
 * lock, after which no new dispatch is scheduled. A cancel() that lands between the check and the
 * runnable's execution is not seen by onComplete.
 */
package tasks;

import androidx.annotation.NonNull;
import javax.annotation.Nullable;

import java.util.concurrent.Executor;

public final class OnCanceledForwarder implements CompletionListener {
    public final Object lock;
    public final Executor executor;
    @Nullable public OnCanceledListener listener;

    public OnCanceledForwarder(@NonNull Executor executor, @NonNull OnCanceledListener listener) {
        super();
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    public static OnCanceledListener getListener(OnCanceledForwarder forwarder) {
        return forwarder.listener;
    }

    public static Object getLock(OnCanceledForwarder forwarder) {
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
        // Completions of tasks that were not canceled are ignored.
        if(task.isCanceled()) {
            synchronized(this.lock) {
                // Skips scheduling once the listener has been cleared; the check and the clear use
                // the same lock.
                if(this.listener == null) {
                    return;
                }
            }

            this.executor.execute(new CanceledRunnable(this));
        }
    }
}
