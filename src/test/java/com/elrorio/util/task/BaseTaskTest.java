/*
 * Runs a minimal BaseTask subclass whose execute either returns or throws a given exception, and
 * records the listener callbacks to check the order of started, error and done. It also checks how
 * await behaves after cancel and after resumeCancel.
 */
package com.elrorio.util.task;

import static org.junit.jupiter.api.Assertions.*;

import com.elrorio.util.sequence.OperationException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class BaseTaskTest {

    static class Job extends BaseTask {
        final Exception failure;

        Job(Exception failure) {
            super("job");
            this.failure = failure;
        }

        protected void execute() throws Exception {
            if (failure != null) {
                throw failure;
            }
        }
    }

    static class Recorder implements TaskListener {
        final List<String> calls = new ArrayList<>();

        public void onTaskStarted(Task task) {
            calls.add("started");
        }

        public void onTaskError(Task task, Throwable error) {
            calls.add("error " + error.getMessage());
        }

        public void onTaskDone(Task task) {
            calls.add("done");
        }
    }

    @Test
    void runReportsToListener() throws Exception {
        Recorder recorder = new Recorder();
        Job job = new Job(null);
        job.setListener(recorder);
        Thread thread = new Thread(job::run);
        thread.start();
        // The 5 s limit on join keeps a stuck run from hanging the test.
        thread.join(5000);
        job.await();
        assertTrue(job.isDone());
        assertEquals(List.of("started", "done"), recorder.calls);

        Job failing = new Job(new IllegalStateException("boom"));
        failing.setListener(recorder);
        failing.run();
        // A failing run still reports done after the error, and run returns normally rather than
        // rethrowing the exception.
        assertEquals(List.of("started", "done", "started", "error boom", "done"), recorder.calls);
    }

    @Test
    void cancelledTaskFailsAwait() {
        Job job = new Job(null);
        job.cancel();
        assertTrue(job.isCancelled());
        // Await on a cancelled task throws OperationException, and after resumeCancel it returns
        // normally.
        assertThrows(OperationException.class, job::await);
        job.resumeCancel();
        assertDoesNotThrow(job::await);
    }
}
