package tasks;

/**
 * Signals that a pending operation has been canceled.
 */
public abstract class CancellationToken {

    /**
     * This is the polled form of cancellation, and listeners added below get the pushed form.
     */
    public abstract boolean isCancellationRequested();

    @androidx.annotation.NonNull
    public abstract CancellationToken addOnCanceledListener(@androidx.annotation.NonNull OnTokenCanceledListener listener);
}
