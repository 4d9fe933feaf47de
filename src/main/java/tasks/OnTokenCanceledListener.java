package tasks;

public interface OnTokenCanceledListener {
    /**
     * Called once, when the CancellationToken it was added to is canceled.
     */
    void onCanceled();
}
