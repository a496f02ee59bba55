/*
 * Reads a stack file backward from its end on a background thread and passes decoded tuples to
 * callers through a bounded queue. run() fills a read-ahead buffer from the file's tail via
 * seekReadStart and peels records off the buffer's end using each record's trailing length. For
 * each record it checks the magic and an Adler-32 checksum of the payload, gunzipped when
 * compression is on, then queues the page's tuples last-first. Callers construct the reader, set a
 * runtime schema, call start(), take tuples from readTuple() until it returns null, then call
 * close(). The queue, done and shutdownComplete are shared between the caller and the thread.
 */
package com.melnodor.liveview.engine.stackrw;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.Adler32;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StackFileReader extends Thread
{
    private Logger logger = LoggerFactory.getLogger(getClass());
    
    private final RandomAccessFile file;
    private final String fileName;
    private final Schema        headerSchema;
    private Schema        runtimeSchema;
    private final int           pageSize;
    private final byte[]        page;
    private final ByteBuffer pageBuffer;

    /**
     * On disk a data record is an int GOOD_PAGE magic, a payload of N bytes, an 8-byte Adler-32 of
     * the uncompressed payload, and an int N, so each record spans N + 16 bytes.
     */
    private final int OFFSET_SIZE = 4;
    private final int ADLER32_SIZE = 8;
    private final int MAGIC_SIZE = 4;
    private final int TOTAL_OVERHEAD_SIZE = ADLER32_SIZE + MAGIC_SIZE + OFFSET_SIZE;
    
    /**
     * File offset ending the part not yet read into the buffer. After a full-buffer read it holds
     * one less than that read's start, and 0 means everything from pageSize on has been read.
     */
    private long        currentEnd;
    private int         pageOffset;
    
    private final int maxTupleQueueSize = Util.getIntSystemProperty
        ("liveview.stackreader.max.tuple.queue.size", 100000);
    /**
     * put() blocks the reader thread once this many tuples are waiting, so the consumer sets the
     * pace.
     */
    private LinkedBlockingQueue<Tuple> tupleQueue = new LinkedBlockingQueue<Tuple>(maxTupleQueueSize);
    
    private TupleCopier tupleCopier = null;
    
    /**
     * No page carries a flag saying whether it is compressed; this setting decides for every page,
     * so it has to match how the file was written.
     */
    private final boolean COMPRESS = Util.getBooleanSystemProperty("liveview.persistence.compress.enable", true); 
    
    //
    // Read ahead buffer - amount to read before attempting to read sub-pages.
    //
    
    private final int readAheadSize = Util.getIntSystemProperty
        ("liveview.stackreader.readahead.size", 1024*1024);
    
    /**
     * A record fits only when N + 16 is less than readAheadSize; a larger one is reported as
     * corrupt and reading stops.
     */
    private byte[] readAheadBuf = new byte[readAheadSize];
    
    private Adler32 adler32 = new Adler32();
    
    /**
     * Set by close() to end the run loop; run() sets shutdownComplete as its last step, which
     * tells readTuple that no more tuples will arrive.
     */
    AtomicBoolean done = new AtomicBoolean(false);
    AtomicBoolean shutdownComplete = new AtomicBoolean(false);

    /**
     * If reading the header throws, the file is closed and the exception propagates. Reading
     * starts at the file length, the top of the stack.
     */
    public StackFileReader (String filename) throws StreamBaseException, IOException
    {
        this.fileName = filename;
        file = new RandomAccessFile(filename, "r");
        StackFileFormat.Header header;
        boolean headerRead = false;
        try
        {
            header = StackFileFormat.Header.readHeader(file);
            headerRead = true;
        }
        finally
        {
            if (!headerRead)
            {
                try { file.close(); } catch (IOException ce) { /* keep the original exception */ }
            }
        }
        headerSchema = header.getSchema();
        runtimeSchema = headerSchema;
        pageSize     = header.getPageSize();
        page = new byte[pageSize];
        pageBuffer = ByteBuffer.wrap(page);
        currentEnd = file.length(); // Start at end of file - this is a stack after all.
        pageOffset = 0;
   }
    
    /**
     * Creates a copier from s to s; if that fails, a warning is logged and any earlier copier is
     * kept. run() reads these fields without synchronisation; CompressShard and StackFileDump both
     * set them before start().
     */
    public void setRuntimeSchema (Schema s)
    {
        this.runtimeSchema = s;
        try
        {
            this.tupleCopier = new TupleCopier(s, s, true);
        }
        catch (TupleException e)
        {
            logger.warn(Msg.format("Could not make tuplecopier ({0})", fileName));
        }
    }
    
    /**
     * Waits in 100 ms polls and returns null only after run() has finished and the queue is empty.
     * The untimed poll after the flag catches a tuple queued just before the flag was set. If
     * start() was never called, the flag is never set, so an empty queue makes this loop forever.
     */
    public Tuple readTuple () throws Exception
    {
        Tuple t;
        while (true)
        {
            t = tupleQueue.poll(100, TimeUnit.MILLISECONDS);
            if (t != null)
                break;
            if (shutdownComplete.get())
            {
                t = tupleQueue.poll();
                if (t != null)
                    break;
                else
                    return null;
            }
        }
        return t;
    }
    
    /**
     * The number of tuples queued right now, not the number left in the file.
     */
    public int size ()
    {
        return tupleQueue.size();
    }

    @Override
    public void run ()
    {
        ByteBuffer readAheadBB = ByteBuffer.wrap(readAheadBuf);
        int bufferEnd = 0; // End point of current file read -- where to start looking for complete pages
        int index;
        String shortName;
        // Strips the directory, split on either separator, only to build the thread name.
        if ((index = fileName.lastIndexOf("\\")) != -1)
            shortName = fileName.substring(index + 1);
        else if ((index = fileName.lastIndexOf("/")) != -1)
            shortName = fileName.substring(index + 1);
        else
            shortName = fileName;
        setName("StackFileReader-" + shortName);

        while (! done.get())
        {
            long adler = 0;
            try
            {
                boolean first = true;
                int pageOffsetBack = 0;
                while (true)
                {
                    // Fewer than 4 bytes cannot hold a length field; they are handed to
                    // seekReadStart so they are read again at the end of the next buffer.
                    if (bufferEnd < OFFSET_SIZE)
                        bufferEnd = seekReadStart(bufferEnd);
                    // Are we at the head of the file?
                    if (bufferEnd == 0)
                        break;
                    // The last 4 buffered bytes are the payload length N of the record ending
                    // there.
                    readAheadBB.position(bufferEnd - OFFSET_SIZE);
                    pageOffsetBack = readAheadBB.getInt();
                    // The whole record is in the buffer only if it starts after index 0. When
                    // currentEnd is 0 there are no earlier bytes to read, so it goes ahead anyway.
                    if (bufferEnd - (pageOffsetBack + TOTAL_OVERHEAD_SIZE) > 0 || currentEnd == 0)
                        break;
                    else
                    {
                        if (first)
                        {
                            // First record that does not fit: skip the partial page and read again.
                            first = false;
                            // Gives the bufferEnd unused bytes back to currentEnd, where the +1
                            // undoes seekReadStart's -1, so the next read ends exactly at this
                            // record's end.
                            currentEnd += bufferEnd + 1;
                            bufferEnd = 0;
                        }
                        else
                        {
                            // It happened again after re-reading: treat the file as corrupt.
                            logger.warn(Msg.format("Corrupt restore file, record size {0}. ({1})", pageOffsetBack, fileName));
                            bufferEnd = 0;
                            break;
                        }
                    }
                }
                
                // Reached at the head of the file or after a corrupt record; in both cases the
                // thread stops reading.
                if (bufferEnd == 0)
                    break;
                
                // 
                // At this point we have a good size. Skip to the end of the next page.
                //
                readAheadBB.position(bufferEnd - (ADLER32_SIZE + MAGIC_SIZE));
                // The stored Adler-32 occupies the 8 bytes just before the length field.
                adler = readAheadBB.getLong();
                // bufferEnd now points at the record's magic. This also consumes the record, so
                // each continue below skips it.
                bufferEnd -= pageOffsetBack + TOTAL_OVERHEAD_SIZE;

                readAheadBB.position(bufferEnd);
                int magic = readAheadBB.getInt();
                if (magic != StackFileFormat.GOOD_PAGE)
                {
                    logger.warn(Msg.format("Page incompletely flushed, skipping. ({0})", fileName));
                    continue;
                }
                // The payload starts right after the 4-byte magic, where getInt left the position.
                ByteArrayInputStream bIS = new ByteArrayInputStream(readAheadBuf, readAheadBB.position(), pageOffsetBack);
                int actualSize = 0;
                if (COMPRESS)
                {
                    GZIPInputStream zipStream = null;
                    try
                    {
                        zipStream = new GZIPInputStream(bIS);
                        int unzippedSize = 0;
                        // Decompressed output is capped at pageSize bytes; once maxReadSize
                        // reaches 0, read returns 0 and the loop ends.
                        int maxReadSize =  pageSize;
                        while(true)
                        {
                            unzippedSize = zipStream.read(page, actualSize, maxReadSize);
                            if (unzippedSize <= 0)
                                break;
                            else
                            {
                                maxReadSize -= unzippedSize;
                                actualSize += unzippedSize;
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        logger.warn(Msg.format("StackFileReader gzip ({0})", fileName), e);
                        if (zipStream != null)
                        {
                            try { zipStream.close(); } catch (IOException ce) { /* already failed */ }
                        }
                        continue;
                    }
                    zipStream.close();
                    bIS.close();
                }
                else
                {
                    pageBuffer.clear();
                    // Without compression the payload is copied into page as it is.
                    pageBuffer.put(readAheadBuf, readAheadBB.position(), pageOffsetBack);
                    actualSize = pageOffsetBack;
                }
                
                
                adler32.reset();
                // In both modes the checksum is taken over the uncompressed payload held in page.
                adler32.update(pageBuffer.array(), 0, actualSize);
                long calcAdler = adler32.getValue();
                if (calcAdler != adler)
                {
                    logger.warn(Msg.format("Checksum failure at offset {0}, dropping page. ({1})", currentEnd, fileName));
                    continue;
                }
                // A page holds tuple bytes each followed by their int size, so walking back from
                // the end yields the tuples last-first.
                pageOffset = actualSize;
                while (pageOffset > 0)
                {
                    pageOffset -= OFFSET_SIZE;
                    pageBuffer.position(pageOffset);
                    int tupleSize = pageBuffer.getInt();
                    pageOffset -= tupleSize;
                    // Example: in a 30-byte page ending with size 10, pageOffset goes from 30 to
                    // 26, the size 10 is read at 26, and the tuple starts at 16.
                    Tuple t = runtimeSchema.createReadOnlyTuple (page, pageOffset);
                    Tuple ret;
                    // The copy gives each queued tuple its own newly created tuple instead of the
                    // one built from page, which the next record overwrites.
                    if (tupleCopier != null)
                    {
                        ret = runtimeSchema.createTuple();
                        tupleCopier.copyTuple(t, ret);
                    }
                    else
                    {
                        ret = t;
                    }
                    // put blocks while the queue is full; close interrupts that wait.
                    tupleQueue.put(ret);
                }
               
                // Keep going while the buffer still holds bytes or the file still has unread data.
                if (bufferEnd != 0 || currentEnd != 0)
                    continue;
                else
                    break;
            }
            catch (InterruptedException e)
            {
                // An interrupt from close() lands here, and the outer loop then sees done and
                // exits. The remaining tuples of a page interrupted mid-queue are not queued.
                logger.debug(Msg.format("StackFileReader ({0})", fileName), e);
                // continue on
            }
            catch (Exception e)
            {
                logger.debug(Msg.format("StackFileReader ({0})", fileName), e);
                // fall through and die
                logger.warn(Msg.format("StackFileReader run loop ({0})", fileName), e);
                // Any other exception stops the thread; shutdownComplete is still set below, so
                // readTuple then returns null.
                break;
            }
        }
        shutdownComplete.set(true);
    }
    
    /**
     * Loads the next chunk below currentEnd into readAheadBuf and returns how many bytes at its
     * start are valid. adjust is the count of leftover bytes; adding them back, plus one to undo
     * the earlier -1, makes them part of the new read. While more than a buffer's worth lies above
     * the header page, it reads readAheadSize bytes ending at currentEnd. Otherwise it reads from
     * pageSize, returns currentEnd - pageSize and sets currentEnd to 0.
     */
    private int seekReadStart(int adjust) throws IOException
    {
        if (adjust > 0)
            this.currentEnd += adjust + 1;
        long nextRead;
        // Example with both sizes 1,048,576 and currentEnd 10,000,000: bytes 8,951,424 to
        // 9,999,999 are read, currentEnd becomes 8,951,423 and 1,048,576 is returned; a later
        // adjust of 3 makes currentEnd 8,951,427.
        if (currentEnd - pageSize > readAheadSize)
        {
            nextRead = currentEnd - readAheadSize;
            currentEnd = nextRead - 1;
        }
        else
            nextRead = pageSize;
        file.seek(nextRead);
        int read = file.read(readAheadBuf);
        if (nextRead == pageSize)
        {
            int ret = (int)(currentEnd - (pageSize));
            if (ret == 0)
            {
                currentEnd = 0; // Done reading
            }
            else if (read < ret)
            {
                logger.warn (Msg.format("Expected at least {0}, got {1} bytes read", ret, read));
                currentEnd = 0;
            }
            else
                currentEnd = 0; // Done reading
            return ret;
        }
        else
        {
            if (read != readAheadSize)
                logger.warn (Msg.format("Expected {0}, got {1} bytes read", readAheadSize, read));
            return readAheadSize;
        }
    }

    /**
     * Sets done and interrupts a blocked put, then waits up to 100 × 100 ms, about 10 s, for run()
     * to finish, and closes the file whether or not it has.
     */
    public void close () throws IOException
    {
        done.set(true);
        interrupt();
        int limit = 100;
        while ((! shutdownComplete.get()) && limit-- > 0)
            Util.sleep(100);
        file.close();
    }
    
    /**
     * Always the header's schema, even after setRuntimeSchema.
     */
    public Schema getSchema ()
    {
        return headerSchema;
    }
}
