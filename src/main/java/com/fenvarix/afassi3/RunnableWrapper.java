/*
 * Runs the wrapped Runnable by delegating to it, adding nothing of its own.
 */
package com.fenvarix.afassi3;

public class RunnableWrapper implements Runnable {
    private final Runnable runnable;

    public RunnableWrapper(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
