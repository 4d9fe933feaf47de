/*
 * Runs each command at once on the calling thread, so any exception it throws reaches the caller
 * of execute.
 */
package tasks;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {
    @Override
    public final void execute(@NonNull Runnable command) {
        command.run();
    }
}
