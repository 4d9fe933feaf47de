/*
 * When run, takes the forwarder's lock, reads its listener and calls onCanceled only if that
 * listener is non-null at that moment.
 */
package tasks;

public final class CanceledRunnable implements Runnable {
    public final OnCanceledForwarder forwarder;

    public CanceledRunnable(OnCanceledForwarder forwarder) {
        super();
        this.forwarder = forwarder;
    }

    @Override
    public final void run() {
        synchronized(OnCanceledForwarder.getLock(this.forwarder)) {
            if(OnCanceledForwarder.getListener(this.forwarder) != null) {
                OnCanceledForwarder.getListener(this.forwarder).onCanceled();
            }
        }
    }
}
