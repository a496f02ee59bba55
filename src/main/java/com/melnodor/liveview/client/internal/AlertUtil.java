package com.melnodor.liveview.client.internal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

/**
 * Field substitution in the texts of alert actions: ${name} stands for the value of the field
 * name in the row that fired the alert.
 */
public final class AlertUtil {

    private static final Pattern FIELD_SUB = Pattern.compile("\\$\\{([^}]+)\\}");

    private AlertUtil() {
    }

    public static boolean hasFieldSubs(String text) {
        return text != null && FIELD_SUB.matcher(text).find();
    }

    /**
     * The text with each ${name} replaced by the row's value of that field ("null" for a null
     * value). A name the row has no field for stays as written, since a rule run by its schedule
     * fires with an empty row. Null gives null.
     */
    public static String parseFields(AlertRule alertRule, Tuple tuple, String text) {
        if (text == null) {
            return null;
        }
        Matcher m = FIELD_SUB.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(1).trim();
            String value = m.group();
            if (tuple != null && tuple.getSchema().hasField(name)) {
                try {
                    value = String.valueOf(tuple.getField(name));
                } catch (TupleException e) {
                    // the schema has the field: not reached
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The substitutions of one rule and row, for texts expanded one after the other.
     */
    public static class Parser {
        private final AlertRule alertRule;
        private final Tuple tuple;

        public Parser(AlertRule alertRule, Tuple tuple) {
            this.alertRule = alertRule;
            this.tuple = tuple;
        }

        public String expand(String text) {
            return parseFields(alertRule, tuple, text);
        }
    }
}
