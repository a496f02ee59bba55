package com.melnodor.liveview.server.table.ha;

import com.melnodor.liveview.client.LiveViewException;

/**
 * Like a {@link java.util.function.Consumer} but with exceptions
 */
public interface LVConsumer<T> {
  /**
   * Lets callers pass a connect function that fails with LiveViewException.
   */
  void accept(T x) throws LiveViewException;
}
