package tasks;

/**
 * Maps a completed {@link ApiResult} to a continuation result.
 */
public interface Continuation<TResult, TContinuationResult> {
    /**
     * @param task the completed task
     * @return the continuation result
     * @throws Exception if the continuation fails
     */
    TContinuationResult then(@androidx.annotation.NonNull ApiResult<TResult> task) throws Exception;
}
