/*
 * Runs the lv-util command line: it parses the arguments with a commons-cli GnuParser, answers
 * --help and --version, and then picks a path from the first positional argument. "generate" goes
 * to generateInterface, "upgrade --static" goes to StaticAggUpgrader, and any other action is
 * offered to BaseServiceDefinition.startServiceAction. On that last path the project is compiled
 * with a CompilationJob and Compiler when the service asks for it. The service action then runs on
 * the job and result, and its return value becomes the process exit status. Diagnostics go to
 * standard error through writeErrorMessage, and most failure paths end the JVM through System.exit
 * with status 1 or 2.
 */
package com.melnodor.liveview.server;

import com.melnodor.liveview.config.CompilationJob;
import com.melnodor.liveview.config.CompilationResult;
import com.melnodor.liveview.config.Compiler;
import com.melnodor.liveview.config.Compiler.CompilationException;
import com.melnodor.liveview.config.ConfigExceptionType.ConfigException;
import com.melnodor.liveview.config.InterfaceGenerator;
import com.melnodor.liveview.config.InterfaceGenerator.GenerationOptions;
import com.melnodor.liveview.config.InterfaceGenerator.InterfaceType;
import com.melnodor.liveview.config.util.StaticAggUpgrader;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class Command {
	/**
	 * Built-in table names that --tables accepts even though the project's own configuration does
	 * not declare them; --list never prints commands for them.
	 */
	private static final String[] systemTables = {"LVTables", "LVTableColumns", "LVSessions",
	        "LVSessionQueries", "LVSessionPublishers", "LVAlertRulesStatus"};
	/**
	 * Used both in the usage text and in the generate commands printed by --list, so the listed
	 * commands are printed with this tool name.
	 */
	private static String toolName = "lv-util";
    private static final Logger LOG =
		LoggerFactory.getLogger(Command.class);
    private static final boolean SETUP_SIGNALS = Util.getBooleanSystemProperty("liveview.server.command.enable-signals", false);

    /**
     * Appended to the raw project-home argument by plain string concatenation, so "my-project"
     * becomes "my-project/src/main/liveview" for the static upgrade.
     */
    private static final String LIVEVIEW_PACKAGE_ROOT = "/src/main/liveview";

    /**
     * Comma-separated list read once when the class loads, defaulting to "TERM,INT" when the
     * system property is absent.
     */
    public static final String SHUTDOWN_SIGNALS =
	    Util.getSystemProperty("liveview.shutdown-signals", "TERM,INT");
    /**
     * Every message from this class goes through here to standard error, including the normal
     * --list output.
     */
    private static void writeErrorMessage(String message) {
        System.err.println(message);
    }

    /**
     * Formats with MessageFormat, so "{0}: {1}" with "lv-util" and "Missing upgrade type" prints
     * "lv-util: Missing upgrade type".
     */
    private static void formatErrorMessage(String pattern, Object... patternArgs) {
        writeErrorMessage(MessageFormat.format(pattern, patternArgs));
    }

	private static void usage() {
	    usage(null);
	}

	/**
	 * Prints the optional complaint first and then the usage text, but does not exit; each caller
	 * chooses whether to exit afterwards and with which status.
	 */
	private static void usage(String complaint) {
	    if (complaint != null) {
            formatErrorMessage("{0}: {1}", toolName, complaint);
	    }
	    formatErrorMessage("usage: {0} upgrade project-home", toolName);
		formatErrorMessage("       {0} generate project-home", toolName);
		formatErrorMessage("       {0} --help", toolName);
		formatErrorMessage("       {0} --version", toolName);
		writeErrorMessage(" ");
		writeErrorMessage("  generate options:");
		writeErrorMessage("    --all generate all the interface files required by the project");
		writeErrorMessage("    --list list the commands to generate interfaces for existing tables");
		writeErrorMessage("    --type [customidgeneration|datasource|preprocessor|publisher|tableschemas|transform] type of interface to generate");
		writeErrorMessage("    --tables <table>,... LiveView table(s) for which to generate interface(s)");
		writeErrorMessage("    --force overwrite an existing interace file, if present");
		writeErrorMessage("    --out <name> overriden name of the generated interface file");
        writeErrorMessage(" ");
        writeErrorMessage("  upgrade options:");
        writeErrorMessage("    --static upgrades the lvconf files in the project from the deprecated static agg to author agg");
        writeErrorMessage("    --outdir <name> write upgraded files to a different directory");
		writeErrorMessage(" ");
		writeErrorMessage("Examples");
		writeErrorMessage("  lv-util generate lv-sample-helloliveview --list");
		writeErrorMessage("  lv-util generate lv-sample-helloliveview  --type datasource --tables Items");
		writeErrorMessage("  lv-util generate lv-sample-preprocessor --type preprocessor --tables Trades");
		writeErrorMessage("  lv-util generate lv-sample-custom-id-generation --type customidgeneration --tables Orders");
		writeErrorMessage("  lv-util generate lv-sample-publisher  --type publisher --tables Items,Categories");
		writeErrorMessage("  lv-util generate lv-sample-helloliveview --type tableschemas --tables Items");
		writeErrorMessage("  lv-util generate lv-sample-transform --type transform --tables NSDQTable,Trades");
		writeErrorMessage("  lv-util upgrade my-project --static");
	}

	/**
	 * Prints the message verbatim and ends the process with status 1, so no caller code after this
	 * runs.
	 */
	static void usageFatal(final String message) {
		writeErrorMessage(message);
		System.exit(1);
	}

	/**
	 * Runs the message through MessageFormat before it exits.
	 */
	static void usageFatalV(final String message, final Object[] patternArgs) {
	    usageFatal(MessageFormat.format(message, patternArgs));
	}

	/**
	 * A call with only a String argument, such as usageFatal("Unknown action " + action), binds to
	 * the non-varargs overload, so that text is not run through MessageFormat.
	 */
	static void usageFatal(final String message, final Object... patternArgs)
	{
	    usageFatalV(message, patternArgs);
	}

	/**
	 * After parsing, the order is help, version, the generate and upgrade actions, service
	 * actions, the optional compile, and then the service action, whose code becomes the exit
	 * status.
	 */
	public static void main(final String[] argsRaw) throws IOException,
		ConfigException, JAXBException,
			SAXException, StreamBaseException {
        long time = System.currentTimeMillis();

		boolean shouldCompile;
		boolean shouldPerformServiceAction;
		boolean runServicesOnly;
		String projectAsString;

        // Every option for every action is registered in this one set, so an option that belongs
        // to another action still parses without error.
        final Options options = new Options();

        // server-engine is no longer supported; giving it is a fatal usage error.
        options.addOption("S", "server-engine", true, "location of Query Server engine implementation");
        options.addOption("N", "service-name", true,  "name of service for OS service management");
        options.addOption("T", "service-type", true,  "implementation type of service");
        options.addOption("F", "service-file", true,  "file for service definition, if appropriate");
        options.addOption("U", "service-user", true,  "user account to service");
        options.addOption(null, "services", false,    "start LiveView services layer, but not a data layer");
        options.addOption("b", "background-mode", false,    "go into background mode");
        options.addOption("j", "java-vm", true,       "use the specified Java virtual machine for the server");
        options.addOption("e", "environment-copy", true,       "Copy the environment variables to the StreamBase Server.");
        // The values of -p, -l and --liveview-ssl-port are parsed with Integer.parseInt only on
        // the compile path, so a non-numeric value there throws NumberFormatException out of main.
        options.addOption("p", "streambase-port", true,      "Port to connect to StreamBase CEP.  Env: liveview.streambase.connection.pool.port.  Default 10000.");
        options.addOption("l", "liveview-port", true,         "Liveview Port.  Env: liveview.port.  Default 10080.");
        options.addOption(null, "liveview-ssl-port", true,      "Liveview SSL Port.  Env: liveview.ssl.port.  Default -1 (SSL disabled).");
        options.addOption("h", "help", false,      "help for this command");
        options.addOption("V", "version", false,      "show the version of LiveView server");
        // Options for the generate command.
		options.addOption(null, "all", false, "generate all the interface files required by the project");
		options.addOption(null, "list", false, "list the commands to generate interfaces for existing tables");
		options.addOption(null, "type", true, "type of interface to generate: datasource, preprocessor, customerIdChaining, publisher, table, or transform");
		options.addOption(null, "tables", true, "table(s) for which to generate an interface(s)");
        options.addOption(null, "force", false, "overwrite an existing interace file, if present");
        options.addOption(null, "out", true, "overriden name of the generated interface file");
        options.addOption(null, "verbose", false, "verbose interface generation");
        // Options for the upgrade command
		options.addOption(null, "static", false, "upgrades the lvconf files in the project from the deprecated static agg to author agg");
		options.addOption(null, "outdir", true, "write upgraded files to a different directory");
        options.addOption("f", "sbconf-file", true,       "StreamBase configuration file");
        // Accepts any number of values after -X instead of the single value the other options
        // take.
        final Option sbdOption = new Option("X", "sbd-args", true,      "arguments passed on to sbd");
        sbdOption.setArgs(Option.UNLIMITED_VALUES);
        options.addOption(sbdOption);

		// Action/project-home handling
        final GnuParser parser = new GnuParser();
        CommandLine cmd = null;

        // When parsing fails the process exits with status 1, so cmd is never null past this
        // block.
        try {
            cmd = parser.parse( options, argsRaw );
        } catch (final ParseException pe) {
            LOG.error("Command line parsing failed: {}", pe.getMessage());
            System.exit(1);
        }

        File toolPath = null;
		// These are the positional arguments left after option parsing: args[0] is the action and
		// args[1] is the project home.
		final String[] args = cmd.getArgs();

		// Help is checked before version and before the action, so --help prints usage and exits 0
		// even when no action is given.
		if (cmd.hasOption("help")) {
			usage();
			System.exit(0);
		}
        if (cmd.hasOption("version")) {
            System.out.println("TIBCO LiveView " + com.melnodor.liveview.client.internal.Util.getVersionString()
                    + ", part of " + Version.INFO_LINE);
            System.exit(0);
        }

		if (args.length < 1) {
			usage();
			System.exit(1);
		}

		final String action = args[0];
		projectAsString = null;

		// With a missing project home this prints usage and returns from main instead of calling
		// System.exit.
		if (args[0].equals("generate")) {
            if (args.length < 2) {
                usage("Missing LiveView project-home argument");
                return;
            }
            generateInterface(cmd);
            return;
        } else if (args[0].equals("upgrade")) {
        	// Without --outdir, the output directory defaults to the absolute path of the same
        	// src/main/liveview directory, so the files are upgraded in place.
        	if (cmd.hasOption("static")) {
        		try {
        			final StaticAggUpgrader upgrader = new StaticAggUpgrader(new File(cmd.getArgs()[1] + Command.LIVEVIEW_PACKAGE_ROOT));
					upgrader.upgradeTo(cmd.getOptionValue("outdir", new File(cmd.getArgs()[1] + Command.LIVEVIEW_PACKAGE_ROOT).getAbsolutePath()));
				} catch (final Exception e) {
					System.out.println("Error upgrading project.");
					e.printStackTrace();
					return;
				}
        	} else {
        		usage("Missing upgrade type");
        	}
        	return;
        }

		// A non-null result means the action is a service action, and the returned definition
		// decides whether compilation is needed.
		final BaseServiceDefinition service =
			BaseServiceDefinition.startServiceAction(cmd, action, Command.LOG);
		
		shouldCompile = true;
        shouldPerformServiceAction = false;
        runServicesOnly = false;

		// The project is taken only when there are exactly two positional arguments, so with three
		// arguments projectAsString stays null and the compile step stops with a usage error.
		if (args.length == 2) {
		    projectAsString = args[1];
		}

		if (null != service) {
		    shouldPerformServiceAction = true;
		    shouldCompile = service.shouldCompile();
        } else if (action.equals("run")) {
            writeErrorMessage("ERROR: 'run' is not supported in the 10.x series of LDM. Please use epadmin to start and launch nodes");
            writeErrorMessage("See the TIBCO LiveView documentation for additional details");
            System.exit(1);
        } else if (action.equals("generate")) {
            usage();
            System.exit(1);			
		} else {
	        usageFatal("Unknown action " + action);
		}

		CompilationResult result = null;
		CompilationJob job = null;

        // Compilation needs a project directory, and this check runs before any CompilationJob is
        // built.
        if (shouldCompile) {
		    if (null == projectAsString) {
		        usageFatal("This command requires a project directory parameter");
		    }

		    LOG.debug("starting compilation");

		    // getCanonicalFile resolves relative paths and "..", and it can throw IOException,
		    // which main declares.
		    job = new CompilationJob(new File(projectAsString).getCanonicalFile());

		    if (cmd.hasOption('p')) {
                job.setStreamBasePortOverride(Integer.parseInt(cmd.getOptionValue('p')));
            }

            if (cmd.hasOption('l')) {
                job.setLiveViewPortOverride(Integer.parseInt(cmd.getOptionValue('l')));
            }
            
            if( cmd.hasOption("liveview-ssl-port")) {
                job.setLiveViewSSLPortOverride(Integer.parseInt(cmd.getOptionValue("liveview-ssl-port")));
            }

            // The server-engine rejection happens only on the compile path, so a service action
            // that skips compilation never checks it.
            final String optionServerEngineHome = cmd.getOptionValue("server-engine");

            if (null != optionServerEngineHome) {
                usageFatal("server-engine home no longer supported");
	        }

            // The value "default" leaves the job's Java choice unchanged and also skips the
            // project-properties lookup below; any other value must name a directory that holds a
            // JDK.
            final String optionJavaVM = cmd.getOptionValue("java-vm");

            if (null != optionJavaVM) {
                if (!optionJavaVM.equals("default")) {
                    job.useJavaVm(validateJavaVm(optionJavaVM), true);
                }
            } else {

                // With no --java-vm, the project's properties are tried first; only when they name
                // no Java, and not on Windows, does the job look for a Zing Java.
                try {
                    final boolean usedProjectJava = job.useJavaFromProjectProperties();

                    if (!usedProjectJava && !Util.isRunningOnWindows()) {
                        job.findZingJava(LOG);
                    }
                } catch (final CompilationException e1) {
                    LOG.error("cannot use project Java", e1);
                    System.exit(2);
                }
            }

            // Compilation failures end the process with status 2, which keeps them apart from
            // usage errors, which use status 1.
            Compiler compiler = null;
            try {
                String sbConfFilename = null;
                if (cmd.hasOption("sbconf-file")) {
                    sbConfFilename = cmd.getOptionValue("sbconf-file");
                }
                compiler = new Compiler(job, sbConfFilename, runServicesOnly);

                result = compiler.compile();
            } catch (final CompilationException e) {
                LOG.error("compilation failed", e);
                System.exit(2);
            }
            compiler = null;
        }

        // The process exits 0 unless a service action returns another code.
        int exitCode = 0;

        // job and result are still null here when the service said compilation was not needed, and
        // performAction receives them as they are.
        if (shouldPerformServiceAction) {
            Command.LOG.debug("Performing service action");
		    exitCode = service.performAction(Command.LOG, job, result);
		}

        if (null != result) {
            LOG.info("LiveView compiled configuration is available at {}", result.getSBConf());
        }

		System.exit(exitCode);
	}

    /**
     * Checks that <dir>/bin/java exists, or java.exe on Windows; for "/opt/jdk" that is
     * "/opt/jdk/bin/java". It returns the JDK home, not the executable, and exits with status 2
     * when the file is missing.
     */
    private static File validateJavaVm(final String optionJavaVM) {
        final File javaVm = new File(optionJavaVM).getAbsoluteFile();

        final String javaExeName = Util.isRunningOnWindows() ? "java.exe" : "java";
        final File javaExePath = new File(new File(javaVm, "bin"), javaExeName);

        if (!javaExePath.exists()) {
            LOG.error("The directory at {} does not appear to contain a JDK.", javaVm);
            System.exit(2);
        }

        return javaVm;
    }

    /**
     * Validates the generate options, then works in one of three modes: --list prints the IDs
     * found and the matching generate commands, --all generates every interface, and --type writes
     * one kind of interface for the tables named in --tables. An IllegalArgumentException prints
     * usage with its message and returns without exiting, while any other exception prints its
     * stack trace and exits with status 1.
     */
    private static void generateInterface(final CommandLine cmd) {
        try {
            final String lvProjectHomeArg = cmd.getArgs()[1];
            final File lvProjectHome = new File(lvProjectHomeArg);
            final String tablesArg = cmd.getOptionValue("tables");
            String type = cmd.getOptionValue("type");
            final String out = cmd.getOptionValue("out");
            final boolean all = cmd.hasOption("all");
            final boolean list = cmd.hasOption("list");
            final boolean force = cmd.hasOption("force");
            final boolean verbose = cmd.hasOption("verbose");
            
            // A LinkedHashSet keeps the six names in this order, so the --type error message lists
            // them in a fixed order.
            final Set<String> validInterfaceTypes = new LinkedHashSet<>(Arrays.asList(
                    InterfaceType.DATA_SOURCE.getName(),
                    InterfaceType.PREPROCESSOR.getName(),
                    InterfaceType.CUSTOM_ID_GENERATION.getName(),
                    InterfaceType.PUBLISHER.getName(),
                    InterfaceType.TABLE.getName(),
                    InterfaceType.TRANSFORM.getName()));

            if (!lvProjectHome.exists() || !lvProjectHome.isDirectory())
                throw new IllegalArgumentException(String.format("Invalid LiveView project-home directory '%s'", lvProjectHomeArg));

            // --all excludes --list, --type, --tables and --out, while --force and --verbose are
            // still allowed with it.
            if (all && (list || type != null || tablesArg != null || out != null))
                throw new IllegalArgumentException("The --all option may not be used with the --list, --type, --tables, or --out options");

            InterfaceType interfaceType = null;
            if (type != null) {
                // fromName can return null for an unknown name, and the set check also rejects any
                // InterfaceType outside these six.
                interfaceType = InterfaceType.fromName(type);
                if (interfaceType == null || !validInterfaceTypes.contains(interfaceType.getName()))
                    throw new IllegalArgumentException(String.format(
                            "--type must be one of: %s", Util.join(", ", validInterfaceTypes)));
            }

            final InterfaceGenerator interfaceGenerator = new InterfaceGenerator(verbose);
            final GenerationOptions options = interfaceGenerator.getGenerateInterfaceOptions(lvProjectHome);

            // The tables --tables accepts are the project's tables, the system tables, LVAlerts
            // and LiveViewStatistics, with duplicates dropped and the project's order kept first.
            final Set<String> validTables = new LinkedHashSet<>(options.getTables());
            for (final String table : Command.systemTables) {
                validTables.add(table);
            }
            validTables.add("LVAlerts");
            // Built-in statistics table.
            validTables.add("LiveViewStatistics");

            final Set<String> tables = new LinkedHashSet<String>();
            // String.split drops trailing empty strings, so "Items," is read as just Items, while
            // "Items,,Orders" or ",Items" yields an empty name and is rejected.
            if (tablesArg != null)
                for (final String table: tablesArg.split(",")) {
                    if (table.length() == 0)
                        throw new IllegalArgumentException(String.format("Invalid --tables option: '%s'", tablesArg));
                    if (tables.contains(table))
                        throw new IllegalArgumentException(String.format(
                                "LiveView table '%s' appears multiple times in --tables option", table));
                    if (!validTables.contains(table))
                        throw new IllegalArgumentException(String.format(
                                "Invalid LiveView table: '%s'", table));
                    // Insertion order is kept, so tableArray follows the command-line order; for a
                    // transform, tableArray[0] is the first table named.
                    tables.add(table);
                }
            final String[] tableArray = tables.toArray(new String[0]);

            // In list mode --out and --force are ignored with a note, and --tables and --type only
            // filter which commands are printed.
            if (list) {
                if (out != null)
                    Command.writeErrorMessage("Ignoring --out option");
                if (force)
                    Command.writeErrorMessage("Ignoring --force option");

                final String indent = "    ";
                writeErrorMessage(String.format("IDs found in LiveView project '%s':", lvProjectHomeArg));
                writeErrorMessage(String.format("%sData sources: %s", indent, Util.join(", ", options.getDataSources())));
                writeErrorMessage(String.format("%sPreprocessors: %s", indent, Util.join(", ", options.getPreprocessors())));
                writeErrorMessage(String.format("%sCustomIdGeneration: %s", indent, Util.join(", ",options.getCustomIdGeneration())));
                writeErrorMessage(String.format("%sPublishers: %s", indent, Util.join(", ", options.getPublishers())));
                writeErrorMessage(String.format("%sTables: %s", indent, Util.join(", ", options.getTables())));
                writeErrorMessage(String.format("%sTransforms: %s", indent, Util.join(", ", options.getTransforms())));
                writeErrorMessage("");
                writeErrorMessage("Commands to generate interfaces:");
                // Only the project's own tables are listed, so system tables named in --tables
                // produce no commands here.
                for (final String table: options.getTables()) {
                    if (!tables.isEmpty() && !tables.contains(table))
                        continue;

                    if (interfaceType == null || interfaceType == InterfaceType.DATA_SOURCE)
                        writeErrorMessage(String.format("%s%s generate %s --type %s --tables %s",
                                                indent, toolName, lvProjectHomeArg, InterfaceType.DATA_SOURCE.getName(), table));

                    if (interfaceType == null || interfaceType == InterfaceType.PREPROCESSOR)
                        writeErrorMessage(String.format("%s%s generate %s --type %s --tables %s",
                                                indent, toolName, lvProjectHomeArg, InterfaceType.PREPROCESSOR.getName(), table));

                    if (interfaceType == null || interfaceType == InterfaceType.CUSTOM_ID_GENERATION)
                        writeErrorMessage(String.format("%s%s generate %s --type %s --tables %s",
                                                indent, toolName, lvProjectHomeArg, InterfaceType.CUSTOM_ID_GENERATION.getName(), table));

                    if (interfaceType == null || interfaceType == InterfaceType.PUBLISHER)
                        writeErrorMessage(String.format("%s%s generate %s --type %s --tables %s",
                                                indent, toolName, lvProjectHomeArg, InterfaceType.PUBLISHER.getName(), table));

                    if (interfaceType == null || interfaceType == InterfaceType.TABLE)
                        writeErrorMessage(String.format("%s%s generate %s --type %s --tables %s",
                                                indent, toolName, lvProjectHomeArg, InterfaceType.TABLE.getName(), table));

                    // For each table, one transform command is printed per other project table,
                    // with the other table first; for project tables A,B,C and table B, this
                    // prints "A,B" and "C,B". The upstream side is not filtered by --tables.
                    if ((interfaceType == null || interfaceType == InterfaceType.TRANSFORM) && options.getTables().size() > 1)
                        for (final String upstreamTable: options.getTables())
                            if (!upstreamTable.equals(table))
                                writeErrorMessage(String.format("%s%s generate %s --type %s --tables %s,%s",
                                                        indent, toolName, lvProjectHomeArg, InterfaceType.TRANSFORM.getName(), upstreamTable, table));
                }
                // One publisher command covering all project tables is printed after the loop,
                // whatever --tables held, and only when the project has more than one table.
                if ((interfaceType == null || interfaceType == InterfaceType.PUBLISHER) && options.getTables().size() > 1) {
                    writeErrorMessage(String.format("%s%s generate %s --type %s --tables %s",
                                          indent, toolName, lvProjectHomeArg, InterfaceType.PUBLISHER.getName(),
                                          Util.join(",", options.getTables())));
                }
            }
            else if (all) {
                // Generates every interface file the project needs, passing null for the second
                // argument and honouring --force.
                interfaceGenerator.generateAll(lvProjectHome, null, force);
            }
            else {
                // Outside list and all modes a type is required, and once it is given
                // interfaceType is non-null, so the switch below never sees null.
                if (type == null)
                    throw new IllegalArgumentException("Either the --type or --list option must be present, but not both");
                if (tables.isEmpty())
                    throw new IllegalArgumentException("No LiveView table specified");
                // Data source, preprocessor, custom id generation and table schema write one file
                // per table, so a single --out name cannot serve several tables. Publisher and
                // transform put all their tables into one file.
                if (out != null && tables.size() > 1 &&
                     (interfaceType == InterfaceType.DATA_SOURCE ||
                      interfaceType == InterfaceType.PREPROCESSOR  ||
                      interfaceType == InterfaceType.CUSTOM_ID_GENERATION ||
                      interfaceType == InterfaceType.TABLE))
                    throw new IllegalArgumentException("The --out option may not be used when generating multiple interface files");

                // Each case reports a failure by throwing, which the handlers below turn into
                // usage text or exit status 1.
                switch (interfaceType) {
                case DATA_SOURCE:
                    for (final String table: tableArray) {
                        interfaceGenerator.createDataSourceInterfaceFile(lvProjectHome,
                                table, out, force);
                    }
                    break;
                case PREPROCESSOR:
                    for (final String table: tableArray) {
                        interfaceGenerator.createPreprocessorInterfaceFile(lvProjectHome,
                                table, out, force);
                    }
                    break;
                case CUSTOM_ID_GENERATION:
                    for (final String table: tableArray) {
                        interfaceGenerator.createCustomerIDGenerationInterfaceFile(lvProjectHome,
                                table, out, force);
                    }
                    break;
                case PUBLISHER:
                    // Publisher gets all the requested tables in a single call and so writes one
                    // file, which is why --out is allowed with several tables here.
                    interfaceGenerator.createPublisherInterfaceFile(lvProjectHome,
                            tableArray, out, force);
                    break;
                case TABLE:
                    for (final String table: tableArray) {
                        interfaceGenerator.createLVTableSchemaInterfaceFile(lvProjectHome, table,
                                out, force);
                    }
                    break;
                case TRANSFORM:
                	// A transform takes exactly two tables, in order: "--tables NSDQTable,Trades"
                	// passes NSDQTable first and Trades second.
                	if (tables.size() != 2)
                		throw new IllegalArgumentException("Exactly two tables must be specified when creating a transform interface");
                    interfaceGenerator.createTransformInterfaceFile(lvProjectHome,
                            tableArray[0], tableArray[1], out, force);
                    break;
                // The earlier check against validInterfaceTypes limits interfaceType to the six
                // cases above.
                default:
                    throw new IllegalArgumentException("Unrecognized InterfaceType");
                }
            }
        }
        catch (final IllegalArgumentException e) {
            // The exception message is printed as the usage complaint, and the method returns, so
            // main returns without calling System.exit.
            Command.usage(e.getMessage());
        }
        catch (final Exception e) {
            // The stack trace and then the message are printed before the process exits with
            // status 1.
            e.printStackTrace();
            writeErrorMessage(e.getMessage());
            System.exit(1);
        }
    }
}
