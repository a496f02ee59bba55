package com.melnodor.liveview.server.table.ha;

import com.melnodor.sb.util.Pair;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Thread safe.  Standard java BlockingQueue / PriorityQueue semantics with the twist that there can
 * only be one 'E' in the set of pairs at any one time, and if push is called again with another copy, it will be rejected
 * If you want to remove an object from the set before it gets popped, use remove(E element)
 */
public class BlockingPrioritySurjectiveMapQueue<Q, E> {
  /**
   * Holds exactly the elements now in backingQueue. This makes a repeated push a no-op and lets
   * remove answer false without scanning.
   */
  private final HashSet<E> testSet = new HashSet<>();
  private final PriorityQueue<Pair<Q, E>> backingQueue;

  private final ReentrantLock synchLock = new ReentrantLock();
  private final Condition notEmpty = synchLock.newCondition();
  private final Condition updated = synchLock.newCondition();

  public BlockingPrioritySurjectiveMapQueue(Comparator<? super Q> comparator) {
    // Only the key orders pairs. Pairs with equal keys come out in no defined order.
    backingQueue = new PriorityQueue<>((a, b) -> comparator.compare(a.first, b.first));
  }

  public void push(Q key, E element) {
    if (element == null) {
      throw new NullPointerException();
    }
    synchLock.lock();
    try {
      // A duplicate element is dropped even if its key differs; the key already queued is kept.
      if (testSet.add(element)) {
        backingQueue.add(new Pair(key, element));
        // Only the step from empty to one can leave a popper waiting. pop passes the signal on
        // while more remain.
        if (backingQueue.size() == 1) {
          // nothing else was in the queue, other-thread could be waiting
          notEmpty.signal();
        }
        updated.signalAll();
      }
    }
    finally {
      synchLock.unlock();
    }
  }

  public Pair<Q, E> pop() throws InterruptedException {
    synchLock.lock();
    Pair<Q, E> ret;
    try {
      while (backingQueue.size() == 0) {
        notEmpty.await();
      }
      ret = backingQueue.remove();
      // Clearing the set entry lets the same element be pushed again after it is popped.
      testSet.remove(ret.second);
      if (backingQueue.size() > 0) {
        // others in queue, alert others
        notEmpty.signal();
      }
      updated.signalAll();
    }
    finally {
      synchLock.unlock();
    }
    return ret;
  }

  public boolean remove(E element) {
    synchLock.lock();
    try {
      if (!testSet.contains(element)) {
        return false;
      }
      Iterator<Pair<Q, E>> it = backingQueue.iterator();
      while (it.hasNext()) {
        Pair<Q, E> i = it.next();
        if (i.second.equals(element)) {
          it.remove();
          testSet.remove(element);
          updated.signalAll();
          return true;
        }
      }
      // Reached only if testSet and backingQueue have drifted apart.
      throw new IllegalStateException("Queue did not contain elements that the set has");
    }
    finally {
      synchLock.unlock();
    }
  }

  public Pair<Q, E> peek() {
    synchLock.lock();
    try {
      return backingQueue.peek();
    }
    finally {
      synchLock.unlock();
    }
  }

  /**
   * Blocks until this set does something (anything!) or the timeout is hit
   */
  public boolean awaitChange(long time, TimeUnit unit) throws InterruptedException {
    synchLock.lock();
    try {
      // Returns false once the time elapses without a signal, at once for zero or negative time. A
      // spurious wakeup can return true with nothing changed.
      return updated.await(time, unit);
    }
    finally {
      synchLock.unlock();
    }
  }
}
