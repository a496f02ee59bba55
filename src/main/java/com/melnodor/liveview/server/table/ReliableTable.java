package com.melnodor.liveview.server.table;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.event.publisher.PubStatusEvent;
import com.melnodor.liveview.server.event.publisher.listener.PubListener;
import com.melnodor.liveview.server.table.publisher.TablePublisher;

/**
 *
 * A Table specific to queries which have reliable input.
 *
 */
public interface ReliableTable extends Table {

  /** Get status data about this publisher, if already registered */
  public PubStatusEvent getPublisherStatus(String publisherName) throws LiveViewException;

  /**
   * The listener is registered against a specific publisher.
   */
  public void addListener(TablePublisher publisher, PubListener pubListener) throws LiveViewException;

  /**
   * Pass the same publisher and listener pair that was used when adding.
   */
  public void removeListener(TablePublisher publisher, PubListener pubListener) throws LiveViewException;

  public String getName();

}
