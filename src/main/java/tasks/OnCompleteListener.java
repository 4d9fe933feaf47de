package tasks;

public interface OnCompleteListener<TResult> {
    /**
     * Receives the task itself, so the callback inspects its outcome.
     */
    void onComplete(@n.p0_2 ApiResult<TResult> task);
}
