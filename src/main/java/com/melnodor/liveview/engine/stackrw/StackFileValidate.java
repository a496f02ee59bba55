/*
 * Command-line check that walks a stack file's records backward from its end using only each
 * record's trailing length. It counts the records and prints the count, the file size, and that
 * size as a percentage of count × pageSize. It does not check magic values or checksums.
 */
package com.melnodor.liveview.engine.stackrw;

import com.melnodor.sb.util.Msg;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class StackFileValidate
{
    public static void main (String[] args)
    {
        if (args.length != 1)
        {
            log ("You must supply the path name to a restore file");
            return;
        }
        String pathName = args[0];
        byte[] pointerBuf = new byte[4];
        ByteBuffer BB = ByteBuffer.wrap(pointerBuf);
        try
        {
            RandomAccessFile file = new RandomAccessFile(pathName, "r");
            StackFileFormat.Header header = StackFileFormat.Header.readHeader(file);
            int pageSize = header.getPageSize();
            long currentEnd = file.length();
            long fileSize = currentEnd;
            // Points at the last record's length field. Subtracting 16 and then N below lands on
            // the previous record's length field, since each record spans N + 16 bytes.
            currentEnd -= 4;
            int pageCount = 0;
            while (currentEnd > pageSize)
            {
                pageCount++;
                file.seek(currentEnd);
                currentEnd -= 4+8+4;
                int pSize = file.read(pointerBuf);
                if (pSize != 4)
                    log ("Read Bad!");
                int buffSize = BB.getInt();
                currentEnd -= buffSize;
                BB.clear();
            }
            // Example: 3 records, 1,048,576-byte pages and a 1,572,864-byte file give 50; the file
            // size includes the header page.
            double compress = pageCount == 0 ? 0 : ((double)fileSize / (double)(pageCount * pageSize)) * 100;
            log(Msg.format("Page count: {0} file size: {1} reduced to: {2}%", pageCount, fileSize, (int) compress));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    private static void log (String msg)
    {
        System.out.println(msg);
    }

}
