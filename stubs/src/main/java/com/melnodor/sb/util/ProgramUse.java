/*
 * Stand-in for the engine's helper that runs an external program: the command line is logged, the
 * program's output lines go to the program logger (an slf4j Logger or a PrintStream), and run()
 * returns the program's exit code.
 */
package com.melnodor.sb.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class ProgramUse {
    private final String description;
    private final ProcessBuilder builder;
    private final Logger logger;
    private final Object programLogger;

    public ProgramUse(String description, List<String> args, Logger logger, Object programLogger) {
        this.description = description;
        this.builder = new ProcessBuilder(args).redirectErrorStream(true);
        this.logger = logger;
        this.programLogger = programLogger;
    }

    /** The environment the program will be started with; changes made to it apply. */
    public Map<String, String> getEnvironment() {
        return builder.environment();
    }

    /** @return the program's exit code, or 1 when it cannot be started or is interrupted */
    public int run() {
        logger.info("{}: running {}", description, String.join(" ", builder.command()));
        try {
            Process p = builder.start();
            try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line; (line = out.readLine()) != null;) {
                    if (programLogger instanceof Logger) {
                        ((Logger) programLogger).info(line);
                    } else if (programLogger instanceof PrintStream) {
                        ((PrintStream) programLogger).println(line);
                    }
                }
            }
            return p.waitFor();
        } catch (IOException e) {
            logger.error("{}: cannot run {}: {}", description, builder.command().get(0), e.getMessage());
            return 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 1;
        }
    }
}
