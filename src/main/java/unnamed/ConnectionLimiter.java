/*
 * Keeps two independent flags, a reset limit and a hard limit, and lets threads block until either
 * one reaches a wanted state. The activate and resolve methods flip a flag under one shared lock
 * and wake every waiter on that flag's matching condition. awaitState runs a callback at once when
 * the state already holds; otherwise it runs the callback on a new thread after the matching
 * signal. Reads of the flags take no lock and rely on the volatile fields.
 */
package unnamed;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Tracks a temporary (reset) and a permanent (hard) connection limit and lets callers
 * wait for either limit to be activated or resolved.
 */
public class ConnectionLimiter {
  /**
   * Callback signature for resolving the limit
   */
  public interface Callback {
    void run();
  }

  /**
   * State for the limit we're trying to identify
   */
  public enum State {
    ACTIVATED,
    RESOLVED
  }

  /**
   * Which limit is being observed
   */
  public enum Limit {
    RESET,
    HARD
  }

  /**
   * Volatile so that the lock-free checks in isIdle, isLimited and the short-circuits see writes
   * made by other threads.
   */
  private volatile boolean resetActive = false;
  private volatile boolean hardActive = false;
  private final ReentrantLock lock = new ReentrantLock();
  private final Condition resetActivatedSignal = lock.newCondition();
  private final Condition resetResolvedSignal = lock.newCondition();
  private final Condition hardActivatedSignal = lock.newCondition();
  private final Condition hardResolvedSignal = lock.newCondition();

  /**
   * Whether neither limit is active
   */
  public boolean isIdle() {
    return (resetActive == false && hardActive == false);
  }

  /**
   * Whether the reset or the hard limit is active
   */
  public boolean isLimited() {
    return (resetActive || hardActive);
  }

  /**
   * Whether the limit monitor is permanently limited
   */
  public boolean isHardLimited() {
    return (hardActive);
  }

  /**
   * Activate the reset limit
   */
  public void activateReset() {
    // Short-circuit
    if (resetActive == true) {
      // When the flag is already active nothing is written or signalled, so repeated calls do not
      // wake waiters again.
      return;
    }
    // The flag is set and signalled under the lock, so a waiter that rechecked the flag while
    // holding the lock cannot miss the signal.
    lock.lock();
    try {
      resetActive = true;
      resetActivatedSignal.signalAll();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Resolve the reset limit
   */
  public void resolveReset() {
    // Short-circuit
    if (resetActive == false) {
      return;
    }
    lock.lock();
    try {
      resetActive = false;
      resetResolvedSignal.signalAll();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Activate the hard limit
   */
  public void activateHard() {
    // Short-circuit
    if (hardActive == true) {
      return;
    }
    lock.lock();
    try {
      hardActive = true;
      hardActivatedSignal.signalAll();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Resolve the hard limit
   */
  public void resolveHard() {
    // Short-circuit
    if (hardActive == false) {
      return;
    }
    lock.lock();
    try {
      hardActive = false;
      hardResolvedSignal.signalAll();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Awaits a state to be selected. If the state is the current one it immediately fires the callback in the current thread,
   * otherwise it waits in a new thread for the limit to switch into that state and then fires the callback there.
   * The callback is also fired if the waiting thread is interrupted.
   */
  public void awaitState(final Limit limit, final State state, final Callback callback) {
    // Fast path without the lock: on a match the callback runs on the caller's thread and the
    // method returns.
    if (matchesState(limit, state)) {
      callback.run();
      return;
    }
    // Each call that has to wait starts its own thread, so many pending waits mean many threads.
    new Thread(() -> {
      lock.lock();
      try {
        // The flag is checked again under the lock because it may have changed since the fast
        // check. Only one await is made, so the callback runs after the first wakeup without
        // checking the flag again.
        if (matchesState(limit, state) == false) {
          conditionFor(limit, state).await();
        }
      } catch (InterruptedException e) {
        // The interruption is logged only when debug output is enabled.
        if (AppLogger.getInstance().isDebugEnabled()) {
          AppLogger.getInstance().debug("ConnectionLimitObserver", "AwaitResetLimitResolved", e);
        }
      } finally {
        lock.unlock();
      }

      // Runs after the lock is released, so a slow callback does not hold up the activate and
      // resolve calls.
      callback.run();
    }).start();
  }

  /**
   * Whether the current state matches the goal state
   */
  private boolean matchesState(final Limit limit, final State state) {
    boolean limitActive = false;
    switch (limit) {
      case RESET:
        limitActive = resetActive;
        break;
      case HARD:
        limitActive = hardActive;
        break;
      default:
        // Not reachable with the two Limit constants.
        throw new IllegalArgumentException("LIMIT was not an enum value");
    }
    switch (state) {
      case RESOLVED:
        return (limitActive == false);
      case ACTIVATED:
        return (limitActive == true);
      default:
        throw new IllegalArgumentException("STATE was not an enum value");
    }
  }

  /**
   * Determine which condition to wait for the limit + state combo
   */
  private Condition conditionFor(final Limit limit, final State state) {
    // Maps each of the four limit/state pairs to its own condition, the same one that the matching
    // activate or resolve method signals.
    if (limit == Limit.RESET && state == State.RESOLVED) {
      return resetResolvedSignal;
    } else if (limit == Limit.RESET && state == State.ACTIVATED) {
      return resetActivatedSignal;
    } else if (limit == Limit.HARD && state == State.RESOLVED) {
      return hardResolvedSignal;
    } else if (limit == Limit.HARD && state == State.ACTIVATED) {
      return hardActivatedSignal;
    }
    throw new IllegalArgumentException("Unable to identify needed limit and state combination");
  }
}
