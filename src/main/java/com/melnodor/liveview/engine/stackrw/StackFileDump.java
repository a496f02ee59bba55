/*
 * Command-line tool that prints every record of a stack file to standard output. Without -j it
 * prints the field names as a comma-separated heading, then each tuple's toString(); with -j it
 * prints one JSON list per tuple. Records come out in the reader's order, from the file's end back
 * toward its header. A failed read is reported and ends the dump.
 */
package com.melnodor.liveview.engine.stackrw;

import org.apache.commons.cli.Option;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.util.CLI;

public class StackFileDump
{
    private static boolean doJSON = false;

    /**
     * The -f path is required; -j only sets the flag that readFile checks later.
     */
    public static void main (String[] args)
    {
        CLI cli = new CLI ("lv-store-dump",
                new Object[] {
                new Option ("j", "json", false, "emit JSON formated output"),
                CLI.newArgOption ("f", "file", "the LDM log file to dump").required ()});
        Option[] options = cli.parseForNamedOptionsOnly (args);
        String pathName = null;
        for (Option o : options)
        {
            switch (o.getId ())
            {
                case 'f':
                    pathName = o.getValue ();
                    break;

                case 'j':
                    doJSON = true;
                    break;

                default:
                    break;
            }
        }

        readFile (pathName);

    }

    /**
     * While this is false, debug() prints nothing.
     */
    private static boolean DEBUG = false;

    private static void readFile (String pathName)
    {
        StackFileReader reader = null;

        int rowCount = 0;
        try
        {
            reader = new StackFileReader (pathName);
            reader.setRuntimeSchema(reader.getSchema());
            reader.start ();
            // The heading row follows the header schema's field order and is left out in JSON
            // mode.
            if (!doJSON)
            {
                String[] fields = reader.getSchema ().getFieldNames ();
                StringBuilder sb = new StringBuilder ();
                boolean first = true;
                for (String field : fields)
                {
                    if (first)
                    {
                        first = false;
                    } else
                    {
                        sb.append (",");
                    }
                    sb.append (field);
                }
                log (sb.toString ());
            }
            while (true)
            {
                Tuple tuple = null;
                // A failed read is reported and stops the loop rather than retrying; rows already
                // printed remain.
                try
                {
                    tuple = reader.readTuple ();
                } catch (Exception e)
                {
                    logError ("Problem while reading tuple:", e);
                    break;
                }
                // readTuple returns null only after the reader thread has finished and its queue
                // is empty, so this marks the end of the data.
                if (tuple == null)
                {
                    debug ("EOF reached after " + rowCount + " lines in file " + pathName);
                    break;
                }
                String logString;
                if (doJSON)
                {
                    logString = TupleJSONUtil.toJSONListString (tuple);
                } else
                {
                    logString = tuple.toString ();
                }
                log (logString);
                rowCount++;
            }
        } catch (Exception e)
        {
            logError ("Problem reading file", e);
        }
    }

    private static void log (String msg)
    {
        System.out.println (msg);
    }

    private static void logError (String msg, Exception e)
    {
        // Prints only the exception's message, with no stack trace, and writes it to standard
        // output like normal rows.
        System.out.println (msg + ": " + e.getMessage ());
    }

    private static void debug (String msg)
    {
        if (DEBUG) System.out.println (msg);
    }
}
