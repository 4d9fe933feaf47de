package tasks;

import java.util.concurrent.Executor;

/**
 * The result of an asynchronous operation: pending until it completes with a result, an
 * exception or a cancellation, and observed through listeners.
 */
public abstract class ApiResult<TResult> {

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract boolean isCanceled();

    /**
     * Throws IllegalStateException while pending, CancellationException once canceled and
     * RuntimeExecutionException (with the failure as its cause) once failed.
     */
    public abstract TResult getResult();

    @javax.annotation.Nullable
    public abstract Exception getException();

    /**
     * Listeners without an executor are called on the main thread.
     */
    @androidx.annotation.NonNull
    public ApiResult<TResult> addOnSuccessListener(@androidx.annotation.NonNull OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(TaskExecutors.uiExecutor, listener);
    }

    @androidx.annotation.NonNull
    public abstract ApiResult<TResult> addOnSuccessListener(@androidx.annotation.NonNull Executor executor, @androidx.annotation.NonNull OnSuccessListener<? super TResult> listener);

    @androidx.annotation.NonNull
    public abstract ApiResult<TResult> addOnFailureListener(@androidx.annotation.NonNull Executor executor, @androidx.annotation.NonNull OnFailureListener listener);

    @androidx.annotation.NonNull
    public abstract ApiResult<TResult> addOnCanceledListener(@androidx.annotation.NonNull Executor executor, @androidx.annotation.NonNull OnCanceledListener listener);

    @androidx.annotation.NonNull
    public ApiResult<TResult> addOnCompleteListener(@androidx.annotation.NonNull OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(TaskExecutors.uiExecutor, listener);
    }

    @androidx.annotation.NonNull
    public abstract ApiResult<TResult> addOnCompleteListener(@androidx.annotation.NonNull Executor executor, @androidx.annotation.NonNull OnCompleteListener<TResult> listener);

    /**
     * Runs the continuation on the executor with this task's result; the task returned mirrors
     * the one the continuation returns, and takes this task's failure or cancellation as its own.
     */
    @androidx.annotation.NonNull
    public abstract <TContinuationResult> ApiResult<TContinuationResult> onSuccessTask(@androidx.annotation.NonNull Executor executor, @androidx.annotation.NonNull SuccessContinuation<TResult, TContinuationResult> continuation);
}
