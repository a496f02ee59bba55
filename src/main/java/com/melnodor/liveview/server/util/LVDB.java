/*
 * Command-line tool that opens a LiveView H2 database and does one of three things: export tables
 * to CSV, import CSV files into tables, or serve the database over a JDBC TCP server until input
 * arrives. main parses and validates the options, works out the database directory, connects, and
 * then hands each table to exportTable or importTable. An import of every table runs in one
 * transaction. With -c, a first pass creates each table and runs only the record checks, and a
 * second pass writes the rows. Each import and export step returns an error count, and the process
 * exits with the sum of those counts.
 */
package com.melnodor.liveview.server.util;

import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.liveview.internal.protocol.jaxb.WorkspaceJAXBObject;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.persistence.ldm.h2.H2Service;
import org.apache.commons.cli.Option;
import com.melnodor.sb.adapter.common.csv.CSVTupleReader;
import com.melnodor.sb.util.CLI;
import com.melnodor.sb.util.Msg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.h2.Driver;
import org.h2.tools.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LVDB
{
    /**
     * Shared by main and both table helpers. All diagnostics go here, while usage text and the
     * JDBC prompt go to the console.
     */
    private static Logger logger = LoggerFactory.getLogger(LVDB.class);
    private static final String LOGGER_NAME = "LVDB";
    /**
     * Column positions passed unchanged to the LVImportExportUtil consistency checks in
     * importTable. They are resolved once, when the class loads.
     */
    private static final int guidIndexInTable = LVImportExportUtil.indexGUID;
    private static final int idIndexInTable = LVImportExportUtil.indexID;
    private static final int userIndexInTable = LVImportExportUtil.indexUser;
    private static final int alertRuleIndexInTable = LVImportExportUtil.indexAlertRule;
    private static final int workspaceMetadataIndexInTable = LVImportExportUtil.indexWorkspaceMetadata;

    // If you add a new table, add it to TABLE_LIST and H2Service.getTableSchema()
    private static final String[] TABLE_LIST = {
        "Alerts",
        "Workspace",
        "SystemInfo",
    };

    /**
     * Prints the CLI usage and the table names, then ends the process with -1. Every caller relies
     * on this never returning: a missing -l would otherwise reach new File(null), and a missing -d
     * would reach the file open in importTable.
     */
    private static void usage(CLI cli)
    {
        cli.showUsage(System.err);
        System.out.println("\nTables known to this implementation:");
        for (String t : TABLE_LIST)
        {
            System.err.println("\t" + t);
        }
        System.exit(-1);
    }

    /**
     * Runs one action per invocation and always leaves through System.exit. The exit code is -1
     * for usage or unexpected errors, and otherwise the summed error count.
     */
    public static void main(String[] args)
    {
        String dbLocation = null;
        String fileDir = null;
        String table = null;
        boolean importData = false;
        boolean exportData = false;
        boolean doJDBC = false;
        boolean overWriteRows = false;
        boolean createNewDB = false;

        CLI cli = new CLI("lv-db", new Object[]{
            CLI.newArgOption("l", "DBLocation", "path to the directory containing the LiveView H2 DB"),
            CLI.newArgOption("d", "directory", "specify directory path to export or import DB contents"),
            new Option("e", "export", false, "export to PathToImportExportDir from the LiveView configuration in ProjectDir"),
            new Option("i", "import", false, "import from PathToImportExportDir to the LiveView configuration in ProjectDir"),
            CLI.newArgOption("t", "table", "specific table to import/export in ProjectDir"),
            new Option("c", "create", false, "Create the LiveView DB files and tables, if they do not exist."),
            new Option("j", "jdbc", false, "Start a JDBC DB instance using the DB in ProjectDir"),
            new Option("o", "overwrite", false, "When importing, overwrite AlertRule IDs."),
        });

        // Each parsed option is dispatched on its short id character. An id with no case here is
        // ignored.
        Option[] options = cli.parseForNamedOptionsOnly(args);

        // Process all the options
        for (Option option : options)
        {
            switch (option.getId())
            {
                case 'l':
                    dbLocation = option.getValue();
                    break;
                case 'd':
                    fileDir = option.getValue();
                    break;
                case 'e':
                    exportData = true;
                    break;
                case 'i':
                    importData = true;
                    break;
                case 't':
                    table = option.getValue();
                    break;
                case 'c':
                    createNewDB = true;
                    break;
                case 'j':
                    doJDBC = true;
                    break;
                case 'o':
                    overWriteRows = true;
                    break;
                default:
                    break;
            }
        }

        if (dbLocation == null)
        {
            logger.error("Database localtion (-l) is must");
            usage(cli);
        }

        // Make sure that exactly one of the actions to perform was selected.
        int count = 0;
        // Counting the three action flags catches both mistakes in one place. For example, -e -j
        // gives 2 and no action flag gives 0, and both end in usage.
        count += (importData ? 1 : 0);
        count += (exportData ? 1 : 0);
        count += (doJDBC ? 1 : 0);
        if (count > 1)
        {
            logger.error("Only one of export, import, or JDBC may be specified");
            usage(cli);
        }

        if (count == 0)
        {
            logger.error("At least one of export, import, or JDBC must be specified");
            usage(cli);
        }

        logger.debug("Starting LVDB in " + dbLocation);

        // Registers the H2 driver with DriverManager, so the jdbc:h2 URL built below can be
        // resolved by getConnection.
        try
        {
            // Load the JDBC driver
            Driver.load();
        }
        catch (Exception e)
        {
            logger.error("Couldn't load H2DB JDBC driver", e);
            System.exit(-1);
        }

        Properties prop = new Properties();
        prop.put("user", "admin");
        prop.put("password", LiveViewProperties.H2Service.PASSWORD);
        // Sum of the return values of exportTable and importTable, used as the process exit
        // status.
        int error = 0;
        try
        {
            File h2Dir;
            // Without -c, the DB must already exist. That means either a directory holding
            // LiveView.mv.db, or a path to a file. A file path is accepted without checking its
            // name, and its parent directory is used instead.
            if (!createNewDB)
            {
                // Ensure that an existing DB is really here
                boolean found = false;
                // Example: -l /data/lv/LiveView.mv.db is a file, so h2Dir becomes /data/lv. A bare
                // relative file name has no parent, so "./" is used.
                h2Dir = new File(dbLocation);
                if (h2Dir.exists())
                {
                    if (h2Dir.isDirectory())
                    {
                        File test = new File(dbLocation + "/LiveView.mv.db");
                        if (test.exists())
                        {
                            found = true;
                        }
                    }
                    else
                    {
                        // If the DB location is not a directory, assume that it is the path to a change file and that
                        // the base file is in the same directory.
                        found = true;
                        // Note, this is a file so we're getting the directory that contains the file we were given.
                        h2Dir = new File(h2Dir.getParent() == null ? "./" : h2Dir.getParent());
                    }
                }

                if (!found)
                {
                    logger.error(Msg.format("LiveView DB can not be found in: {0}", dbLocation));
                    usage(cli);
                }
            }
            else
            {
                // With -c no existence check is made, and the path is used as the database
                // directory as it stands.
                h2Dir = new File(dbLocation);
            }

            String connectionParam = "";
            // AUTO_SERVER=TRUE is an H2 option that lets other processes share the open database.
            // It is only added for -j. Example: h2Dir /data/lv with -j gives
            // jdbc:h2:/data/lv/LiveView;AUTO_SERVER=TRUE.
            if (doJDBC) connectionParam = ";AUTO_SERVER=TRUE";
            String uri = Msg.format("jdbc:h2:{0}/LiveView{1}", h2Dir.getPath(), connectionParam);
            Connection connection = DriverManager.getConnection(uri, prop);

            if (doJDBC)
            {
                // The TCP server listens on the configured LiveView JDBC port and resolves
                // database names relative to the same directory that was opened above.
                String[] jdbcArgs = new String[]
                {
                    "-tcpPort",
                    LiveViewProperties.H2Service.JDBC_PORT,
                    "-baseDir",
                    h2Dir.getPath()
                };

                // Create TCP-server
                Server tcpServer = null;
                try
                {
                    tcpServer = Server.createTcpServer(jdbcArgs);
                    tcpServer.start();
                    // The embedded connection opened above stays open while the server runs, so
                    // the database remains in use until the process exits.
                    System.out.println(Msg.format("JDBC server started on {0}", uri));
                    System.out.println("Hit any key to exit...");
                    // This stops for the user
                    System.in.read();
                }
                catch (SQLException e)
                {
                    logger.error(LOGGER_NAME, e);
                    System.exit(-1);
                }
                // The server stops when the process ends, so we exit here.
                System.exit(0);
            }

            // Table names are matched case-sensitively against TABLE_LIST, so "alerts" is
            // rejected. Only listed names can reach the SQL that exportTable and importTable build
            // by string concatenation.
            if (table != null)
            {
                boolean ok = false;
                for (String t : TABLE_LIST)
                {
                    if (t.equals(table))
                    {
                        ok = true;
                        break;
                    }
                }
                if (!ok)
                {
                    System.out.println("Unknown table: " + table);
                    usage(cli);
                }
            }

            if (exportData)
            {
                // The export's reads share one transaction, which is committed once after every
                // requested table has been written.
                connection.setAutoCommit(false);

                if (table == null)
                {
                    // Tables are exported in a fixed order, and a failure in one does not stop the
                    // others. For example, if Workspace fails alone, the exit code is 1.
                    error += exportTable(connection, "Alerts", fileDir);
                    error += exportTable(connection, "Workspace", fileDir);
                    error += exportTable(connection, "SystemInfo", fileDir);
                }
                else
                {
                    error = exportTable(connection, table, fileDir);
                }

                connection.commit();
                connection.close();
                System.exit(error);
            }

            if (importData)
            {
                connection.setAutoCommit(false);

                // First pass: createTable is true and doInitialChecksOnly is true. Each table is
                // created, and its CSV is read only to validate the records.
                if (table == null && createNewDB)
                {
                    // CREATE TABLE commits the open transaction in H2, so all tables are created,
                    // and their files checked, before any row is written.
                    error += importTable(cli, connection, "Alerts", H2Service.TBL_ALERT_SCHEMA, fileDir, overWriteRows, true, true);
                    error += importTable(cli, connection, "Workspace", H2Service.TBL_WORKSPACE_SCHEMA, fileDir, overWriteRows, true, true);
                    error += importTable(cli, connection, "SystemInfo", "(Key VARCHAR(256) PRIMARY KEY, Value VARCHAR(1000))", fileDir, overWriteRows, true, true);
                }

                // Second pass: runs for a full import when the first pass either succeeded or was
                // not requested. The last argument becomes true once an earlier table has failed.
                // For example, if Alerts returns 1, Workspace and SystemInfo are only checked,
                // which still logs their problems but writes no rows.
                if (table == null && error == 0)
                {
                    error += importTable(cli, connection, "Alerts", H2Service.TBL_ALERT_SCHEMA, fileDir, overWriteRows, false, false);
                    error += importTable(cli, connection, "Workspace", H2Service.TBL_WORKSPACE_SCHEMA, fileDir, overWriteRows, false, (error != 0));
                    error += importTable(cli, connection, "SystemInfo", "(Key VARCHAR(256) PRIMARY KEY, Value VARCHAR(1000))", fileDir, overWriteRows, false, (error != 0));
                }
                else if (table != null)
                {
                    // A single-table import takes its schema from H2Service.getTableSchema. It
                    // creates the table only with -c, and it writes rows without a separate check
                    // pass.
                    error = importTable(cli, connection, table, H2Service.getTableSchema(table), fileDir, overWriteRows, createNewDB, false);
                }

                // All rows from every imported table land together or not at all. Any nonzero
                // count rolls back the rows written since the last commit.
                if (error == 0)
                {
                    connection.commit();
                }
                else
                {
                    connection.rollback();
                }
                connection.close();
                System.exit(error);
            }
        }
        catch (Exception e)
        {
            // Any SQL or I/O exception not handled in the helpers ends the process with -1,
            // without a commit.
            logger.error(LOGGER_NAME, e);
            System.exit(-1);
        }
    }

    /**
     * Writes every row of one table as a comma-separated line, either to stdout when fileDir is
     * null or to <fileDir>/<DBName>.csv, replacing any existing file. Returns 0 on success, 1 if
     * the file cannot be opened, and otherwise the number of failures during writing and closing.
     */
    private static int exportTable(Connection connection, String DBName, String fileDir)
    {
        OutputStream outStream;
        try
        {
            if (fileDir == null)
            {
                outStream = System.out;
                System.out.println("Exporting table " + DBName);
            }
            else
            {
                outStream = new FileOutputStream(fileDir + "/" + DBName + ".csv");
            }
        }
        catch (FileNotFoundException e)
        {
            logger.error(Msg.format("Error trying to open {0}", fileDir + "/" + DBName), e);
            return 1;
        }

        Statement statement = null;
        ResultSet rs = null;
        int retCode = 0;
        try
        {
            // The name comes from TABLE_LIST or from a table validated in main, and is
            // concatenated directly into the query.
            String sql = "SELECT * FROM " + DBName;
            statement = connection.createStatement();
            statement.execute(sql);
            rs = statement.getResultSet();

            ResultSetMetaData md = rs.getMetaData();

            int columnCount = md.getColumnCount();
            String[] fieldNames = new String[columnCount];
            Integer[] fieldTypes = new Integer[columnCount];

            // JDBC columns are numbered from 1, so index i fills array slot i-1.
            for (int i = 1; i <= columnCount; i++)
            {
                fieldNames[i - 1] = md.getColumnName(i);
                fieldTypes[i - 1] = md.getColumnType(i);
            }

            // Simple case for now. Just return everything.
            while (rs.next())
            {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= columnCount; i++)
                {
                    // The separator is added before every column except the first, even before a
                    // null column. Example: a VARCHAR, VARCHAR, INTEGER row of ('x', null, 5)
                    // becomes 'x',,5.
                    if (i != 1)
                    {
                        sb.append(",");
                    }

                    // A null column is written as an empty field without quotes, which reads back as null.
                    if (rs.getObject(i) == null)
                    {
                        continue;
                    }
                    // Get the data
                    int type = fieldTypes[i - 1];
                    String data;
                    if (type == java.sql.Types.CLOB)
                    {
                        // The whole CLOB is read into one string. Its length is cast to int, so
                        // the text is written in full on a single line.
                        data = rs.getClob(i).getSubString(1, (int) rs.getClob(i).length());
                    }
                    else if (type == java.sql.Types.BLOB)
                    {
                        // BLOB bytes become Base64 text. importTable reverses this with
                        // base64StringToInputStreamForBlob.
                        data = LVImportExportUtil.blobToBase64String(rs.getBlob(i));
                    }
                    else
                    {
                        data = rs.getObject(i).toString();
                    }

                    // Now, append the data
                    if (type == java.sql.Types.VARCHAR || type == java.sql.Types.CLOB || type == java.sql.Types.BLOB)
                    {
                        sb.append("'");
                        sb.append(data.replace("'", "''"));
                        sb.append("'");
                    }
                    else
                    {
                        sb.append(data);
                    }
                }

                sb.append("\n");
                // getBytes uses the platform default charset, and the reader in importTable also
                // uses the default, so an export and import on the same platform agree.
                outStream.write(sb.toString().getBytes());
            }
        }
        catch (Exception e)
        {
            logger.error(Msg.format("Trying to file {1}", DBName, fileDir + DBName), e);
            ++retCode;
        }
        finally
        {
            // clean up
            try
            {
                // stdout is left open when fileDir is null, so the following tables in the same
                // run can still write to it.
                if (fileDir != null) outStream.close();
                if (rs != null) rs.close();
                if (statement != null) statement.close();
            }
            catch (Exception e2)
            {
                logger.error(Msg.format("Unexpected exception trying to close {0}", DBName), e2);
                ++retCode;
            }
        }
        return retCode;
    }

    /**
     * Loads <fileDir>/<DBName>.csv into one table. CSV fields must follow the column order of
     * SELECT *. The method returns 0 on success and 1 on any failure, including when a consistency
     * check failed on any record. When doInitialChecksOnly is set, records are validated but never
     * written.
     */
    private static int importTable(CLI cli, Connection connection, String DBName, String DBSchema, String fileDir, boolean overWriteRows, boolean createTable, boolean doInitialChecksOnly)
    {
        Statement statement = null;
        ResultSet rs = null;
        int retCode = 0;
        boolean isStandardLiveViewEntity = !"SystemInfo".equalsIgnoreCase(DBName);

        if (fileDir == null)
        {
            logger.error("import must specify an import directory");
            // usage exits, so a null fileDir never reaches the file open below.
            usage(cli);
        }

        InputStream inputStream;
        InputStreamReader inputStreamReader;
        BufferedReader bufferedReader;
        CSVTupleReader tupleReader;
        String task;
        try
        {
            // The file is opened before any SQL runs. If it is missing, the method returns 1
            // before CREATE TABLE, so that table is not created.
            inputStream = new FileInputStream(fileDir + "/" + DBName + ".csv");
            inputStreamReader = null;
            bufferedReader = null;
            tupleReader = null;
            task = doInitialChecksOnly ? "Initial checks for" : "Importing";
        }
        catch (FileNotFoundException e)
        {
            logger.error(Msg.format("Error trying to open {0}", fileDir + "/" + DBName), e);
            return 1;
        }

        logger.debug(Msg.format("{0} {1} initiated", task, DBName));
        try
        {
            statement = connection.createStatement();
            if (createTable)
            {
                // CREATE TABLE fails if the table already exists. That exception is caught below
                // and gives 1.
                statement.execute("CREATE TABLE " + DBName + " " + DBSchema);
            }

            // Execute just to get the ResultSetMetaData
            String sql = String.format("SELECT * from %s", DBName);
            // The query is run only for its metadata. The column order it reports decides which
            // CSV field binds to which column.
            statement.execute(sql);
            rs = statement.getResultSet();

            ResultSetMetaData md = rs.getMetaData();

            int columnCount = md.getColumnCount();
            String[] fieldNames = new String[columnCount];
            Integer[] fieldTypes = new Integer[columnCount];

            for (int i = 1; i <= columnCount; i++)
            {
                fieldNames[i - 1] = md.getColumnName(i);
                fieldTypes[i - 1] = md.getColumnType(i);
            }

            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            // Uses comma separators and single-quote quoting, matching what exportTable writes.
            tupleReader = new CSVTupleReader(bufferedReader, ',', '\'');

            logger.debug(Msg.format("Reading {0}.csv", DBName));
            // Record numbers start at 1 and appear in the error logs.
            int recordCounter = 1; /* track for error logging */
            while (true)
            {
                int recordSerial = recordCounter++;
                String[] record;
                record = tupleReader.readRecord();
                // End of input. If any record failed a consistency check, this throws into the
                // catch below, which sets retCode to 1. Every bad record is therefore logged
                // before the table is reported as failed.
                if (record == null || record.length == 0)
                {
                   if (retCode > 0) {
                       throw new Exception("Invalid data in csv, Refer above logs for details");
                   }
                   break;
                }

                // A wrong field count stops the import at once with 1. The finally block still
                // closes the statement and streams.
                if (record.length != columnCount)
                {
                    logger.error(Msg.format("{0} RECORD {1}: DB {1} - import data has {2} columns, but table has {3} columns", recordSerial, DBName, record.length, columnCount));
                    return 1;
                }

                // We should perform a horizontal consistency check of just the alerts first to make sure we are not
                // setting ourselves for failure later on.
                if ("Alerts".equals(DBName))
                {
                    // Check results are summed across records. Once retCode is nonzero, later
                    // records are still checked, but none are written.
                    retCode = retCode + LVImportExportUtil.checkHorizontalConsistencyOfAlerts(record, alertRuleIndexInTable, guidIndexInTable, idIndexInTable, userIndexInTable, logger, recordSerial, DBName);
                }
                // We will do a similar consistency check for the WorkspaceEntities
                else if("Workspace".equals(DBName))
                {
                    retCode = retCode + LVImportExportUtil.checkHorizontalConsistencyOfWorkspaces(record, workspaceMetadataIndexInTable, guidIndexInTable, idIndexInTable, userIndexInTable, logger, recordSerial, DBName);
                }

                // Rows are written only while every record so far has passed and this is not a
                // check-only pass.
                if (retCode == 0 && !doInitialChecksOnly)
                {
                    StringBuilder namesStringBuilder = new StringBuilder();
                    StringBuilder valuesStringBuilder = new StringBuilder();
                    List<String> values = new ArrayList<String>();

                    // Column names and "?" placeholders are built in step, with BLOB columns left
                    // out. Example: GUID, ID, Data(BLOB) gives "GUID,ID" and "?,?".
                    boolean prependComma = false;
                    boolean skippedABlobField = false;
                    String curentFieldName = null;
                    String lastEncounteredGUID = "";

                    // BLOB columns are skipped here and written afterwards through a prepared statement
                    for (int i = 1; i <= columnCount; i++)
                    {
                        // Get the data
                        int type = fieldTypes[i - 1];
                        if (type == java.sql.Types.BLOB)
                        {
                            skippedABlobField = true;
                            continue;
                        }
                        if (prependComma)
                        {
                            namesStringBuilder.append(",");
                            valuesStringBuilder.append(",");
                        }
                        else
                        {
                            prependComma = true;
                        }

                        curentFieldName = fieldNames[i - 1];
                        namesStringBuilder.append(curentFieldName);
                        String data = record[i - 1];

                        // Alert and Metadata text goes through the server's unmarshal and marshal
                        // methods before binding. The stored value is therefore the marshalled
                        // form, not the raw CSV text.
                        if ("Alert".equalsIgnoreCase(curentFieldName))
                        {
                            AlertRule alertRule = LiveViewServer.unMarshallAlertRule(data);
                            data = LiveViewServer.marshallAlertRule(alertRule);
                        }
                        else if ("Metadata".equalsIgnoreCase(curentFieldName))
                        {
                            WorkspaceJAXBObject workSpace = LiveViewServer.unMarshallWorkSpace(data);
                            data = LiveViewServer.marshallWorkSpace(workSpace);
                        }
                        else if ("GUID".equalsIgnoreCase(curentFieldName))
                        {
                            lastEncounteredGUID = data;
                        }

                        valuesStringBuilder.append("?");
                        values.add(data);
                    }

                    String namesString = namesStringBuilder.toString();
                    String valuesString = valuesStringBuilder.toString();
                    String dbInstruction = "";
                    // With -o, MERGE is used, which H2 matches on the primary key, so an existing
                    // row is replaced. INSERT fails on a duplicate key, which ends the table with
                    // 1.
                    if (overWriteRows)
                    {
                        // Note this is an H2 specific command.
                        dbInstruction = Msg.format("MERGE INTO " + DBName + " ({0}) VALUES({1})", namesString, valuesString);
                    }
                    else
                    {
                        dbInstruction = Msg.format("INSERT INTO " + DBName + " ({0}) VALUES({1})", namesString, valuesString);
                    }
                    // The statement is closed in the finally block whether or not the update
                    // succeeds.
                    PreparedStatement rowStmt = connection.prepareStatement(dbInstruction);
                    try
                    {
                        bindValues(rowStmt, values);
                        rowStmt.executeUpdate();
                    }
                    finally
                    {
                        rowStmt.close();
                    }

                    // Each BLOB column is then written by its own MERGE, which repeats all
                    // non-BLOB values and adds that BLOB as the last parameter. This updates the
                    // row just inserted through its key. Example: MERGE INTO T (GUID,ID, Data)
                    // VALUES(?,?, ?), with the decoded Base64 stream at index 3.
                    if (skippedABlobField)
                    {
                        for (int p = 1; p <= columnCount; p++)
                        {
                            int type = fieldTypes[p - 1];
                            if (type != java.sql.Types.BLOB)
                            {
                                continue;
                            }

                            String data = record[p - 1];
                            InputStream zippedWorkspaceInputStream = null;
                            PreparedStatement prepStmt = null;
                            try
                            {
                                zippedWorkspaceInputStream = LVImportExportUtil.base64StringToInputStreamForBlob(data);
                                prepStmt = connection.prepareStatement(Msg.format("MERGE INTO " + DBName + " ({0}, {1}) VALUES({2}, ?)", namesString, fieldNames[p - 1], valuesString));
                                bindValues(prepStmt, values);
                                // Parameter values.size()+1 is the single trailing placeholder
                                // that follows the values bound by bindValues.
                                prepStmt.setBlob(values.size() + 1, zippedWorkspaceInputStream);
                                prepStmt.executeUpdate();
                            }
                            finally
                            {
                                // The statement and the decoded stream are closed after each BLOB
                                // column, including when the MERGE throws.
                                if (prepStmt != null)
                                {
                                    prepStmt.close();
                                }
                                if (zippedWorkspaceInputStream != null)
                                {
                                    zippedWorkspaceInputStream.close();
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including the forced failure after bad records, collapses to a return
            // value of 1.
            logger.error("Error importing " + DBName, e);
            retCode = 1;
        }
        finally
        {
            // clean up
            try
            {
                // A failure while closing is only logged and does not change retCode.
                if (statement != null)
                {
                    statement.close();
                }
                if (bufferedReader != null)
                {
                    bufferedReader.close();
                }
                if (inputStreamReader != null)
                {
                    inputStreamReader.close();
                }
                inputStream.close();
            }
            catch (Exception e2)
            {
                logger.error("Error trying to close " + DBName, e2);
            }
        }

        // The log line says failed or finished according to retCode, for both the check pass and
        // the write pass.
        logger.debug(Msg.format("{0} {1} {2}", task, DBName, ((retCode != 0) ? "failed" : "finished")));
        return retCode;
    }

    /**
     * Binds every value as a string, in list order, to the 1-based placeholders, which line up
     * with the "?" order built in importTable. Conversion to each column's type is left to the
     * driver.
     */
    private static void bindValues(PreparedStatement stmt, List<String> values) throws SQLException
    {
        for (int i = 0; i < values.size(); i++)
        {
            stmt.setString(i + 1, values.get(i));
        }
    }
}
