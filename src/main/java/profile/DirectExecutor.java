/*
 * execute returns only after the task finishes, and exceptions from the task reach the caller.
 */
package profile;

import java.util.concurrent.Executor;

/** Runs each task on the calling thread. */
public final class DirectExecutor implements Executor {
    @Override public void execute(Runnable task) {
        task.run();
    }
}
