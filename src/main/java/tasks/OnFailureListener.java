package tasks;

public interface OnFailureListener {
    /**
     * OnFailureForwarder never delivers a canceled task here, only the exception of a failed one.
     */
    void onFailure(@n.p0_2 Exception exception);
}
