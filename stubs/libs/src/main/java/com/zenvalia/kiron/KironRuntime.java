// Stand-in for the maker's Kiron library: the one FIFO worker that carries the remote calls of this JVM.
package com.zenvalia.kiron;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class KironRuntime {
  private static Thread worker;

  private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
      new LinkedBlockingQueue(), new ThreadFactory() {
        public Thread newThread(Runnable r) {
          worker = new Thread(r, "kiron-runtime");
          worker.setDaemon(true);
          return worker;
        }
      });

  /** @return the number of calls waiting for the worker */
  public static int currentTasksSize() {
    return executor.getQueue().size();
  }

  public static void execute(Runnable task) {
    executor.execute(task);
  }

  public static boolean isWorkerThread() {
    return Thread.currentThread() == worker;
  }
}
