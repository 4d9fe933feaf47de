/*
 * Cancels the task of a TaskCompletionSource when the token it is registered with reports
 * cancellation.
 */
package tasks;

public final class CancelListener implements OnTokenCanceledListener {
    public final TaskCompletionSource source;

    public CancelListener(TaskCompletionSource source) {
        super();
        this.source = source;
    }

    @Override
    public final void onCanceled() {
        TaskCompletionSource.getTaskImpl(this.source).setCanceled();
    }
}
