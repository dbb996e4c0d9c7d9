package com.elrorio.util.task;

/**
 * Receives the progress of a {@link Task}.
 */
public interface TaskListener {

    /**
     * Called when the task starts.
     *
     * @param task the task.
     */
    void onTaskStarted(Task task);

    /**
     * Called when the task fails.
     *
     * @param task  the task.
     * @param error the error.
     */
    void onTaskError(Task task, Throwable error);

    /**
     * Called when the task has finished, with or without error.
     *
     * @param task the task.
     */
    void onTaskDone(Task task);
}
