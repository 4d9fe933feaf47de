package tasks;

import androidx.annotation.NonNull;

/**
 * Maps a completed {@link ApiResult} to a continuation result.
 */
public interface Continuation<TResult, TContinuationResult> {
    /**
     * @param task the completed task
     * @return the continuation result
     * @throws Exception if the continuation fails
     */
    TContinuationResult then(@NonNull ApiResult<TResult> task) throws Exception;
}
