/*
 * Defines the stack file header and the constants its data records use. The header fills the first
 * page of the file: a length-prefixed magic string, the protocol version, the page size, and the
 * length-prefixed schema XML. Its ints are written big-endian by ByteBuffer and read back with
 * RandomAccessFile.readInt, which is also big-endian. readHeader checks the magic and the version
 * and rebuilds the Schema. writeHeader rejects a header that does not fit in one page and writes a
 * full page, so data records start at offset pageSize.
 */
package com.melnodor.liveview.engine.stackrw;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StackFileFormat
{
    public static final int PROTOCOL_VERSION = Protocol.PROTOCOL_VERSION;

    private static final String MAGIC_STRING = "Streambase Stack File Writer";
    
    /**
     * Encoded with the platform default charset; readHeader compares the bytes it reads against
     * this array.
     */
    public static final byte[] MAGIC_BYTES = MAGIC_STRING.getBytes();
    
    /**
     * StackFileReader expects this int at the start of each data record and skips any record where
     * it differs.
     */
    public static final int GOOD_PAGE = 0xfeedbeef;
    public static final int BAD_PAGE = 0xdeadbeef;
    
    public static final ByteOrder BYTE_ORDER = ByteOrder.nativeOrder();
               
    private StackFileFormat ()
    {
        // Do nothing.
    }

    public static class Header
    {
       
        private final Schema schema;
        private final int pageSize;

        public Header (Schema schema, int pageSize)
        {
            this.schema = schema;
            this.pageSize = pageSize;
        }

        public Schema getSchema ()
        {
            return schema;
        }

        public int getPageSize ()
        {
            return pageSize;
        }

        /**
         * Seeks to offset 0 whatever the file's current position. It throws StreamBaseException on
         * a wrong magic, a protocol version other than PROTOCOL_VERSION, or a short schema read.
         */
        public static Header readHeader (RandomAccessFile file)
            throws StreamBaseException, IOException
        {
            file.seek (0);
            
            // For the built-in magic this is 28, so the fixed fields before the schema length take
            // 4 + 28 + 4 + 4 = 40 bytes.
            int magicSize = file.readInt();
            byte[] magic = new byte[magicSize];
            int readSize = file.read(magic);
            
            if ((readSize != magicSize) || (Util.compare(magic, MAGIC_BYTES) != 0))
            {
                throw new StreamBaseException(Msg.format
                      ("Magic doesn''t match expected {0} got {1}", Util.quote(MAGIC_STRING), Util.quote(new String(magic))));
            }
            
            int protocol = file.readInt();
            if (protocol != PROTOCOL_VERSION)
            {
                throw new StreamBaseException (Msg.format
                    ("Wrong protocol version, expected {0} got {1}",
                     PROTOCOL_VERSION, protocol));

            }
            int pageSize = file.readInt ();

            int schemaSize = file.readInt ();
            byte[] schemaBytes = new byte[schemaSize];
            // A single read() may return fewer bytes than asked for; that is reported as a short
            // read, not retried.
            int bytesRead = file.read (schemaBytes);
            if (bytesRead != schemaSize)
            {
                throw new StreamBaseException(Msg.format
                        ("Short read of {0} bytes instead of {1} when reading schema",
                         bytesRead, schemaSize));
            }
            String xmlSchema = new String (schemaBytes);
            Msg.debug ("xmlSchema is {0}", xmlSchema);
            Schema schema = new Schema (xmlSchema);
            return new Header (schema, pageSize);
        }
    
        /**
         * Overwrites the first pageSize bytes of the file, padded with zeros after the schema,
         * then forces the content to disk; force(false) does not also force file metadata.
         */
        public void writeHeader (RandomAccessFile file) throws StreamBaseException, IOException
        {
            // Serialize the Xml version of the schema and see if it fits in a single (logical) page. The schema is the
            // only thing kept there, so there better be enough room.
            
            ByteBuffer page = ByteBuffer.allocate(pageSize);

            page.putInt(MAGIC_BYTES.length);
            page.put(MAGIC_BYTES);
            page.putInt (PROTOCOL_VERSION);
            page.putInt (pageSize);
            byte[] schemaBytes = Xml.serialize (schema.as_xml ()).getBytes ();
            // Counts the 4-byte schema length too. With 1,048,576-byte pages, headerSize = 44 +
            // schema length, and it must stay strictly below pageSize, so a schema of up to
            // 1,048,531 bytes fits.
            int headerSize = page.position() + 4 + schemaBytes.length;
            
            if (headerSize >= pageSize)
                throw new StreamBaseException(Msg.format
                      ("Header size {0} does not fit in page size {1}", (headerSize + 1), pageSize));
            
            page.putInt (schemaBytes.length);
            page.put (schemaBytes);
            
            file.seek(0);
            file.write(page.array());
            file.getChannel().force(false);
        }
    }

}
