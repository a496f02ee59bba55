/*
 * Builds an XML application file of named schemas (.sbint) from the tables a LiveView server
 * lists, and can also write a small publisher file for each requested table. main parses the
 * options, opens the output (a named file or standard out), connects, and passes the table list to
 * makeNamedSchemas. makeNamedSchemas writes the header, one named-schemas block and the end tag.
 * writePublisher then writes separate files that import the schema file by name. All XML is
 * written line by line through writeWithIndent, so each element writer depends on its caller
 * having already opened the enclosing element.
 */
package com.melnodor.liveview.config.util;

import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.Table;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import com.melnodor.sb.Schema;
import com.melnodor.sb.util.CLI;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Store introspected named schemas in an sbint file, and optionally publisher sbints
 * in separate files.
 */
public class MakeNamedSchemas {
    /**
     * Shared by both parent-schema writers and by the parent reference in writeDataInSchema, so
     * the emitted schema name and that reference stay in step.
     */
    private static final String LV_PARENT_SCHEMA = "LiveViewParentSchema";
    private static final String DATA_OUT = "DataOutSchema";
    private static final String DATA_IN = "DataInSchema";

    /**
     * Indent levels are counted in units of this many spaces.
     */
    private static final int CHARS_PER_INDENT = 2;

    /**
     * Indents by level times two spaces, so level 3 puts six spaces before s; level 0 writes s
     * unindented.
     */
    private void writeWithIndent(PrintStream out, int indentLevel, String s) {
        for (int i = 0; i < indentLevel * CHARS_PER_INDENT; ++i) {
            out.write(' ');
        }
        out.println(s);
    }

    private void writeField(PrintStream out, String fieldName, String fieldType) {
        writeWithIndent(out, 3, MessageFormat.format("<field description=\"\" name=\"{0}\" type=\"{1}\"/>", fieldName, fieldType));
    }

    /**
     * Written only when input schemas are requested, and inside the same named-schemas block as
     * the data-in schemas that name it as a parent.
     */
    private void writeLVParentSchema(PrintStream out) {
        writeWithIndent(out, 2, MessageFormat.format("<schema name=\"{0}\">", LV_PARENT_SCHEMA));
        writeField(out, "PublisherID", "string");
        writeField(out, "PublisherSN", "long");
        writeField(out, "CQSReferredCount", "long");
        writeWithIndent(out, 2, "</schema>");
    }

    private void writeLVPostprocessorParentSchema(PrintStream out) {
        writeWithIndent(out, 2, MessageFormat.format("<schema name=\"{0}\">", LV_PARENT_SCHEMA));
        writeField(out, "PublisherID", "string");
        writeField(out, "PublisherSN", "long");
        writeField(out, "CQSReferredCount", "long");
        writeField(out, "CQSInternalID", "long");
        writeField(out, "CQSSequenceNumber", "long");
        writeField(out, "CQSErrorCode", "int");
        writeField(out, "_DueTime", "long");
        writeField(out, "_ArrivalTime", "long");
        writeWithIndent(out, 2, "</schema>");
    }

    /**
     * Copies each field's name and data type string from the table; includeLVFields is passed
     * straight to Table.getFields, and makeNamedSchemas always passes false.
     */
    private void writeNamedSchema(PrintStream out, Table t, String schemaName, boolean includeLVFields) {
        writeWithIndent(out, 2, MessageFormat.format("<schema name=\"{0}\">", schemaName));
        for (Schema.Field f: t.getFields(includeLVFields)) {
            writeField(out, f.getName(), f.getDataType().toString());
        }
        writeWithIndent(out, 2, "</schema>");
    }

    /**
     * For schemaName "Orders" this writes schema "OrdersDataInSchema" with parents
     * LiveViewParentSchema and "OrdersDataOutSchema" and no fields of its own, so both parents
     * must appear in the same file.
     */
    private void writeDataInSchema(PrintStream out, String schemaName) {
        writeWithIndent(out, 2, MessageFormat.format("<schema name=\"{0}\">", schemaName + DATA_IN));
        writeWithIndent(out, 3, "<parent-schemas>");
        writeWithIndent(out, 4, MessageFormat.format("<parent-schema name=\"{0}\"/>", LV_PARENT_SCHEMA));
        writeWithIndent(out, 4, MessageFormat.format("<parent-schema name=\"{0}\"/>", schemaName + DATA_OUT));
        writeWithIndent(out, 3, "</parent-schemas>");
        writeWithIndent(out, 2, "</schema>");
    }

    /**
     * Opens the application element that writeSBIntEnd closes, so every caller writes the two as a
     * pair around its content.
     */
    private void writeSBIntHeader(PrintStream out) {
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
		out.println("<application version=\"7.1.2ruges_138493\">");
	}

    private void writeSBIntEnd(PrintStream out) {
		out.println("</application>");
	}

