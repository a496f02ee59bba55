/*
 * Merges several stack files into one output, keeping only the first record seen for each key. The
 * schema and key field come from the first file's header. Every input is streamed through a
 * StackFileReader, which yields tuples from each file's end backward, and the survivors go to a
 * temporary ".reverse" file. That file is then read back, which reverses the order once more, and
 * rewritten into the output before it is deleted. The number of duplicates dropped is returned.
 */
package com.melnodor.liveview.engine.stackrw;

import com.gs.collections.impl.set.mutable.UnifiedSet;
import com.gs.collections.impl.set.mutable.primitive.LongHashSet;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class CompressShard
{
    private List<String> filePaths = new ArrayList<String>();
    private StackFileWriter writer = null;
    private Schema headerSchema;
    private final String outputFile;
    /**
     * Keys seen so far across all inputs; only the set matching the key type is used, and a record
     * is kept only when add() reports its key as new.
     */
    private LongHashSet longKeySet = new LongHashSet();
    private UnifiedSet<String> stringKeySet = new UnifiedSet<String>();
    /**
     * Taken from the first file's schema but applied to every input's tuples, so all inputs must
     * share that field layout.
     */
    private int keyFieldIndex;
    private boolean keyIsString = false;
        
    private String keyFieldName = "CQSInternalID";
    private String cqsErrorName = "CQSErrorCode";

    /**
     * Page size in KB for both writers; the default 1024 gives 1,048,576-byte pages.
     */
    private int pageSizeKB = Util.getIntSystemProperty("liveview.persist.pagesizekb",1024);
        
    public CompressShard (List<String> filePaths, String outputFile)
    {
        this.filePaths = filePaths;
        this.outputFile = outputFile;
    }
    
    /**
     * The first path must exist and must hold a readable header, since get(0) supplies the schema
     * for the whole merge; an empty list fails there. Duplicates are counted across all files, so
     * for a repeated key the earlier path in the list wins.
     */
    public long compress () throws Exception
    {
        StackFileFormat.Header header;
        Tuple tuple;
        RandomAccessFile headerFile = new RandomAccessFile(filePaths.get(0), "r");
        long totalDropped = 0;
        try
        {
        header = StackFileFormat.Header.readHeader (headerFile);
        headerSchema = header.getSchema();
        keyFieldIndex = headerSchema.getField(keyFieldName).getIndex();
        // Any key type other than long is read with getString.
        if (! headerSchema.getField(keyFieldName).getCompleteDataType().equals(CompleteDataType.forLong()))
            keyIsString = true;
        }
        finally
        {
            headerFile.close();
        }
        writer = new StackFileWriter (outputFile + ".reverse", headerSchema, pageSizeKB * 1024);
        writer.setstorefileRollSizeMB(20480);
        try
        {
        for (String file : filePaths)
        {
            ShardReader sr = new ShardReader (file);
            try
            {
            long dropped = 0;
            // Within one file, tuples arrive last-written first, so the copy kept for a repeated
            // key is the one nearest that file's end.
            while ((tuple = sr.getTuple()) != null)
            {
                if (keyIsString)
                {
                    String id = tuple.getString(keyFieldIndex);
                    if (! stringKeySet.add(id))
                    {
                        totalDropped++;
                        dropped++;
                        continue;
                    }
                }
                else
                {
                    long id = tuple.getLong(keyFieldIndex);
                    if (! longKeySet.add(id))
                    {
                        totalDropped++;
                        dropped++;
                        continue;
                    }
                }
                // The key is recorded before this filter, so a record with error code -9999 is not
                // written, and any later record with the same key is still counted as a duplicate.
                if (tuple.isNull(cqsErrorName) || tuple.getInt(cqsErrorName) != -9999)
                    writer.submitTuple(tuple);
            }
            // The number logged is this file's duplicate count, not the number written.
            log(Msg.format("Compressed {0} records from {1}", dropped, file));
            }
            finally
            {
                sr.close();
            }
        }
        }
        finally
        {
            // The first writer must be closed before the second pass opens its file for reading.
            writer.close();
        }

        
        // Copy the intermediate (reversed) file into the final output file
        writer = new StackFileWriter (outputFile, headerSchema, pageSizeKB * 1024);
        try
        {
            // Reading the temporary file backward puts the records back in the order the inputs
            // were read.
            ShardReader sr = new ShardReader (outputFile + ".reverse");
            try
            {
                while ((tuple = sr.getTuple()) != null)
                {
                    writer.submitTuple(tuple);
                }
            }
            finally
            {
                sr.close();
            }
        }
        finally
        {
            writer.close();
        }
        File file = new File(outputFile + ".reverse");
        file.delete();
        return totalDropped;
    }
    
    /**
     * Opens one file, decodes it with that file's own header schema, and starts the reader thread
     * so getTuple can take tuples from its queue until it returns null. close logs an IOException
     * instead of throwing, so the exception that ended a read loop is not replaced.
     */
    private class ShardReader
    {
        private final StackFileReader reader;
        private final String fileName;

        protected ShardReader (String fileName) throws StreamBaseException,
            IOException
        {
            this.fileName = fileName;
            reader = new StackFileReader (fileName);
            reader.setRuntimeSchema(reader.getSchema());
            reader.start();
        }

        Tuple getTuple () throws Exception
        {
            return reader.readTuple();
        }

        void close ()
        {
            try
            {
                reader.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    private void log (String msg)
    {
        System.out.println(msg);
    }
}
