package tasks;

/**
 * Lets its owner complete the {@link ApiResult} it hands out with a result, an exception or a cancellation.
 */
public class TaskCompletionSource<TResult> {
    public final TaskImpl task;

    public TaskCompletionSource() {
        this.task = new TaskImpl();
    }

    /**
     * When the token is canceled, CancelListener cancels this source's task.
     */
    public TaskCompletionSource(@androidx.annotation.NonNull CancellationToken token) {
        this();
        token.addOnCanceledListener(new CancelListener(this));
    }

    /**
     * Static accessor that CancelListener uses to reach the task.
     */
    public static TaskImpl getTaskImpl(TaskCompletionSource taskSource) {
        return taskSource.task;
    }

    @androidx.annotation.NonNull
    public ApiResult<TResult> getTask() {
        return this.task;
    }

    public void setException(@androidx.annotation.NonNull Exception exception) {
        this.task.setException(exception);
    }

    public void setResult(@androidx.annotation.Nullable TResult result) {
        this.task.setResult(result);
    }

    public boolean trySetException(@androidx.annotation.NonNull Exception exception) {
        return this.task.trySetException(exception);
    }

    public boolean trySetResult(@androidx.annotation.Nullable TResult result) {
        return this.task.trySetResult(result);
    }
}
