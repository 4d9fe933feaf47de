package tasks;

import androidx.annotation.NonNull;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class UiExecutor implements Executor {
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public final void execute(@NonNull Runnable command) {
        // Posted to the main looper, so the callback runs on the main thread after execute returns.
        this.handler.post(command);
    }
}
