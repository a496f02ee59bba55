/*
 * Helpers shared by the engine tests. rows loads a row script from the test resources. run hands
 * that script, a target class and its arguments to the host's RunOperator and returns what it
 * printed, split into lines.
 */
package com.melnodor.liveview.engine;

import com.melnodor.sb.host.RunOperator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** Runs an operator or function through the engine stand-in's host, as RunOperator's command does. */
final class HostedOperators {
    static final String ENGINE = "com.melnodor.liveview.engine.";

    private HostedOperators() {
    }

    static String rows(String name) throws Exception {
        // Scripts sit under /operators on the classpath; getResourceAsStream gives null for an
        // absent name, so readAllBytes then throws.
        try (InputStream in = HostedOperators.class.getResourceAsStream("/operators/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The lines the host prints. */
    static List<String> run(String rows, String target, String... args) throws Exception {
        String[] all = new String[args.length + 1];
        // Targets are named relative to the engine package, so the prefix is joined on and the
        // arguments follow it.
        all[0] = ENGINE + target;
        System.arraycopy(args, 0, all, 1, args.length);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new RunOperator(new PrintStream(bytes, true, StandardCharsets.UTF_8)).run(all, new StringReader(rows));
        // Splitting on \n drops trailing empty strings, so a final newline adds no empty element.
        return Arrays.asList(bytes.toString(StandardCharsets.UTF_8).split("\n"));
    }
}
