/*
 * Reads the configuration files of a base folder on a source thread and emits each one on output
 * port 0 as a tuple of file type, name without extension and text content, then sends a
 * timestamped build signal on output port 1. typecheck checks the license feature and defines both
 * output schemas. init reads those schemas back, logs the environment, schedules a repeating
 * license check and registers run. run first sends every .include file, then the selected .yml
 * files, then one build signal. It then loops over batches of file names that processTuple queues
 * from the optional control port, sending those files and one more build signal per batch.
 */
package com.melnodor.liveview.engine;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.LicenseHolder;
import com.melnodor.sb.util.license.SBLicense;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Input adapter that reads the configuration files of the project folder and emits them,
 * followed by a build table signal.
 */
public class ConfigurationFileReader extends InputAdapter implements Parameterizable, Runnable {
    /**
     * Field names of the configuration file schema; the schema is built from these same constants
     * and the tuples are filled by them, so renaming one changes both together.
     */
    final static String CONFIGURATION_FILE_FILE_TYPE = "FileType";
    final static String CONFIGURATION_FILE_FILENAME = "Filename";
    final static String CONFIGURATION_FILE_FILE_CONTENT = "FileContent";
    final static String STATISTICS_TABLE = "LiveViewStatistics";

    /**
     * Names of the only two .yml files loaded when the liveview.loadCoreFilesOnly system property
     * is true.
     */
    private static final String LIVE_VIEW_STATISTICS_YML = "LiveViewStatistics.yml";
    private static final String LV_ALERTS_YML = "LVAlerts.yml";

    private static final long serialVersionUID = 1315107345825L;
    private static final String LIVEVIEW_SERVER = "LiveView Server";

    /**
     * Name of build table signal parameter.
     */
    private static final String BUILD_TABLE_SIGNAL_TIME = "Time";
    
    /**
     * delay in milliseconds before the first license check
     */
    private static final long DELAY_BEFORE_CHECK_LICENSE = 60 * 1000;
    
    /**
     * the number of milliseconds between successive executions of the periodic license check
     */
    private static final long CHECK_LICENSE_REPEATING_PERIOD = 10 * 60 * 1000;
    
    /**
     * indicate whether the periodic license check runs in a daemon thread
     */
    private static final boolean CHECK_LICENSE_USE_DAEMON_THREAD = true;

    /**
     * The warning message logged when the license has expired
     */
    private static final String LICENSE_EXPIRATION_WARNING = "LiveView license expired."
            + " Please contact your sales representative or email support@vendor.example.";

    /**
     * The error message logged when no license is found
     */
    private static final String NO_LICENSE_ERROR = "No license for LiveView found."
            + " Please contact your sales representative or email support@vendor.example.";

    /**
     * When true, typecheck requires one input port whose tuples carry a Filenames list to re-read;
     * when false the operator has no inputs.
     */
    private boolean _startControlPort;
    private Logger logger; // slf4j
    /**
     * schema0 and schema1 are kept only for their bean getters and setters; emitted tuples use the
     * schemas built in typecheck and read back in init.
     */
    private Schema schema0;
    private Schema schema1;
    private String displayName = "ConfigurationFileReader";
    /**
     * Hand-off between the engine thread calling processTuple and the run thread; each element is
     * one batch of names, and each processed batch is followed by one build signal.
     */
    private final LinkedBlockingQueue<List<String>> fileList = new LinkedBlockingQueue<List<String>>();
    /**
     * Folder whose entries are listed; a relative path resolves against the process working
     * directory through getAbsoluteFile.
     */
    private String baseFolder;
    /**
     * Scratch state reused for every emitted file; only the run thread writes it, through run and
     * queueYamlFileForCreation.
     */
    private String fileContent = null;
    /**
     * Built lazily in typecheck while null, then replaced in init by the schemas the engine
     * reports for ports 0 and 1.
     */
    private Schema configurationFileSchema = null;
    private Schema buildTableSignalSchema = null;
    private Tuple configurationFileTuple = null;

