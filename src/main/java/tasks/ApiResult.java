package tasks;

import androidx.annotation.NonNull;
import javax.annotation.Nullable;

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

    @Nullable
    public abstract Exception getException();

    /**
     * Listeners without an executor are called on the main thread.
     */
    @NonNull
    public ApiResult<TResult> addOnSuccessListener(@NonNull OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(TaskExecutors.uiExecutor, listener);
    }

    @NonNull
    public abstract ApiResult<TResult> addOnSuccessListener(@NonNull Executor executor, @NonNull OnSuccessListener<? super TResult> listener);

    @NonNull
    public abstract ApiResult<TResult> addOnFailureListener(@NonNull Executor executor, @NonNull OnFailureListener listener);

    @NonNull
    public abstract ApiResult<TResult> addOnCanceledListener(@NonNull Executor executor, @NonNull OnCanceledListener listener);

    @NonNull
    public ApiResult<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(TaskExecutors.uiExecutor, listener);
    }

    @NonNull
    public abstract ApiResult<TResult> addOnCompleteListener(@NonNull Executor executor, @NonNull OnCompleteListener<TResult> listener);

    /**
     * Runs the continuation on the executor with this task's result; the task returned mirrors
     * the one the continuation returns, and takes this task's failure or cancellation as its own.
     */
    @NonNull
    public abstract <TContinuationResult> ApiResult<TContinuationResult> onSuccessTask(@NonNull Executor executor, @NonNull SuccessContinuation<TResult, TContinuationResult> continuation);
}
