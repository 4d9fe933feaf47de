/*
 * Turns a successful task's result into a new task; ContinuationRunnable fails the chain if null
 * comes back.
 */
package tasks;

import androidx.annotation.NonNull;

public interface SuccessContinuation<TResult, TContinuationResult> {
    @NonNull ApiResult<TContinuationResult> then(TResult result) throws Exception;
}
