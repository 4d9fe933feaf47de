/*
 * Callback receiving the exception of a task that ended in failure rather than cancellation.
 */
package tasks;

import androidx.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception exception);
}
