package tasks;

public interface OnCanceledListener {
    /**
     * OnCanceledForwarder calls this only for a canceled task.
     */
    void onCanceled();
}
