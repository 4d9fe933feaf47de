package tasks;

public interface SuccessContinuation<TResult, TContinuationResult> {
    /**
     * Must not return null, because a null task fails the derived task.
     */
    @androidx.annotation.NonNull ApiResult<TContinuationResult> then(TResult result) throws Exception;
}
