/*
 * Retries connections to remote uris on one daemon thread. connectTo queues a uri with a due time.
 * The loop pops the earliest due entry and calls the connect function; on a LiveViewException it
 * reports the error and queues the uri again with one more retry and a longer delay. remove drops
 * a queued uri, or, if the loop already holds it, records it in removals so the loop does not
 * queue it again.
 */
package com.melnodor.liveview.server.table.ha;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Util;

import java.util.concurrent.TimeUnit;

public class Reconnector {
  private Thread reconnector;
  private LVConsumer<String> connect;
  private ErrorHandler error;
  /**
   * Entries are ordered by nextTry, earliest first, and each uri is held at most once, so pushing
   * a uri that is already queued is ignored.
   */
  private BlockingPrioritySurjectiveMapQueue<WaitResult, String> queue = new BlockingPrioritySurjectiveMapQueue<>((a, b) -> Long.compare(a.nextTry, b.nextTry));
  private String removals = null;   // test, set and clear in 'synchronized' block

  public Reconnector(LVConsumer<String> connectfn, ErrorHandler onError) {
    connect = connectfn;
    error = onError;
    reconnector = new Thread(this::run);
    reconnector.setDaemon(true);
    reconnector.setName("Remote LV Reconnector");
    reconnector.start();
  }

  /**
   * Clearing a matching pending removal lets a uri be queued again after it was removed while the
   * loop held it.
   */
  public void connectTo(String uri) {
    synchronized (queue) {
      if (uri.equals(removals)) {
        removals = null;
      }
    }
    queue.push(new WaitResult(0), uri);
  }

  public void remove(String uri) {
    if (uri == null) {
      throw new NullPointerException("Uri must not be null");
    }
    synchronized (queue) {
      // When the uri is not queued, only one pending removal can be recorded; a second one before
      // the loop clears it throws.
      if (!queue.remove(uri)) {
        if (removals != null) {
          throw new IllegalStateException("Unexpected double-remove");
        }
        removals = uri;
      }
    }
  }

  private void run() {
    try {
      while (!reconnector.isInterrupted()) {
        Pair<WaitResult, String> target = queue.peek();
        // An entry with zero retries is popped without waiting. Otherwise the wait ends at the
        // head's due time or at any push, pop or remove, and a negative timeout returns at once.
        if (target == null || target.first.retries == 0) {
          // we can immediately potentially reconnect
        } else {
          // wait for a change, but no longer than the time to the target
          queue.awaitChange(target.getKey().nextTry - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }
        target = queue.pop(); // this will block if nothing is available
        if (target.first.nextTry > System.currentTimeMillis()) {
          // wasn't the next target, just re-push, reloop
          synchronized (queue) {
            if (!target.second.equals(removals)) {
              queue.push(target.first, target.second);
            }
            removals = null;
          }
          continue;
        }
        try {
          connect.accept(target.second);
          // success, no need to re-try
          synchronized (queue) {
            removals = null;
          }
        }
        catch (LiveViewException e) {
          error.accept(e, target.first.retries, target.second);
          synchronized (queue) {
            if (!target.second.equals(removals)) {
              // retry later unless this uri was removed meanwhile
              queue.push(target.first.next(), target.second);
            }
            removals = null;
          }
        }
      }
    }
    catch (InterruptedException e) {
      // Catching the exception cleared the interrupt flag, so it is set again.
      reconnector.interrupt();
    }
  }

  public void stop() {
    reconnector.interrupt();
  }

  @FunctionalInterface
  public interface ErrorHandler {
    public void accept(LiveViewException e, int retries, String uri);
  }

  private static class WaitResult {
    final int retries;
    final long nextTry;

    WaitResult(int retries) {
      this.retries = retries;
      this.nextTry = System.currentTimeMillis() + calcDiffMs();
    }

    WaitResult next() {
      return new WaitResult(retries + 1);
    }

    /**
     * Delays by retry count, with these defaults: 0 and 1 wait 1000 ms, 2 to 4 wait 10000 ms, and
     * 5 and up wait 15000 ms. For example, the entry pushed after the third failure has retries 3
     * and is due 10000 ms later.
     */
    long calcDiffMs() {
      if (retries < 2) {
        return Util.getLongSystemProperty("liveview.ha.retrys.1", 1000 /* ms */);// we try connecting almost immediately
      } else if (retries < 5) {
        return Util.getLongSystemProperty("liveview.ha.retrys.4", 10000);
      } else {
        return Util.getLongSystemProperty("liveview.ha.retrys.else", 15000);
      }
    }
  }
}
