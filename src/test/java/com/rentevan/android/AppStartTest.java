/*
 * Robolectric tests for app start and the task classes: the application type and shared client,
 * Fabric starting kits in dependency order, and Task, TaskCompletionSource and TaskExecutors
 * delivering outcomes to the right listeners on the right executor. The task tests use a direct
 * executor to see outcomes at once, or idle the main looper when TaskExecutors.MAIN_THREAD is
 * used.
 */
package com.rentevan.android;

import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.rentevan.android.utils.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import app.task.impl.Task;
import app.task.impl.TaskCompletionSource;
import app.task.impl.TaskExecutionException;
import app.task.impl.TaskExecutors;
import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;
import io.fabric.sdk.android.services.concurrency.DependsOn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Synchronized because doInBackground adds to it from the Fabric executor's thread while the
     * test thread reads it.
     */
    static final List<String> started = Collections.synchronizedList(new ArrayList<String>());

    static class First extends Kit<Void> {
        @Override
        public String getIdentifier() {
            return "first";
        }

        @Override
        public String getVersion() {
            return "1";
        }

        @Override
        protected Void doInBackground() {
            started.add(getIdentifier() + " on " + Thread.currentThread().getName());
            return null;
        }
    }

    @DependsOn(First.class)
    static class Second extends First {
        @Override
        public String getIdentifier() {
            return "second";
        }
    }

    @Test
    public void theApplicationStartsWithTheStandInsAndSharesOneStore() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // Static state survives between Robolectric tests, so the client is reset before checking
        // that it is one shared, empty instance.
        AppHost.newProcess();
        assertSame(MyApplication.getClient(), MyApplication.getClient());
        assertTrue(MyApplication.getClient().isEmpty());

        Crashlytics kit = new Crashlytics();
        Fabric.with(RuntimeEnvironment.getApplication(), kit);
        // The kit's context is a wrapper whose base is the application passed to Fabric.with, as
        // set by injectParameters.
        assertSame(RuntimeEnvironment.getApplication(), ((android.content.ContextWrapper) kit.getContext()).getBaseContext());
        assertNotNull(kit.getFabric());
    }

    @Test
    public void kitsStartInTheOrderTheirDependenciesGiveOnTheSdksExecutor() throws Exception {
        started.clear();
        Second second = new Second();
        First first = new First();
        // Traced through Kit.compareTo: Second's annotation lists First, which is assignable from
        // First, giving 1. First has no annotation, so the reverse call reaches the second branch
        // and gives -1.
        assertEquals(1, second.compareTo(first));
        assertEquals(-1, first.compareTo(second));
        // Passed second first, so the expected order below comes from the dependency and not from
        // argument order.
        Fabric.with(RuntimeEnvironment.getApplication(), second, first);
        assertTrue(AppHost.waitFor(() -> started.size() == 2));
        assertEquals(Arrays.asList("first on kit-start", "second on kit-start"), started);
    }

    @Test
    public void readmeExampleChainsAContinuationAndTellsOfSuccessOnTheMainThread() {
        List<String> shown = new ArrayList<>();
        TaskCompletionSource<Integer> source = new TaskCompletionSource<>();
        source.getTask()
                .continueWith(TaskExecutors.MAIN_THREAD, task -> "songs: " + task.getResult())
                .addOnSuccessListener(TaskExecutors.MAIN_THREAD, shown::add);
        // MAIN_THREAD only posts, so setting the result runs nothing yet. Idling the looper runs
        // the continuation, whose success then posts the listener, and the same idle runs that
        // too.
        source.setResult(3);
        assertTrue(shown.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("songs: 3"), shown);
    }

    @Test
    public void continuationRules() {
        Executor direct = Runnable::run;
        List<String> calls = new ArrayList<>();

        TaskCompletionSource<String> canceled = new TaskCompletionSource<>();
        canceled.setCanceled();
        // The ternary makes the call to calls.add visible if the continuation ran; the asserts
        // expect a canceled target and no call.
        Task<String> target = canceled.getTask().continueWith(direct, task -> calls.add("ran") ? "x" : "y");
        assertTrue(target.isCanceled());
        assertTrue(calls.isEmpty());

        IOException cause = new IOException("disk");
        target = canceled.getTask().continueWithTask(direct, task -> {
            throw new TaskExecutionException(cause);
        });
        // The target holds the IOException itself, not the TaskExecutionException around it.
        assertSame(cause, target.getException());

        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        target = source.getTask().continueWithTask(direct, task -> null);
        source.setResult("done");
        // A continuation that returns null instead of a task leaves the target failed with a
        // NullPointerException.
        assertTrue(target.getException() instanceof NullPointerException);

        source = new TaskCompletionSource<>();
        target = source.getTask().continueWithTask(direct, task -> {
            TaskCompletionSource<String> inner = new TaskCompletionSource<>();
            inner.setResult(task.getResult() + "!");
            return inner.getTask();
        });
        source.setResult("done");
        shadowOf(Looper.getMainLooper()).idle();
        // The inner task is already complete when returned, and the target takes its result.
        assertEquals("done!", target.getResult());
    }

    @Test
    public void listenersHearOnlyTheirOutcome() {
        Executor direct = Runnable::run;
        List<String> calls = new ArrayList<>();
        for (String outcome : new String[]{"ok", "fail", "cancel"}) {
            TaskCompletionSource<String> source = new TaskCompletionSource<>();
            source.getTask()
                    .addOnSuccessListener(direct, result -> calls.add(outcome + ": success " + result))
                    .addOnFailureListener(direct, error -> calls.add(outcome + ": failure " + error.getMessage()))
                    .addOnCanceledListener(direct, () -> calls.add(outcome + ": canceled"))
                    .addOnCompleteListener(direct, task -> calls.add(outcome + ": complete"));
            if (outcome.equals("ok")) source.setResult("r");
            if (outcome.equals("fail")) source.setException(new IOException("e"));
            if (outcome.equals("cancel")) source.setCanceled();
            // A second completion after the first outcome must change nothing, so each outcome
            // appears only once in the list below.
            source.setResult("again");
        }
        // Complete listeners hear every outcome, while success, failure and cancel listeners hear
        // only their own, each in the order added.
        assertEquals(Arrays.asList("ok: success r", "ok: complete", "fail: failure e", "fail: complete",
                "cancel: canceled", "cancel: complete"), calls);
    }
}
