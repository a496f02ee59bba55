/*
 * Tracks how long a subclass has stayed empty, so callers polling beenIdle can close it once the
 * configured idle limit has passed.
 */
package com.melnodor.liveview.server.table.sbcp;

import com.melnodor.liveview.client.LiveViewProperties;

public abstract class Expirable {
  private Long idleTime = null; 
  
  protected abstract boolean isEmpty();
  
  protected void idleClose() {
  }
  
  // True if it has been idle long enough to close.
  public boolean beenIdle() {
    // The first empty call only records the time and returns false; any non-empty call clears the
    // timer.
    boolean ret = false;
    if (!isEmpty()) {
      idleTime = null;
    } else if (idleTime == null) {
      idleTime = System.currentTimeMillis();
    } else if ((System.currentTimeMillis() - idleTime) > LiveViewProperties.ExternalConnection.MAX_IDLE_MS) {
      idleClose();
      ret = true;
    }
    return ret;
  }
  
  public abstract void close();
}
