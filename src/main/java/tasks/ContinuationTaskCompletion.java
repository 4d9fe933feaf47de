/*
 * Bridges a finished task to a follow-on task built by a SuccessContinuation. As a
 * CompletionListener it receives the finished task and schedules a ContinuationRunnable on its
 * executor. As success, failure and cancel listener on the task the continuation returns, it
 * copies that outcome into taskImpl.
 */
package tasks;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

public final class ContinuationTaskCompletion<TResult, TContinuationResult> implements OnSuccessListener<TContinuationResult>, OnFailureListener, OnCanceledListener, CompletionListener {
    public final Executor executor;
    public final SuccessContinuation continuation;
    public final TaskImpl taskImpl;

    public ContinuationTaskCompletion(@NonNull Executor executor, @NonNull SuccessContinuation continuation, @NonNull TaskImpl taskImpl) {
        super();
        this.executor = executor;
        this.continuation = continuation;
        this.taskImpl = taskImpl;
    }

    /**
     * Static accessor through which ContinuationRunnable reads the continuation.
     */
    public static SuccessContinuation getContinuation(ContinuationTaskCompletion completion) {
        return completion.continuation;
    }

    @Override
    public final void cancel() {
        // Detaching this listener through CompletionListener.cancel is not supported and always
        // throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onCanceled() {
        this.taskImpl.setCanceled();
    }

    @Override
    public final void onFailure(@NonNull Exception exception) {
        this.taskImpl.setException(exception);
    }

    @Override
    public final void onComplete(@NonNull ApiResult task) {
        // The continuation runs on the executor given at construction, not necessarily on the
        // thread that completed the task.
        this.executor.execute(new ContinuationRunnable(this, task));
    }

    @Override
    public final void onSuccess(TContinuationResult result) {
        this.taskImpl.setResult(result);
    }
}
