/*
 * Stand-in for the engine's CSV writer: one field at a time, quoted when it holds the quote
 * character, the delimiter or a line break (a quote inside is doubled).
 */
package com.melnodor.sb.util;

public final class CSV {
    private CSV() {
    }

    /** The quote and delimiter characters and the text written for a null (a field alone ends no record). */
    public static final class FormatInfo {
        final char quote;
        final char delimiter;
        final String nullValue;

        public FormatInfo(char quote, char delimiter, String nullValue, String recordSeparator) {
            this.quote = quote;
            this.delimiter = delimiter;
            this.nullValue = nullValue;
        }
    }

    /** Appends value to sb, after a delimiter unless first, quoted when needed or always; returns sb. */
    public static StringBuilder writeField(StringBuilder sb, FormatInfo info, boolean first, String value, boolean alwaysQuote) {
        if (!first && sb.length() > 0) {
            sb.append(info.delimiter);
        }
        if (value == null) {
            return info.nullValue == null ? sb : sb.append(info.nullValue);
        }
        String q = String.valueOf(info.quote);
        if (alwaysQuote || value.indexOf(info.quote) >= 0 || value.indexOf(info.delimiter) >= 0
                || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
            return sb.append(q).append(value.replace(q, q + q)).append(q);
        }
        return sb.append(value);
    }
}
