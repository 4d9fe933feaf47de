package tasks;

public interface OnCompleteListener<TResult> {
    /**
     * Receives the task itself, so the callback inspects its outcome.
     */
    void onComplete(@androidx.annotation.NonNull ApiResult<TResult> task);
}
