/*
 * Tracks a current and a next timed record, each holding a weak reference to a callback, and
 * expires them through a main-looper handler. scheduleRecord posts a delayed message carrying the
 * record; on arrival, the record is cleared from whichever slot still holds it. pause removes the
 * current record's pending message, and resume posts it again. Slot access is guarded by lock.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

final class TimedMessageManager {
  private static TimedMessageManager instance;

  static TimedMessageManager getInstance() {
    if (instance == null) {
      instance = new TimedMessageManager();
    }

    return instance;
  }

  final Object lock = new Object();
  TimedRecord current;
  TimedRecord next;
  private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
    @Override
    public final boolean handleMessage(Message message) {
      switch (message.what) {
        case 0:
          TimedRecord r = (TimedRecord) message.obj;

          synchronized (lock) {
            // A message for a record that is no longer in either slot is ignored.
            if ((current == r) || (next == r)) {
              cancelRecord(r);
              if (current == r) {
                current = null;
              } else {
                next = null;
              }
            }
          }

          return true;
      }

      return false;
    }
  });

  private TimedMessageManager() {

  }

  public final void pause(Callback onBarMessageCallback) {
    synchronized (lock) {
      if (isCurrent(onBarMessageCallback) && !current.paused) {
        current.paused = true;
        handler.removeCallbacksAndMessages(current);
      }
    }
  }

  final boolean cancelRecord(TimedRecord r) {
    boolean result = false;
    // Removes pending messages only while the callback is still reachable, and returns whether it
    // did.
    if (r.target.get() != null) {
      handler.removeCallbacksAndMessages(r);
      result = true;
    }
    return result;
  }

  public final void resume(Callback onBarMessageCallback) {
    synchronized (lock) {
      if (isCurrent(onBarMessageCallback) && current.paused) {
        current.paused = false;
        // Resuming restarts the full delay rather than the time that was left.
        scheduleRecord(current);
      }
    }
  }

  /**
   * Positive durations are milliseconds; -1 gives 1500 ms; any other value except -2 gives 2750
   * ms, so 0 waits 2750 ms.
   */
  final void scheduleRecord(TimedRecord r) {
    // A duration of -2 never times out
    if (r.duration != -2) {
      int delay;
      if (r.duration > 0) {
        delay = r.duration;
      } else if (r.duration == -1) {
        delay = 1500;
      } else {
        delay = 2750;
      }
      // Drops any earlier expiry message for this record, so only one is pending.
      handler.removeCallbacksAndMessages(r);
      handler.sendMessageDelayed(Message.obtain(handler, 0, r), delay);
    }
  }

  public final boolean isShowing(Callback onBarMessageCallback) {
    synchronized (lock) {
      return isCurrent(onBarMessageCallback) || isNext(onBarMessageCallback);
    }
  }

  final boolean isCurrent(Callback onBarMessageCallback) {
    return (current != null) && current.matches(onBarMessageCallback);
  }

  final boolean isNext(Callback onBarMessageCallback) {
    return (next != null) && next.matches(onBarMessageCallback);
  }

  interface Callback {

  }

  static final class TimedRecord {
    WeakReference<Callback> target;
    int duration;
    boolean paused;

    final boolean matches(Callback onBarMessageCallback) {
      // A null callback never matches, and neither does one whose reference has been cleared.
      return (onBarMessageCallback != null) && (target.get() == onBarMessageCallback);
    }
  }
}
