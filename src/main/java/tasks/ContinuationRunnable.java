package tasks;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

public final class ContinuationRunnable implements Runnable {
    public final ContinuationTaskCompletion completion;
    public final ApiResult task;

    public ContinuationRunnable(ContinuationTaskCompletion completion, ApiResult task) {
        super();
        this.completion = completion;
        this.task = task;
    }

    @Override
    public final void run() {
        ApiResult task2;
        try {
            task2 = ContinuationTaskCompletion.getContinuation(this.completion).then(this.task.getResult());
        }
        catch(RuntimeExecutionException ex) {
            Throwable throwable = ex.getCause();
            if(throwable instanceof Exception) {
                this.completion.onFailure(((Exception)throwable));
                return;
            }

            this.completion.onFailure(ex);
            return;
        }
        catch(CancellationException ex) {
            this.completion.onCanceled();
            return;
        }
        catch(Exception exception) {
            this.completion.onFailure(exception);
            return;
        }

        // A continuation must return a task, and a null return fails the derived task.
        if(task2 == null) {
            this.completion.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }

        ContinuationTaskCompletion completion = this.completion;
        // The direct executor copies the returned task's outcome into the derived task on
        // whichever thread completes it.
        Executor executor = TaskExecutors.directExecutor;
        task2.addOnSuccessListener(executor, completion);
        task2.addOnFailureListener(executor, this.completion);
        task2.addOnCanceledListener(executor, this.completion);
    }
}
