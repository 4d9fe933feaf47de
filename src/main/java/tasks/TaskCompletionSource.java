/*
 * Wraps one TaskImpl, created with the source and never replaced: the set methods write into it
 * and getTask returns it. The token constructor registers a CancelListener, so cancelling the
 * token cancels that same task.
 */
package tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Lets its owner complete the {@link ApiResult} it hands out with a result, an exception or a cancellation.
 */
public class TaskCompletionSource<TResult> {
    public final TaskImpl<TResult> task;

    public TaskCompletionSource() {
        this.task = new TaskImpl<>();
    }

    public TaskCompletionSource(@NonNull CancellationToken token) {
        // this() runs first so the task exists before the listener can reach it.
        this();
        token.addOnCanceledListener(new CancelListener(this));
    }

    /**
     * Static accessor through which CancelListener reaches the task.
     */
    public static TaskImpl getTaskImpl(TaskCompletionSource taskSource) {
        return taskSource.task;
    }

    @NonNull
    public ApiResult<TResult> getTask() {
        return this.task;
    }

    public void setException(@NonNull Exception exception) {
        this.task.setException(exception);
    }

    public void setResult(@Nullable TResult result) {
        this.task.setResult(result);
    }

    public boolean trySetException(@NonNull Exception exception) {
        return this.task.trySetException(exception);
    }

    public boolean trySetResult(@Nullable TResult result) {
        return this.task.trySetResult(result);
    }
}
