package tasks;

public interface OnSuccessListener<TResult> {
    /**
     * OnSuccessForwarder calls this only for a successful task, with its result.
     */
    void onSuccess(TResult result);
}
