/*
 * Hands a failed task's exception to an OnFailureForwarder's listener, running on the forwarder's
 * executor.
 */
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
        // Holding the forwarder's lock for both the re-check and the call makes cancel() wait for
        // a running callback, and a listener cleared after scheduling is not called.
        synchronized(OnFailureForwarder.getLock(this.forwarder)) {
            if(OnFailureForwarder.getListener(this.forwarder) != null) {
                OnFailureForwarder.getListener(this.forwarder).onFailure(java.util.Objects.requireNonNull(this.task.getException()));
            }
        }
    }
}
