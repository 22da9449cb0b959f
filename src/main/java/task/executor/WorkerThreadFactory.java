/*
 * Thread factory that numbers its threads from an atomic counter, so concurrent calls still get
 * distinct names.
 */
package task.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads "worker-1", "worker-2" and so on.
 */
public final class WorkerThreadFactory implements ThreadFactory {
  private final AtomicInteger count = new AtomicInteger();

  @Override
  public Thread newThread(Runnable runnable) {
    // incrementAndGet runs first, so numbering starts at 1.
    return new Thread(runnable, "worker-" + count.incrementAndGet());
  }
}
