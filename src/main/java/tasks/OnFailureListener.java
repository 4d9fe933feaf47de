package tasks;

public interface OnFailureListener {
    /**
     * OnFailureForwarder never delivers a canceled task here, only the exception of a failed one.
     */
    void onFailure(@androidx.annotation.NonNull Exception exception);
}
