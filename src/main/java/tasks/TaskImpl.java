/*
 * Stores a one-time outcome (result, exception or cancellation) under lock and hands listeners and
 * continuations to a ListenerQueue. Completion and adding a listener to a task that is already
 * complete both drain the queue outside the lock. Readers take the lock, except isCanceled, which
 * reads the volatile flag.
 */
package tasks;

import androidx.annotation.NonNull;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

/**
 * The task that a TaskCompletionSource hands out: completes once, and drains its listeners on
 * each completion.
 */
public final class TaskImpl<TResult> extends ApiResult<TResult> {
    public final Object lock = new Object();
    public final ListenerQueue listenerQueue = new ListenerQueue();
    /**
     * Written only inside complete(), under lock, and never reset once true.
     */
    public boolean complete;
    /**
     * Volatile so that isCanceled can read it without taking the lock.
     */
    public volatile boolean canceled;
    public TResult result;
    public Exception exception;

    @Override
    public final boolean isComplete() {
        synchronized(this.lock) {
            return this.complete;
        }
    }

    @Override
    public final boolean isCanceled() {
        return this.canceled;
    }

    @Override
    public final boolean isSuccessful() {
        synchronized(this.lock) {
            return this.complete && !this.canceled && this.exception == null;
        }
    }

    @Override
    public final TResult getResult() {
        // Example: after trySetException(e), this throws RuntimeExecutionException with e as its
        // cause; a canceled task has a null exception.
        synchronized(this.lock) {
            if(!this.complete) {
                throw new IllegalStateException("Task is not yet complete");
            }

            if(this.canceled) {
                throw new CancellationException("Task is already canceled.");
            }

            if(this.exception != null) {
                throw new RuntimeExecutionException(this.exception);
            }

            return this.result;
        }
    }

    @Override
    public final Exception getException() {
        synchronized(this.lock) {
            return this.exception;
        }
    }

    @Override
    public final ApiResult<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        return addListener(new OnSuccessForwarder(executor, listener));
    }

    @Override
    public final ApiResult<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return addListener(new OnFailureForwarder(executor, listener));
    }

    @Override
    public final ApiResult<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        return addListener(new OnCanceledForwarder(executor, listener));
    }

    @Override
    public final ApiResult<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        return addListener(new OnCompleteForwarder(executor, listener));
    }

    @Override
    public final <TContinuationResult> ApiResult<TContinuationResult> onSuccessTask(Executor executor, SuccessContinuation<TResult, TContinuationResult> continuation) {
        // The continuation is queued with the new task, which is returned pending; if this task is
        // already complete, the drain below runs at once.
        TaskImpl<TContinuationResult> taskImpl = new TaskImpl<>();
        this.listenerQueue.addListener(new ContinuationTaskCompletion(executor, continuation, taskImpl));
        this.drainIfComplete();
        return taskImpl;
    }

    /**
     * The strict form: a second completion throws instead of returning false.
     */
    public final void setResult(TResult result) {
        if(!this.trySetResult(result)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public final void setException(@NonNull Exception exception) {
        if(!this.trySetException(exception)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public final boolean trySetResult(TResult result) {
        return this.complete(result, null, false);
    }

    public final boolean trySetException(@NonNull Exception exception) {
        return this.complete(null, exception, false);
    }

    /**
     * Returns false if the task is already complete, so a finished task is never turned canceled.
     */
    public final boolean setCanceled() {
        return this.complete(null, null, true);
    }

    /**
     * Example: trySetResult(x) followed by setCanceled() makes the second call return false, and
     * the task stays successful with x. The drain runs after the lock is released.
     */
    private boolean complete(TResult result, Exception exception, boolean canceled) {
        synchronized(this.lock) {
            if(this.complete) {
                return false;
            }

            this.complete = true;
            this.result = result;
            this.exception = exception;
            this.canceled = canceled;
        }

        this.listenerQueue.drain(this);
        return true;
    }

    /**
     * The listener is added before completion is checked. A completion racing in sets the flag
     * either before the check, so this drain runs, or after the add, so complete()'s drain sees
     * the listener.
     */
    private ApiResult<TResult> addListener(CompletionListener listener) {
        this.listenerQueue.addListener(listener);
        this.drainIfComplete();
        return this;
    }

    private void drainIfComplete() {
        synchronized(this.lock) {
            if(!this.complete) {
                return;
            }
        }

        this.listenerQueue.drain(this);
    }
}
