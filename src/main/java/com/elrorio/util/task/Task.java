package com.elrorio.util.task;

/**
 * A unit of work that can be run, awaited and cancelled.
 */
public interface Task {
}
