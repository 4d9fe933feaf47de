package tasks;

public final class FailureRunnable implements Runnable {
    public final OnFailureForwarder forwarder;
    public final ApiResult task;

    public FailureRunnable(OnFailureForwarder forwarder, ApiResult task) {
        super();
        this.forwarder = forwarder;
        this.task = task;
    }

    @Override
    public final void run() {
        Object lock = OnFailureForwarder.getLock(this.forwarder);
        // Rechecks under the forwarder's lock, so a cancel() made after scheduling still
        // suppresses the callback.
        synchronized(lock) {
            if(OnFailureForwarder.getListener(this.forwarder) != null) {
                OnFailureForwarder.getListener(this.forwarder).onFailure(java.util.Objects.requireNonNull(this.task.getException()));
            }
        }
    }
}
