/*
 * Runs one step of a success-only continuation chain. It reads the finished task's result, passes
 * it to the completion's SuccessContinuation, and registers the completion as success, failure and
 * cancel listener on the returned task, so the outer task ends the same way. Anything that goes
 * wrong before that point settles the outer task directly.
 */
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
        ApiResult continuationTask;
        try {
            continuationTask = ContinuationTaskCompletion.getContinuation(this.completion).then(this.task.getResult());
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

        // The continuation must return a task; null fails the outer task with a
        // NullPointerException.
        if(continuationTask == null) {
            this.completion.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }

        // The direct executor runs these callbacks on the thread that settles the returned task,
        // so the outer task is settled inline.
        Executor executor = TaskExecutors.directExecutor;
        continuationTask.addOnSuccessListener(executor, this.completion);
        continuationTask.addOnFailureListener(executor, this.completion);
        continuationTask.addOnCanceledListener(executor, this.completion);
    }
}
