/*
 * Shares two executors: uiExecutor, a UiExecutor instance, and directExecutor, which runs commands
 * inline and is the one ContinuationRunnable uses when chaining.
 */
package tasks;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

public final class TaskExecutors {
    @NonNull
    public static final Executor uiExecutor;
    public static final Executor directExecutor;

    static {
        uiExecutor = new UiExecutor();
        // executor 最簡單的封裝，即立即執行 Runnable
        directExecutor = new DirectExecutor();
    }
}
