/*
 * Callback given a task once it has finished, whatever the outcome.
 */
package tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull ApiResult<TResult> task);
}