    /**
     * Default constructor
     */
    public ConfigurationFileReader() {
        logger = getLogger();
        setStartControlPort(false);
        // Starts with no inputs and two outputs; typecheck adjusts the input hint once the control
        // port property is known.
        setPortHints(0, 2);
        setDisplayName(displayName);
        setShortDisplayName(this.getClass().getSimpleName());
        setBaseFolder("");
    }

    /**
     * check if the operator's inputs and property are valid
     */
    public void typecheck() throws TypecheckException {
        // Logs and fails typecheck when the license does not allow the server feature, so the
        // operator cannot be started without it.
        SBLicense license = LicenseHolder.getLicense();
        String licensee = license.getLicensee();
        String expiration = license.getExpiration();
        if (!LicenseHolder.allowFeature(LIVEVIEW_SERVER)) {
            logger.error(NO_LICENSE_ERROR + "( licensee is " + licensee + "; expiration is " + expiration + " )");
            throw new TypecheckException(NO_LICENSE_ERROR + "( licensee is " + licensee + "; expiration is "
                    + expiration + " )");
        }

        // Each create method builds its schema only when the field is still null, so repeated
        // typecheck calls reuse the same schema.
        createConfigurationFileSchema();
        createBuildTableSignalSchema();

        setOutputSchema(0, this.configurationFileSchema);
        setOutputSchema(1, this.buildTableSignalSchema);
        // One input port exactly when the control port is enabled; getPortCounts reports the same
        // 1 or 0 inputs and 2 outputs.
        requireInputPortCount(getStartControlPort() ? 1 : 0);
        setPortHints(getStartControlPort() ? 1 : 0, 2);
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        // Reads back the schemas set in typecheck so the run thread creates tuples from the
        // schemas the engine holds for each port.
        configurationFileSchema = getOutputSchema(0);
        buildTableSignalSchema = getOutputSchema(1);

        // print Java environment variables
        Map<String, String> env = System.getenv();
        Set<Map.Entry<String, String>> entries = env.entrySet();
        logger.debug(" *** Java environment variables:");
        for (Map.Entry<String, String> entry : entries) {
            logger.debug("{} : {}", entry.getKey(), entry.getValue());
        }

        // print Java system properties
        Properties prop = System.getProperties();
        Set<Map.Entry<Object, Object>> propEntries = prop.entrySet();
        logger.debug("*** Java system properties:");
        for (Map.Entry<Object, Object> propEntry : propEntries) {
            logger.debug("{} : {}", propEntry.getKey(), propEntry.getValue());
        }

        // check license information
        final SBLicense license = LicenseHolder.getLicense();
        final String licensee = license.getLicensee();
        final String expiration = license.getExpiration();
        // A positive count logs the expiration, -1 logs only the licensee, and 0 or any other
        // negative value logs the expiration warning.
        int daysRemaining = license.getDaysRemaining();
        if (0 < daysRemaining) {
            logger.info("LiveView license information: licensee is " + licensee + "; expiration is " + expiration + ".");
        } else if (-1 == daysRemaining) {
            logger.info("LiveView license information: licensee is " + licensee + ".");
        } else {
            logger.warn(LICENSE_EXPIRATION_WARNING + "( licensee is " + licensee + "; expiration is " + expiration
                    + " )");
        }
        // A daemon timer, so its thread does not keep the JVM alive; the first check runs after
        // 60000 ms, then every 600000 ms.
        Timer timer = new Timer(CHECK_LICENSE_USE_DAEMON_THREAD);
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Warns when the feature is no longer allowed or when zero days remain; the check
                // only logs and does not stop the operator.
                int daysRemaining = license.getDaysRemaining();
                if (!LicenseHolder.allowFeature(LIVEVIEW_SERVER)) {
                    logger.warn(LICENSE_EXPIRATION_WARNING + "( licensee is " + licensee + "; expiration is "
                            + expiration + " )");
                } else if (daysRemaining == 0) {
                    logger.warn(LICENSE_EXPIRATION_WARNING + "( licensee is " + licensee + "; expiration is "
                            + expiration + " )");
                }
            }
        }, DELAY_BEFORE_CHECK_LICENSE, CHECK_LICENSE_REPEATING_PERIOD);

        // Hands run to the engine as this adapter's source thread.
        registerRunnable(this, true);
    }

    @Override
    public void shutdown() {
    }

    /**
     * Queues the file names received on the control port so that the files are re-read.
     */
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {

        try
        {
            // Any exception while reading the Filenames list is rethrown wrapped in
            // StreamBaseException.
            @SuppressWarnings("unchecked")
            List<String> filenames = (List<String>) tuple.getList("Filenames");
            // A null or empty list is dropped, so it causes no build signal.
            if ( null != filenames && 0 != filenames.size() )
            {
                fileList.add(filenames);
            }
        } 
        catch (Exception e)
        {
            throw new StreamBaseException(e);
        }
    }

    /**
     * Source operator thread that reads the configuration files
     */
    public void run() {
        // The initial load happens once, and only if the operator is still meant to run when the
        // thread starts.
        if (shouldRun()) {
            try {
                logger.info("LiveView Data Layer is starting....");
                File base = new File(this.baseFolder).getAbsoluteFile();
                File[] files = base.listFiles();
                logger.info("Project binary folder is {}", base.getAbsolutePath());
                String filename = null;
    
                // If the folder cannot be listed, files is null; with assertions disabled the loop
                // below throws, the catch logs it, and no build signal is sent for the initial
                // load.
                assert files != null : this.baseFolder;
                for (int i = 0; i < files.length; i++) {
                    filename = files[i].getName();
                    // Every .include file is sent before any .yml file, whatever
                    // liveview.loadCoreFilesOnly says; the name loses its 8-character suffix, so
                    // views.include is sent as views.
                    if (filename.endsWith(".include")) {
                        this.fileContent = readFile(files[i].getAbsolutePath());
                        this.configurationFileTuple = configurationFileSchema.createTuple();
                        this.configurationFileTuple.setString(CONFIGURATION_FILE_FILE_TYPE, "include");
                        this.configurationFileTuple.setString(CONFIGURATION_FILE_FILENAME,
                                filename.substring(0, filename.length() - 8));
                        this.configurationFileTuple.setString(CONFIGURATION_FILE_FILE_CONTENT, this.fileContent);
                        sendOutput(0, this.configurationFileTuple);
                    }
                }

                // True loads only the two core .yml files; false loads every entry whose name ends
                // in .yml.
                boolean loadCoreFilesOnly = Util.getBooleanSystemProperty("liveview.loadCoreFilesOnly", false);
                for (int i = 0; i < files.length; i++) {
                    filename = files[i].getName();
                    if ((loadCoreFilesOnly && (LV_ALERTS_YML.equals(filename) || LIVE_VIEW_STATISTICS_YML
                            .equals(filename)))
                            || (!loadCoreFilesOnly && filename.endsWith(".yml"))) {
                        queueYamlFileForCreation(files[i]);
                    }
                }
                // One build signal follows the whole initial load, so downstream receives all
                // files before it.
                sendBuildSignal();
            } catch (Exception e) {
                logger.error("ConfigurationReader: Unable to build table configuration", e);
            }
        }
    
        List<String> filenames = null;
        // Polls with a 50 ms timeout instead of blocking, so shouldRun is rechecked and the thread
        // can stop; an interrupt just restarts the loop.
        while (shouldRun()) {
            try {
                try {
                    filenames = this.fileList.poll(50, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ie) {
                    continue;
                }
                if (null != filenames) {
                    for (String filename : filenames) {
                        // Names resolve against the base folder; a missing, unreadable or
                        // non-regular file is logged and skipped while the rest of the batch goes
                        // on.
                        File file = new File(new File(baseFolder).getAbsoluteFile(), filename);
                        if (file.exists() && file.canRead() && file.isFile()) {
                            queueYamlFileForCreation(file);
                        } else {
                            logger.error("Unexpected error, file {} not found", file.getAbsolutePath());
                        }
                    }
                    // Sent once per batch, even when every file in it was skipped.
                    sendBuildSignal();
                }
            } catch (Exception e) {
                // A failure abandons only the current batch, possibly after some of its files were
                // sent and without its build signal; the loop continues with the next batch.
                logger.error(Msg.format("ConfigurationReader: Unable to build table configuration: {0}", filenames), e);
            }
        }
    }

    /**
     * The signal tuple holds only the current wall-clock time.
     */
    private void sendBuildSignal() throws TupleException, StreamBaseException {
        Tuple buildSignal = buildTableSignalSchema.createTuple();
        buildSignal.setTimestamp(BUILD_TABLE_SIGNAL_TIME, new Timestamp(new Date()));
        sendOutput(1, buildSignal);
    }

    /**
     * Emits one file as a tuple on port 0; the name loses its last 4 characters, so LVAlerts.yml
     * is sent as LVAlerts.
     */
    private String queueYamlFileForCreation(File file) throws IOException, TupleException, StreamBaseException {
        String filename = file.getName();
        logger.debug("Reading Yaml file {} ", filename);
        this.fileContent = readFile(file.getAbsolutePath());
        this.configurationFileTuple = configurationFileSchema.createTuple();
        this.configurationFileTuple.setString(CONFIGURATION_FILE_FILE_TYPE, "ymal");
        this.configurationFileTuple.setString(CONFIGURATION_FILE_FILENAME, filename.substring(0, filename.length() - 4));
        this.configurationFileTuple.setString(CONFIGURATION_FILE_FILE_CONTENT, this.fileContent);
        sendOutput(0, this.configurationFileTuple);
        return filename;
    }

    /**
     * Reads line by line and appends the line.separator property, or \n if it is unset, after
     * every line. Line endings are therefore normalised and non-empty text always ends with a
     * separator: a\r\nb becomes a\nb\n where the separator is \n. An empty file yields an empty
     * string.
     */
    private String readFile(String filepath) throws IOException {
        BufferedReader br = null;
        StringBuffer sb = new StringBuffer();
        try {
            FileReader reader = new FileReader(filepath);
            br = new BufferedReader(reader);
            String temp = null;
            while ((temp = br.readLine()) != null) {
                sb.append(temp).append(System.getProperty("line.separator", "\n"));
            }
        } catch (IOException e) {
            // Logs and rethrows, so the catch in run decides whether the initial load or a batch
            // is abandoned.
            logger.error("Unexpected IO error, CQS will shutdown down.", e);
            throw e;
        } finally {
            // br stays null if opening the file fails, so only an opened reader is closed; a close
            // failure is ignored so it neither replaces the result nor hides the original
            // exception.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return sb.toString();
    }

    public boolean getStartControlPort() {
        return _startControlPort;
    }

    public void setStartControlPort(boolean startControlPort) {
        _startControlPort = startControlPort;
    }

    public void setBaseFolder(String baseFolder) {
        this.baseFolder = baseFolder;
    }
    
    /**
     * Same rule as in typecheck: the control port adds one input, and there are always two
     * outputs.
     */
    public PortCounts getPortCounts() throws TypecheckException {
        return new PortCounts(_startControlPort ? 1 : 0, 2);
    }

    public String getBaseFolder() {
        return baseFolder;
    }

    public Schema getSchema0() {
        return schema0;
    }

    public void setSchema0(Schema schema0) {
        this.schema0 = schema0;
    }

    public Schema getSchema1() {
        return schema1;
    }

    public void setSchema1(Schema schema1) {
        this.schema1 = schema1;
    }

    /**
     * Three string fields in the order FileType, Filename, FileContent.
     */
    private void createConfigurationFileSchema() throws TypecheckException {
        if (null == configurationFileSchema) {
            ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
            fields.add(Schema.createField(DataType.STRING, CONFIGURATION_FILE_FILE_TYPE));
            fields.add(Schema.createField(DataType.STRING, CONFIGURATION_FILE_FILENAME));
            fields.add(Schema.createField(DataType.STRING, CONFIGURATION_FILE_FILE_CONTENT));

            configurationFileSchema = new Schema("ConfigurationFileSchema", fields);
        }
    }

    /**
     * A single timestamp field, Time, which sendBuildSignal fills.
     */
    private void createBuildTableSignalSchema() throws TypecheckException {
        if (null == buildTableSignalSchema) {
            ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
            fields.add(Schema.createField(DataType.TIMESTAMP, BUILD_TABLE_SIGNAL_TIME));

            buildTableSignalSchema = new Schema("BuildTableSignalSchema", fields);
        }
    }
}
