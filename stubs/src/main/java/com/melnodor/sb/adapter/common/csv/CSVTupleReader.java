/*
 * Stand-in for the engine's CSV record reader: fields split by the delimiter, a field may be
 * enclosed in the quote character (which keeps delimiters and line breaks inside it; a doubled
 * quote stands for one), one record per line. An empty field without quotes is null.
 */
package com.melnodor.sb.adapter.common.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CSVTupleReader {
    private final BufferedReader reader;
    private final char delimiter;
    private final char quote;

    public CSVTupleReader(BufferedReader reader, char delimiter, char quote) {
        this.reader = reader;
        this.delimiter = delimiter;
        this.quote = quote;
    }

    /** The fields of the next record, or null at the end of the input. */
    public String[] readRecord() throws IOException {
        int c = reader.read();
        if (c < 0) {
            return null;
        }
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean wasQuoted = false;
        for (; c >= 0; c = reader.read()) {
            if (quoted) {
                if (c != quote) {
                    field.append((char) c);
                    continue;
                }
                reader.mark(1);
                if (reader.read() == quote) {
                    field.append(quote);
                } else {
                    reader.reset();
                    quoted = false;
                }
            } else if (c == quote) {
                quoted = true;
                wasQuoted = true;
            } else if (c == delimiter) {
                fields.add(field.length() == 0 && !wasQuoted ? null : field.toString());
                field.setLength(0);
                wasQuoted = false;
            } else if (c == '\n') {
                break;
            } else if (c != '\r') {
                field.append((char) c);
            }
        }
        if (quoted) {
            throw new IOException("CSV record ends inside a quoted field");
        }
        fields.add(field.length() == 0 && !wasQuoted ? null : field.toString());
        return fields.toArray(new String[0]);
    }
}
