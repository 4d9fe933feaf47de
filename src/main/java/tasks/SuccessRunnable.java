/*
 * Passes a successful task's result to an OnSuccessForwarder's listener, running on the
 * forwarder's executor.
 */
package tasks;

public final class SuccessRunnable implements Runnable {
    public final OnSuccessForwarder forwarder;
    public final ApiResult task;

    public SuccessRunnable(OnSuccessForwarder forwarder, ApiResult task) {
        super();
        this.forwarder = forwarder;
        this.task = task;
    }

    @Override
    public final void run() {
        // Holding the forwarder's lock for the re-check and the call makes cancel() wait for a
        // running callback, and skips a listener cleared after scheduling.
        synchronized(OnSuccessForwarder.getLock(this.forwarder)) {
            if(OnSuccessForwarder.getListener(this.forwarder) != null) {
                OnSuccessForwarder.getListener(this.forwarder).onSuccess(this.task.getResult());
            }
        }
    }
}
