package tasks;

import androidx.annotation.NonNull;

/**
 * The token a CancellationTokenSource owns, backed by a task that completes on cancel.
 */
public final class CancellationTokenImpl extends CancellationToken {
    public final TaskImpl<Void> task = new TaskImpl<>();

    public final void cancel() {
        this.task.trySetResult(null);
    }

    @Override
    public final boolean isCancellationRequested() {
        return this.task.isComplete();
    }

    /**
     * Fires once when the token is canceled, or at once if it already is.
     */
    @Override
    public final CancellationToken addOnCanceledListener(@NonNull OnTokenCanceledListener listener) {
        this.task.addOnSuccessListener(TaskExecutors.directExecutor, result -> listener.onCanceled());
        return this;
    }
}
