/*
 * Stand-in for the engine's command-line helper, on commons-cli: a program name and its options
 * (commons-cli Options; newArgOption makes one that takes a value), parsing and usage. A command
 * line that does not parse, or has arguments besides the named options where only those are
 * allowed, is reported on stderr with the usage, and the program exits with -1.
 */
package com.melnodor.sb.util;

import java.io.PrintStream;
import java.io.PrintWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CLI {
    private final String programName;
    private final Options options = new Options();
    private final HelpOptions help = new HelpOptions();

    /** An option that takes a value. */
    public static class ArgOption extends Option {
        private static final long serialVersionUID = 1L;

        ArgOption(String opt, String longOpt, String description) {
            super(opt, longOpt, true, description);
        }

        public ArgOption required() {
            setRequired(true);
            return this;
        }
    }

    /** How the usage is shown. */
    public static class HelpOptions {
        private String syntax;

        public HelpOptions commandLineSyntax(String syntax) {
            this.syntax = syntax;
            return this;
        }
    }

    public CLI(String programName, Object[] options) {
        this.programName = programName;
        for (Object o : options) {
            this.options.addOption((Option) o);
        }
    }

    public static ArgOption newArgOption(String opt, String longOpt, String description) {
        return new ArgOption(opt, longOpt, description);
    }

    public HelpOptions newHelpOptions() {
        return help;
    }

    /** The parsed command line, positional arguments included. */
    public CommandLine parseOptions(String[] args) {
        try {
            return new DefaultParser().parse(options, args);
        } catch (ParseException e) {
            return fail(e.getMessage());
        }
    }

    /** The named options given; any other argument is a usage error. */
    public Option[] parseForNamedOptionsOnly(String[] args) {
        CommandLine line = parseOptions(args);
        if (line.getArgs().length > 0) {
            fail("Unexpected argument: " + line.getArgs()[0]);
        }
        return line.getOptions();
    }

    public void showUsage(PrintStream out) {
        PrintWriter w = new PrintWriter(out);
        new HelpFormatter().printHelp(w, HelpFormatter.DEFAULT_WIDTH,
                help.syntax != null ? help.syntax : programName + " [options]", null, options,
                HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, null);
        w.flush();
    }

    public void showUsageDiagnostic() {
        showUsage(System.err);
    }

    private CommandLine fail(String message) {
        System.err.println(programName + ": " + message);
        showUsage(System.err);
        System.exit(-1);
        return null;
    }
}
