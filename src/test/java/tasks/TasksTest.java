/*
 * Tests a task API in which a TaskCompletionSource sets the outcome of its ApiResult once, either
 * directly or by cancelling a CancellationTokenSource. Listeners are added with an executor and
 * then queue into a list the test drains itself. Without an executor they are posted to the main
 * looper. This lets each test check that nothing runs inline, which listeners fire, how often, and
 * in what order. onSuccessTask chaining is checked for success, failure, cancellation and a null
 * continuation.
 */
package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    /**
     * Listeners given this executor only pile up here, so the test decides when they run.
     */
    private final List<Runnable> queued = new ArrayList<>();
    private final Executor queue = queued::add;

    /**
     * Runs in FIFO order. Anything queued while draining also runs before the loop ends.
     */
    private void runQueued() {
        while (!queued.isEmpty()) {
            queued.remove(0).run();
        }
    }

    /**
     * fail sits after the try block, so its AssertionError is not caught as if it were the
     * expected throw. A wrong type fails with the thrown object's text.
     */
    private static void expect(Class<? extends Throwable> type, Runnable call) {
        try {
            call.run();
        } catch (Throwable t) {
            assertTrue(t.toString(), type.isInstance(t));
            return;
        }
        fail("expected " + type.getSimpleName());
    }

    @Test
    public void completesThroughTheSourceAndReadsTheOutcome() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        ApiResult<String> task = source.getTask();
        assertFalse(task.isComplete());
        expect(IllegalStateException.class, task::getResult);

        source.setResult("done");
        assertTrue(task.isSuccessful());
        assertEquals("done", task.getResult());
        assertNull(task.getException());
        // Once the task is complete, the try methods return false and the set methods throw
        // IllegalStateException.
        assertFalse(source.trySetResult("again"));
        assertFalse(source.trySetException(new Exception("late")));
        expect(IllegalStateException.class, () -> source.setResult("again"));

        TaskCompletionSource<String> failing = new TaskCompletionSource<>();
        Exception boom = new Exception("boom");
        assertTrue(failing.trySetException(boom));
        assertFalse(failing.getTask().isSuccessful());
        assertSame(boom, failing.getTask().getException());
        // A failed task's getResult throws a RuntimeExecutionException whose cause is the very
        // exception that was set.
        try {
            failing.getTask().getResult();
            fail();
        } catch (RuntimeExecutionException e) {
            assertSame(boom, e.getCause());
        }
        expect(IllegalStateException.class, () -> failing.setException(new Exception()));

        CancellationTokenSource tokens = new CancellationTokenSource();
        TaskCompletionSource<String> canceled = new TaskCompletionSource<>(tokens.getToken());
        tokens.cancel();
        expect(CancellationException.class, canceled.getTask()::getResult);
    }

    @Test
    public void listenersHearOnlyTheirOutcomeOnceOnTheirExecutor() {
        List<String> heard = new ArrayList<>();
        TaskCompletionSource<String> ok = new TaskCompletionSource<>();
        ok.getTask()
                .addOnSuccessListener(queue, r -> heard.add("success " + r))
                .addOnFailureListener(queue, e -> heard.add("failure"))
                .addOnCanceledListener(queue, () -> heard.add("canceled"))
                .addOnCompleteListener(queue, t -> heard.add("complete"));
        // Completing only queues the listeners. Draining runs success then complete, in the order
        // added, and skips failure and canceled.
        ok.setResult("a");
        assertTrue(heard.isEmpty());
        runQueued();
        assertEquals(List.of("success a", "complete"), heard);

        heard.clear();
        TaskCompletionSource<String> bad = new TaskCompletionSource<>();
        bad.setException(new Exception("x"));
        // added after completion: called all the same
        bad.getTask()
                .addOnSuccessListener(queue, r -> heard.add("success"))
                .addOnFailureListener(queue, e -> heard.add("failure " + e.getMessage()))
                .addOnCanceledListener(queue, () -> heard.add("canceled"));
        // Listeners added after the failure are still queued, and only the failure one runs.
        runQueued();
        assertEquals(List.of("failure x"), heard);

        heard.clear();
        CancellationTokenSource tokens = new CancellationTokenSource();
        TaskCompletionSource<String> off = new TaskCompletionSource<>(tokens.getToken());
        off.getTask()
                .addOnFailureListener(queue, e -> heard.add("failure"))
                .addOnCanceledListener(queue, () -> heard.add("canceled"));
        tokens.cancel();
        // A second cancel queues no second callback, so "canceled" is heard once.
        tokens.cancel();
        runQueued();
        assertEquals(List.of("canceled"), heard);

        heard.clear();
        TaskCompletionSource<String> ui = new TaskCompletionSource<>();
        // With no executor the listener runs on the main looper, which the appended "true" shows,
        // and only when that looper is idled.
        ui.getTask().addOnSuccessListener(r -> heard.add(r + (Looper.myLooper() == Looper.getMainLooper())));
        ui.getTask().addOnCompleteListener(t -> heard.add("complete"));
        ui.setResult("main ");
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("main true", "complete"), heard);
    }

    @Test
    public void tokenCancelsItsTasksAndLateListenersFireAtOnce() {
        CancellationTokenSource tokens = new CancellationTokenSource();
        CancellationToken token = tokens.getToken();
        TaskCompletionSource<Integer> source = new TaskCompletionSource<>(token);
        assertFalse(token.isCancellationRequested());

        tokens.cancel();
        assertTrue(token.isCancellationRequested());
        // A canceled task counts as complete but not successful, and it takes no later result.
        assertTrue(source.getTask().isCanceled());
        assertTrue(source.getTask().isComplete());
        assertFalse(source.getTask().isSuccessful());
        assertFalse(source.trySetResult(1));

        int[] fired = {0};
        // A listener added to an already cancelled token runs at once, with no queue to drain.
        token.addOnCanceledListener(() -> fired[0]++);
        assertEquals(1, fired[0]);
    }

    @Test
    public void onSuccessTaskMirrorsTheContinuationsTask() {
        TaskCompletionSource<Integer> source = new TaskCompletionSource<>();
        TaskCompletionSource<String> inner = new TaskCompletionSource<>();
        ApiResult<String> chained = source.getTask().onSuccessTask(queue, n -> {
            assertEquals(Integer.valueOf(2), n);
            return inner.getTask();
        });
        source.setResult(2);
        runQueued();
        // After the continuation has run, the chained task stays incomplete until the task it
        // returned completes.
        assertFalse(chained.isComplete());
        inner.setResult("two");
        // The chained task takes the inner result without another drain of the queue.
        assertEquals("two", chained.getResult());

        TaskCompletionSource<Integer> failing = new TaskCompletionSource<>();
        Exception boom = new Exception("boom");
        ApiResult<String> fromFailure = failing.getTask().onSuccessTask(queue, n -> inner.getTask());
        failing.setException(boom);
        runQueued();
        // A failed source passes the same exception object on to the chained task.
        assertSame(boom, fromFailure.getException());

        CancellationTokenSource tokens = new CancellationTokenSource();
        TaskCompletionSource<Integer> canceled = new TaskCompletionSource<>(tokens.getToken());
        ApiResult<String> fromCancel = canceled.getTask().onSuccessTask(queue, n -> inner.getTask());
        tokens.cancel();
        runQueued();
        assertTrue(fromCancel.isCanceled());

        TaskCompletionSource<Integer> nulling = new TaskCompletionSource<>();
        // A continuation that returns null makes the chained task fail with a
        // NullPointerException.
        ApiResult<String> fromNull = nulling.getTask().onSuccessTask(queue, n -> null);
        nulling.setResult(1);
        runQueued();
        assertTrue(fromNull.getException() instanceof NullPointerException);
    }
}