    /**
     * Write the publisher portion of the sbint. It is up to the user to add modules
     * and adapt the correct copy of the sbint to publish from the source.
     *
     * @param tableName Name of LiveView table used to build the schema. Schema will be named tableName-->tableNameDataInSchema
     * @param importFileName File used to import named schemas
     * @throws IOException
     */
    public void writePublisher(String tableName, String importFileName) throws IOException {
	    System.out.println("Writing publisher for LV table: " + tableName);
	    PrintStream out = null;
	    try {
	    	// Table "Orders" gives the file "OrdersPublisher.sbint", created relative to the
	    	// working directory.
	    	out = new PrintStream(tableName + "Publisher" + ".sbint");
	    	writeSBIntHeader(out);
	    	writeWithIndent(out, 2, MessageFormat.format("<import from=\"{0}\" postfix=\"\" prefix=\"\"/>", importFileName));
	    	String streamName = tableName + "DataOut";
	    	// For table "Orders" the stream is "OrdersDataOut" with schema "OrdersDataInSchema",
	    	// which resolves only through the import written above.
	    	writeWithIndent(out, 2, MessageFormat.format("<output-stream description=\"\" name=\"{0}\" schema=\"{1}\"/>", streamName, tableName + DATA_IN));
	    	writeSBIntEnd(out);
	    } finally {
		    // out is still null if the PrintStream constructor threw; that exception passes to the
		    // caller after this check.
		    if (out != null) {
		        out.close();
		    }
	    }
	}

    /**
     * Writes one complete document to out but does not close it, leaving that to the caller; an
     * empty table list still yields a header and an empty named-schemas block.
     */
    public void makeNamedSchemas(List<Table> tables, PrintStream out, boolean makeInputSchemas) {
		writeSBIntHeader(out);
		out.println("  <named-schemas>");
		if (makeInputSchemas) {
		    writeLVParentSchema(out);
		}
		for (Table t: tables) {
		    // Progress goes to standard error so it does not mix with schema XML when out is
		    // standard out.
		    System.err.println("Table: " + t.getName());
		    // LiveView fields are left out of the output schema; the data-in schema gets them
		    // through LiveViewParentSchema instead.
		    writeNamedSchema(out, t, t.getName() + DATA_OUT, false);
		    if (makeInputSchemas) {
		        writeDataInSchema(out, t.getName());
		    }
		}
		out.println("  </named-schemas>");
		writeSBIntEnd(out);
	}

	/**
	 * Usage: java ... [-options] schema-definition-filename.sbint
	 * have options for stdout, server URI and include server parent schema
	 * @param args
	 */
	public static void main(String[] args) {
		LiveViewConnection conn = null;
		PrintStream out = null;
		String uri = "lv://localhost";
		boolean stdout = false;
		boolean makeInputSchemas = false;
		List<String> publisherTables = new ArrayList<String>();
		List<String> tupleReplacementFilter = new ArrayList<String>();

		CLI cli = new CLI(
		    MakeNamedSchemas.class.toString(),
		    new Object[] {
                CLI.newArgOption("P", "pub", "write publisher sbint for table <pub>"),
                CLI.newArgOption("R", "pre", "NYI! write preprocessor sbint for table <pre>"),
                CLI.newArgOption("O", "post", "NYI! where post looks like <FromTable-ToTable> write postprocessor sbint between <FromTable> to <ToTable>\n"),
                CLI.newArgOption("u", null, "Live Datamart server URI (default: lv://localhost)"),
                new Option("i", null, false, "create input schemas suitable for publishers (includes required LV fields)"),
                new Option("c", null, false, "write output to stdandard out")
            }
        );
		cli.newHelpOptions()
		    .commandLineSyntax("java ... schema-definition-filename.sbint");
		CommandLine commandLine = cli.parseOptions(args);
		String[] positionalArgs = commandLine.getArgs();
		if (positionalArgs.length > 1) {
			cli.showUsageDiagnostic();
		}

		// Option ids are matched as characters; repeated -P options accumulate, while a repeated
		// -u keeps the last value.
		for (Option o: commandLine.getOptions()) {
		    switch (o.getId()) {
		        case 'u':
		            uri = o.getValue();
		            break;
		        case 'i':
		            makeInputSchemas = true;
		            break;
		        case 'c':
		            stdout = true;
		            break;
		        case 'P':
		        	String tableName = o.getValue();
		        	publisherTables.add(tableName);
		        	break;
		        default:
		            break;
		    }
		}
		// Publisher files import the schema file by its name, and there is no such file when
		// writing to standard out, so this combination stops with status 1.
		if (stdout && publisherTables.size() > 0) {
			System.out.println("-c and --pub cannot be used together");
			System.exit(1);
		}

		// Stays null in standard-out mode, where no publisher is written.
		String fileName = null;
		if (!stdout) {
		    if (positionalArgs.length != 1) {
		        System.out.println("need an sbint file if -c not supplied");
		        System.exit(1);
		    }
		    fileName = positionalArgs[0];
		    try {
		        out = new PrintStream(fileName);
		    } catch (FileNotFoundException e) {
		        e.printStackTrace();
		        System.exit(1);
		    }
		    System.out.println("Writing schemas to " + fileName);
		} else {
			// Marked as standard out so the finally block below does not close it.
			out = System.out;
		}

		MakeNamedSchemas mns = new MakeNamedSchemas();
		try {
			System.err.println("Connecting to " + uri);
			conn = LiveViewConnectionFactory.getConnection(uri);
			// Schemas are written before any publisher file, which then refers to fileName.
			List<Table> tables = conn.listTables();
			mns.makeNamedSchemas(tables, out, makeInputSchemas);
			for (String publisher: publisherTables) {
				mns.writePublisher(publisher, fileName);
			}
		} catch (Exception e) {
			// System.exit halts the JVM, so the finally block runs its closes only when no
			// exception occurred.
			e.printStackTrace();
			System.exit(1);
		} finally {
			if (conn != null) {
				conn.close();
			}
			if (out != null && out != System.out) {
				out.close();
			}
		}
	}
}
