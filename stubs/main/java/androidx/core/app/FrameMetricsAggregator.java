package androidx.core.app;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseIntArray;
import android.view.FrameMetrics;
import android.view.Window;

/**
 * Stand-in for androidx.core's FrameMetricsAggregator (androidx.core is not served), with the
 * members FrameStatsCollector calls. It listens to the frame metrics of each added activity's
 * window and counts the frames by their total duration in whole milliseconds: metrics[0] maps a
 * duration to its number of frames.
 */
public class FrameMetricsAggregator {
    private static Handler handler;

    private SparseIntArray[] metrics = {new SparseIntArray()};
    private final Window.OnFrameMetricsAvailableListener listener = (window, frameMetrics, dropCount) -> {
        int millis = (int) Math.round(frameMetrics.getMetric(FrameMetrics.TOTAL_DURATION) / 1e6);
        synchronized (this) {
            metrics[0].put(millis, metrics[0].get(millis) + 1);
        }
    };

    /**
     * The window calls back on a thread of its own, as frames are drawn.
     */
    public void add(Activity activity) {
        synchronized (FrameMetricsAggregator.class) {
            if (handler == null) {
                HandlerThread thread = new HandlerThread("FrameMetricsAggregator");
                thread.start();
                handler = new Handler(thread.getLooper());
            }
        }
        activity.getWindow().addOnFrameMetricsAvailableListener(listener, handler);
    }

    public SparseIntArray[] remove(Activity activity) {
        activity.getWindow().removeOnFrameMetricsAvailableListener(listener);
        return getMetrics();
    }

    /**
     * A copy, so that the counts may be read while frames keep coming.
     */
    public synchronized SparseIntArray[] getMetrics() {
        return new SparseIntArray[]{metrics[0].clone()};
    }

    /**
     * Starts the counts again and gives the old ones.
     */
    public synchronized SparseIntArray[] reset() {
        SparseIntArray[] old = metrics;
        metrics = new SparseIntArray[]{new SparseIntArray()};
        return old;
    }
}
