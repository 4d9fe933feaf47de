package tasks;

import java.util.concurrent.Executor;

/**
 * Forwards every completion, whatever its outcome, to the listener on the given executor.
 */
public final class OnCompleteForwarder implements CompletionListener {
    public final Object lock;
    public final Executor executor;
    @javax.annotation.Nullable public OnCompleteListener listener;

    public OnCompleteForwarder(@androidx.annotation.NonNull Executor executor, @androidx.annotation.NonNull OnCompleteListener listener) {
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
    public final void onComplete(@androidx.annotation.NonNull ApiResult task) {
        synchronized(this.lock) {
            // Once cancel() has cleared the listener, nothing is scheduled. The check uses the
            // same lock as cancel().
            if(this.listener == null) {
                return;
            }
        }

        this.executor.execute(new CompleteRunnable(this, task));
    }
}
