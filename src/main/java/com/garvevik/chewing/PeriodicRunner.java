package com.garvevik.chewing;

/**
 * Holds a task meant to run repeatedly. Audio95254 only creates one (its time blinker) and never
 * starts it, so there is no scheduling here.
 */
public class PeriodicRunner {
    /**
     * The runner only holds the task; no method here runs it.
     */
    private final Runnable task;

    public PeriodicRunner(final Runnable task) {
        this.task = task;
    }
}
