/*
 * Schedules a one-shot abort on a shared daemon timer and records in an atomic state whether it
 * fired before close. The request polls check or expired while it runs and closes the deadline
 * when done, which cancels the pending timer.
 */
package com.pritavo.employee.v2;

import java.net.SocketTimeoutException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Total time budget for one request; runs the abort action once when it runs out.
 */
final class RequestDeadline implements AutoCloseable {
  interface Abort { void run(); }
  private static final ScheduledThreadPoolExecutor TIMER = new ScheduledThreadPoolExecutor(1, runnable -> {
    Thread thread = new Thread(runnable, "EngineeringRequestDeadline");
    thread.setDaemon(true);
    return thread;
  });
  static {
    TIMER.setRemoveOnCancelPolicy(true);
  }

  // 0 = running, 1 = expired, 2 = closed
  private final AtomicInteger state = new AtomicInteger();
  private final ScheduledFuture<?> task;

  RequestDeadline(long millis, Abort abort) {
    if (millis < 1 || abort == null) throw new IllegalArgumentException("request budget");
    task = TIMER.schedule(() -> {
      // The compare-and-set runs the abort at most once and never after close; closing after
      // expiry leaves the state at 1, so check still throws.
      if (state.compareAndSet(0, 1)) abort.run();
    }, millis, TimeUnit.MILLISECONDS);
  }

  void check() throws SocketTimeoutException {
    if (state.get() == 1) {
      throw new SocketTimeoutException("TOTAL_REQUEST_DEADLINE");
    }
  }

  boolean expired() {
    return state.get() == 1;
  }

  @Override
  public void close() {
    state.compareAndSet(0, 2);
    task.cancel(false);
  }
}
