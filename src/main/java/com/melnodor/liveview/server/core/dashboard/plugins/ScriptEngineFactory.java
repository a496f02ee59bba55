/*
 * Creates Nashorn engines whose print and error output go to an slf4j logger rather than the
 * console. Each stream is wrapped in a LogWriter that buffers characters until a newline, then
 * logs the buffered line at the level chosen for that stream.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import java.io.PrintWriter;
import java.io.Writer;

import javax.script.Invocable;
import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Makes the JavaScript engines that run the scripts of the web app (Nashorn).
 */
public class ScriptEngineFactory {

    /**
     * A new engine whose output (print) goes to the logger line by line at outLevel, and its error
     * output at errLevel.
     */
    public ScriptEngine getScriptEngine(Logger logger, Level outLevel, Level errLevel) {
        ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
        // Auto-flush acts only on println, printf and format, so text printed without a newline
        // stays in the buffer until a later newline or flush.
        engine.getContext().setWriter(new PrintWriter(new LogWriter(logger, outLevel), true));
        engine.getContext().setErrorWriter(new PrintWriter(new LogWriter(logger, errLevel), true));
        return engine;
    }

    public Invocable getScriptEngineAsInvocable(ScriptEngine engine) {
        return (Invocable) engine;
    }

    private static final class LogWriter extends Writer {
        private final Logger logger;
        private final Level level;
        private final StringBuilder line = new StringBuilder();

        LogWriter(Logger logger, Level level) {
            this.logger = logger;
            this.level = level;
        }

        @Override
        public void write(char[] chars, int offset, int length) {
            for (int i = offset; i < offset + length; i++) {
                if (chars[i] == '\n') {
                    flush();
                } else if (chars[i] != '\r') {
                    line.append(chars[i]);
                }
            }
        }

        @Override
        public void flush() {
            // Empty lines are not logged, so a blank print produces no log entry.
            if (line.length() > 0) {
                logger.atLevel(level).log(line.toString());
                line.setLength(0);
            }
        }

        @Override
        public void close() {
            flush();
        }
    }
}
