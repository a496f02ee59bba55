/*
 * Stand-in for the engine's message helper: MessageFormat-style formatting and logging.
 */
package com.melnodor.sb.util;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Msg {
    private static final Logger LOG = LoggerFactory.getLogger(Msg.class);

    private Msg() {
    }

    /** Formats with {@link MessageFormat}; the arguments are used as they are, not as numbers. */
    public static String format(String pattern, Object... args) {
        if (args == null || args.length == 0) {
            return pattern;
        }
        Object[] strings = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = args[i] instanceof Number || args[i] instanceof java.util.Date ? String.valueOf(args[i]) : args[i];
        }
        try {
            return MessageFormat.format(pattern, strings);
        } catch (IllegalArgumentException e) {
            return pattern + " " + java.util.Arrays.toString(args);
        }
    }

    public static void warn(Throwable t) {
        LOG.warn(t.getMessage(), t);
    }

    public static void debug(String pattern, Object... args) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(format(pattern, args));
        }
    }

    public static void error(String message) {
        LOG.error(message);
    }
}
