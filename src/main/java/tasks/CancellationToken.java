package tasks;

import androidx.annotation.NonNull;

/**
 * Signals that a pending operation has been canceled.
 */
public abstract class CancellationToken {

    /**
     * This is the polled form of cancellation, and listeners added below get the pushed form.
     */
    public abstract boolean isCancellationRequested();

    @NonNull
    public abstract CancellationToken addOnCanceledListener(@NonNull OnTokenCanceledListener listener);
}
