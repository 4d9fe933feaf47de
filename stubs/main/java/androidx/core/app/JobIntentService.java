package androidx.core.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for androidx.core's JobIntentService (androidx.core is not served): enqueued work is
 * handed, one intent at a time, to onHandleWork of a new instance of the service class on a
 * background thread, with the application as its context.
 */
public abstract class JobIntentService extends Service {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        Context app = context.getApplicationContext();
        worker.execute(() -> {
            try {
                JobIntentService service = (JobIntentService) cls.getDeclaredConstructor().newInstance();
                service.attachBaseContext(app);
                service.onHandleWork(work);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create " + cls, e);
            }
        });
    }

    protected abstract void onHandleWork(Intent intent);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
