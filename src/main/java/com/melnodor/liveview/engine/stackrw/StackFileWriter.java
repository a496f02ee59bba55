/*
 * Persists tuples to a paged store file from a background thread. submitTuple only enqueues, and
 * the Flusher thread serializes each queued tuple into an in-memory page as its bytes plus a
 * 4-byte length. The page is written as a frame of marker, payload (gzip by default), Adler-32
 * checksum of the uncompressed bytes and payload length when it fills, when the flush interval
 * passes, or when shutdown drains the queue. After a forced write the flusher reports each
 * publisher's latest tuple and may roll the file to a timestamped .restore file. close raises a
 * shutdown flag and polls for the flusher's completion flag.
 */
package com.melnodor.liveview.engine.stackrw;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.GetStackTrace;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.Adler32;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StackFileWriter {

  /**
   * Callback run on the flusher thread after a page is forced to disk, once per publisher ID, with
   * the latest tuple stored for that ID.
   */
  public interface FlushNotification {
    public void tupleFlushed(Tuple tuple);
  }

  private FlushNotification flushNotification = null;
  private final Schema schema;
  /**
   * Index of the PublisherID field in the schema, read from each tuple to key publisherFlushedMap.
   */
  private final int publisherIDField;
  private RandomAccessFile file;
  /**
   * Reused serialization buffer: it is reset before each tuple, and its position afterwards is the
   * tuple's byte size.
   */
  private final ByteOrderedDataOutput tupleBODO;
  private final Logger logger;
  private Adler32 adler32 = new Adler32();
  /**
   * Set by close; the flusher keeps looping until this is set and the queue is empty.
   */
  private AtomicBoolean requestShutdown = new AtomicBoolean(false);
  /**
   * Set by the flusher as its last step, after the file is closed, whichever way run ends; close
   * polls it.
   */
  private AtomicBoolean flushComplete = new AtomicBoolean(false);
  private Thread flusherThread = null;
  /**
   * Milliseconds between time-based flushes of a partial page. With 0, pages are written only when
   * full or at shutdown.
   */
  private int flushInterval = 0;
  /**
   * Age limit in seconds before a roll; the default 60*60*12 is 43200 s, compared as 43,200,000
   * ms.
   */
  private int storefileRollIntervalS =
      Util.getIntSystemProperty("liveview.store.rollinterval.s", 60 * 60 * 12);
  /**
   * Roll threshold in whole megabytes of file length.
   */
  private int storefileRollSizeMB =
      Util.getIntSystemProperty("liveview.store.file.max.mb", 100);

  private final int pageSize;
  private int pageCount = 0;
  private LinkedBlockingQueue<Tuple> tupleQueue = new LinkedBlockingQueue<Tuple>();
  /**
   * Queue backlog above which a flush inside the interval skips the disk force, the notifications
   * and the roll checks.
   */
  private final int FLUSHER_BUSY_LIMIT =
      Util.getIntSystemProperty("liveview.persistence.flush.busy.limit", 10000);
  private final boolean COMPRESS =
      Util.getBooleanSystemProperty("liveview.persistence.compress.enable", true);
  /**
   * Character cap on the logged text of a dropped oversized tuple.
   */
  private final int MAX_TUPLE_SIZE_TO_LOG;
  private ByteArrayOutputStream bAOutStream = null;
  /**
   * Most recent tuple taken from the queue for each publisher ID; a newer tuple from the same
   * publisher replaces the older entry.
   */
  private ConcurrentHashMap<String, Tuple> publisherFlushedMap =
      new ConcurrentHashMap<String, Tuple>();

  private class Flusher extends Thread {
    private ByteBuffer currentPage;
    private long lastFlush = 0;
    private long lastRoll = System.currentTimeMillis();

    @Override
    public void run() {
      try {

        currentPage = ByteBuffer.allocate(pageSize);
        // Keeps running after shutdown is requested until the queue is empty.
        while (requestShutdown.get() == false || tupleQueue.size() > 0) {
          Tuple tuple = null;
          try {
            // The 100 ms timeout lets the loop recheck the shutdown flag and the flush interval
            // while no tuples arrive.
            tuple = tupleQueue.poll(100, TimeUnit.MILLISECONDS);
          } catch (InterruptedException e) {
            logger.debug(getName(), e);
          }
          if (tuple != null) {
            tupleBODO.reset();
            tuple.serialize(tupleBODO);
            int tupleSize = tupleBODO.getPosition();

            // check if the tuple is too large to fit into a page. if yes, we
            // will not store that tuple but send a warning message.
            if (tupleSize > pageSize - 4) {
            	logger.error(String.format("Tuple size is %s which greater then configured page size %s. Dropping this tuple.", tupleSize, pageSize));
            	String tupleString = tuple.toString();
            	// Only the first MAX_TUPLE_SIZE_TO_LOG characters of the tuple text are logged.
            	logger.error(tupleString.substring(0, Math.min(tupleString.length(), MAX_TUPLE_SIZE_TO_LOG)));
            	continue;
            }
            int spaceRemaining = spaceRemaining();
            // A tuple that does not fit ends the current page first, so a tuple is not split
            // across pages. With pageSize 4096 and 4000 bytes used, spaceRemaining is 96 - 12 =
            // 84, so a 100-byte tuple goes to a fresh page.
            if (tupleSize > spaceRemaining) {
              flushPage();
            }
            try {
              // Recorded before the tuple is written to the page. If the publisher ID cannot be
              // read, the error is logged at debug level and the tuple is still stored.
              publisherFlushedMap.put(tuple.getString(publisherIDField), tuple);
            } catch (Exception e) {
              logger.debug(Msg.format("exception trying to get publisher ID {0} ({1}", tuple, e
                  .getMessage()));
            }
            // Each entry is the serialized tuple followed by its length as an int.
            currentPage.put(tupleBODO.getBuffer(), 0, tupleSize);
            currentPage.putInt(tupleSize);
          }
          // Time-based flush of whatever the page holds, checked on every loop pass, including
          // passes where the poll returned nothing.
          if (flushInterval > 0 && System.currentTimeMillis() - lastFlush > flushInterval) {
            lastFlush = System.currentTimeMillis();
            flushPage();
          }
        }
        // Runs on normal exit only. After a Throwable, the catch below logs and closes the file.
        flushPage(); // Don't forget the last page!
        try {
          file.close();
        } catch (IOException e) {
          logger.debug(getName(), e);
          logger.warn(Msg.format("Error closing file: {0}, {1}", fileName, e.getMessage()));
        }

      } catch (Throwable t) {
    	logger.error(String.format("Table log flusher thread exiting. Error on %s, exception %s.", fileName, t.getMessage()));
    	logger.error(String.format("%s", com.melnodor.sb.util.Util.join("\n", t.getStackTrace())));
        try {
          file.close();
        } catch (IOException e) {
          logger.debug(getName(), e);
        }
      }
      // Reached on both normal and error exit, so flushComplete is set even when the flusher
      // fails.
      file = null;
      flushComplete.set(true);
    }

    /**
     * Writes the current page as one frame and clears it, then handles the disk force, the
     * acknowledgements and any roll.
     */
    private void flushPage() {
      // position is where the writing has gotten to
      int position = currentPage.position();
      // An empty page writes nothing and leaves pageCount and lastFlush unchanged.
      if (position <= 0) {
        return;
      }
      pageCount++;
      // The checksum covers the uncompressed page bytes and is computed before compression.
      adler32.reset();
      adler32.update(currentPage.array(), 0, position);
      long adler = adler32.getValue();
      byte[] gzPayload = null;
      // With compression, position is replaced by the gzip length so the trailing length int
      // matches the bytes actually written. A compression error is logged, and whatever reached
      // the stream is still written.
      if (COMPRESS) {
        bAOutStream.reset();
        GZIPOutputStream zipStream = null;
        try {
          zipStream = new GZIPOutputStream(bAOutStream);
          zipStream.write(currentPage.array(), 0, position);
        } catch (IOException e) {
          logger.debug(getName(), e);
          logger.warn(Msg
              .format("Error compressing page {0}, e: {1} ({2})", pageCount, e.getMessage(),
                  fileName));
        } finally {
          if (zipStream != null) {
            try {
              zipStream.close();
            } catch (IOException e) {
              logger.debug(getName(), e);
              logger.warn(Msg.format(
                  "Error closing compressed page {0}, e: {1} ({2})", pageCount,
                  e.getMessage(), fileName));
            }
          }
          try {
            bAOutStream.close();
          } catch (IOException e) {
            logger.debug(getName(), e);
            logger.warn(Msg.format(
                "Error closing ByteArrayOutputStream page {0}, e: {1} ({2})",
                pageCount, e.getMessage(), fileName));
          }
        }
        // Read after zipStream is closed, which finishes the gzip trailer.
        gzPayload = bAOutStream.toByteArray();
        position = gzPayload.length;
      }
      try {
        // Frame layout: marker int, payload, 8-byte checksum, 4-byte payload length.
        file.writeInt(-17973521); // page start marker
        if (COMPRESS) {
          file.write(gzPayload);
        } else {
          file.write(currentPage.array(), 0, position);
        }
        file.writeLong(adler);
        file.writeInt(position);

        // Under backlog within the interval, the frame is written but not forced. No notifications
        // are sent, no roll is checked and lastFlush is not refreshed.
        if (flushInterval > 0 && tupleQueue.size() > FLUSHER_BUSY_LIMIT &&
            System.currentTimeMillis() - lastFlush < flushInterval) {
          currentPage.clear();
          return;
        }

        // Forces file content, but not metadata, to the device before tuples are acknowledged.
        file.getChannel().force(false);

        //This is for persistence acknowledgement
        if ( flushNotification != null && ! publisherFlushedMap.isEmpty() ) {
          Collection<Tuple> lastPubTuples = publisherFlushedMap.values();
          for ( Tuple t : lastPubTuples ) {
        	flushNotification.tupleFlushed( t );
          }
        }

        // Integer division: a 100.9 MB file counts as 100 and does not exceed the default of 100,
        // so rolling starts at 101 MB.
        long fileSizeMB = file.getFilePointer() / (1024 * 1024);
        if (fileSizeMB > storefileRollSizeMB) {
          rollStore(Msg.format("{0}MB exceeds configured roll size {1}MB", fileSizeMB,
              storefileRollSizeMB));
        }
        // Size-triggered rolls don't reset lastRoll, so the age roll still counts from the last
        // age roll or from thread start.
        if (System.currentTimeMillis() - lastRoll > storefileRollIntervalS * 1000) {
          lastRoll = System.currentTimeMillis();
          rollStore(Msg
              .format("roll internal {0}S, size is {1}MB", storefileRollIntervalS, fileSizeMB));
        }
      } catch (IOException e) {
        logger.debug(getName(), e);
        logger.warn(Msg.format("failed to flush data to disk: {0}, {1}", fileName, e.getMessage()));
      }
      // Cleared even after an IOException, so a page that failed to write is dropped.
      currentPage.clear();
      lastFlush = System.currentTimeMillis();
    }

    /**
     * Closes the store, renames it aside and reopens fileName. The new name drops the last three
     * characters of fileName and adds _<milliseconds>.restore, so orders.st becomes
     * orders_<ms>.restore.
     */
    private void rollStore(String message) {
      long timeStamp = new Date().getTime();
      File dest =
          new File(fileName.substring(0, fileName.length() - 3) + "_" + timeStamp + ".restore");
      
      logger.info(Msg.format( "Rolling file {0} to {1} because {2}", fileName, dest.getAbsolutePath(), message));
      
      try {
        file.close();
      } catch (IOException e) {
        logger.debug(getName(), e);
        logger.warn(Msg.format("Exception closing {0} ({1})", fileName, e.getMessage()));
      }

      File dbFile = new File(fileName);
      // An existing file with that name is deleted so the rename can take its place.
      if (dest.exists()) {
        logger.warn(Msg.format("While renaming {0}, found already existing {1}", fileName, dest
            .getAbsolutePath()));
        dest.delete();
      }
      boolean renamed = dbFile.renameTo(dest);
      try {
        file = new RandomAccessFile(fileName, "rw");
        // If the rename failed, the old file is reopened and appended to at its end, with no new
        // header.
        if (!renamed) {
          logger.warn(Msg.format("Failed to rename {0} to {1}", fileName, dest.getAbsolutePath()));
          file.seek(file.length());
          return;
        }
        // After a successful rename the reopened file is new, so a header is written and page
        // frames begin at offset pageSize.
        new StackFileFormat.Header(schema, pageSize).writeHeader(file);
        file.seek(pageSize);
      } catch (Exception e) {
        logger.debug(getName(), e);
        logger.warn(Msg.format("Exception opening new store file {0} ({1})", fileName, e
            .getMessage()));
      }
    }

    private int spaceRemaining() {
      // Keeps 12 bytes of the page in reserve; on an empty 4096-byte page this reports 4084.
      return currentPage.remaining() - 12; // int length pointer + checksum
    }

  }
  /**
   * This path is reopened under the same name after each roll.
   */
  private final String fileName;

  public StackFileWriter(String filename, Schema schema, int pageSize) throws StreamBaseException,
      IOException {
    this(filename, schema, pageSize, null);
  }

  /**
   * Opens fileName for read-write and writes the header at the start. It then places the file
   * pointer at pageSize so page frames follow the header area, and starts the flusher last, after
   * every field it reads is set.
   */
  public StackFileWriter(String filename, Schema schema, int pageSize,
      FlushNotification flushNotification) throws StreamBaseException, IOException {

    this.logger = LoggerFactory.getLogger(getClass());
    this.schema = schema;
    this.fileName = filename;
    this.flushNotification = flushNotification;
    this.file = new RandomAccessFile(fileName, "rw");
    this.tupleBODO = new ByteOrderedDataOutput(5000, StackFileFormat.BYTE_ORDER);
    this.pageSize = pageSize;

    // The default is 90% of pageSize, e.g. 3686 characters for a 4096-byte page.
    this.MAX_TUPLE_SIZE_TO_LOG = Util.getIntSystemProperty("liveview.persistence.max.tuple.size.to.log", (int)(pageSize*0.9));
    this.bAOutStream = new ByteArrayOutputStream(5000);
    new StackFileFormat.Header(schema, pageSize).writeHeader(file);
    this.publisherIDField = schema.getFieldIndex("PublisherID");
    file.seek(pageSize);

    flusherThread = new Flusher();
    flusherThread.start();
  }

  /**
   * Non-positive values are ignored, and the previous interval stays.
   */
  public void setFlushInterval(int flushInterval) {
    if (flushInterval <= 0)
      return;
    this.flushInterval = flushInterval;
  }

  public void setstorefileRollSizeMB(int sizeMB){
	  this.storefileRollSizeMB = sizeMB;
  }

  /**
   * Enqueues without blocking; serialization and writing happen on the flusher thread.
   */
  public void submitTuple(Tuple tuple) {
    tupleQueue.add(tuple);
  }

  /**
   * Clearing the callback first stops acknowledgements for the final pages. The wait polls every
   * 50 ms, up to liveview.stackwriter.flushwait times (default 200, so 10 s). It returns with a
   * warning even if the flusher is still running.
   */
  public void close() throws IOException {
    flushNotification = null;
    requestShutdown.set(true);
    int waitLoop = Util.getIntSystemProperty("liveview.stackwriter.flushwait", 200);
    boolean gotComplete = false;
    for (int i = 0; i < waitLoop; i++) {
      Util.sleep(50);
      if (flushComplete.get()) {
        gotComplete = true;
        break;
      }
    }
    if (!gotComplete) {
      logger.warn(Msg.format("Flush of {0} did not complete in {1} seconds", fileName,
          waitLoop * 50 / 1000));
      logger.debug(Util.join("\n", GetStackTrace.get()));
    }
    
  }

  /**
   * Counts tuples queued but not yet taken by the flusher; tuples already in the current page are
   * not included.
   */
  public int size() {
    return tupleQueue.size();
  }

}
