/*
 * A Component whose constructor picks its lock object: an argument of 1 gives a plain Object, and
 * any other value gives a nested TaskExecutor built with 1.
 */
package task.executor;

import core.Component;

import java.util.concurrent.Executors;

public final class TaskExecutor extends Component {

  public static volatile TaskExecutor instance;
  public final Object lock;

  public TaskExecutor(int i) {
    super();
    switch (i) {
      case 1:
        this.lock = new Object();
        Executors.newFixedThreadPool(4, new WorkerThreadFactory());
        return;
      default:
        this.lock = new TaskExecutor(1);
        return;
    }
  }
}
