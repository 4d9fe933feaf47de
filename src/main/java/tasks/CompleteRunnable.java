/*
 * Runs a task's completion on an OnCompleteForwarder's listener, as a Runnable for an executor.
 */
package tasks;

public final class CompleteRunnable implements Runnable {
    public final OnCompleteForwarder forwarder;
    public final ApiResult task;

    public CompleteRunnable(OnCompleteForwarder forwarder, ApiResult task) {
        super();
        this.forwarder = forwarder;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized(OnCompleteForwarder.getLock(this.forwarder)) {
            // Checked and called under the forwarder's lock; no listener means nothing is
            // delivered.
            if(OnCompleteForwarder.getListener(this.forwarder) != null) {
                OnCompleteForwarder.getListener(this.forwarder).onComplete(this.task);
            }
        }
    }
}
