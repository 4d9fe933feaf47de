/*
 * Keeps CompletionListeners until drain is called with a task, then hands that task to each one in
 * insertion order, removing each as it goes. Only one drain runs at a time, and listeners added
 * while it runs are picked up by the same loop. A listener added after a drain has finished waits
 * for the next drain call.
 */
package tasks;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.Queue;

public final class ListenerQueue {
    public final Object lock;
    public Queue<CompletionListener> listeners;
    /**
     * True while a drain loop is delivering; set and cleared only under lock.
     */
    public boolean draining;

    public ListenerQueue() {
        super();
        this.lock = new Object();
    }

    public final void addListener(@NonNull CompletionListener completionListener) {
        synchronized(this.lock) {
            if(this.listeners == null) {
                this.listeners = new ArrayDeque<>();
            }

            this.listeners.add(completionListener);
        }
    }

    public final void drain(@NonNull ApiResult task) {
        synchronized(this.lock) {
            // With no listener ever added, or with another drain running, this returns at once;
            // the running loop takes anything newly queued.
            if(this.listeners == null || this.draining) {
                return;
            }

            this.draining = true;
        }

        while(true) {
            CompletionListener completionListener;
            synchronized(this.lock) {
                completionListener = this.listeners.poll();
                if(completionListener == null) {
                    this.draining = false;
                    return;
                }
            }

            // Called outside the lock, so a listener may add listeners or call drain without
            // deadlock; such a nested drain returns immediately because draining is set.
            completionListener.onComplete(task);
        }
    }
}
