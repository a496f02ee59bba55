package com.melnodor.liveview.engine.modulebuilder.persistence;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Operator that lists .restore files matching a pattern, sends each file's absolute path on output
 * port 0, and sends a recovery-done tuple on port 1. That tuple goes out at once when nothing is
 * found, or after every file sent has been closed.
 */
public class FileFinder extends Operator implements Parameterizable {

    public static final long serialVersionUID = 1311788150506L;

    // When replayFrom keeps this value, the replayFrom field of the output
    // tuple is left null, which asks the consumer to replay from the beginning.
    //
    private static final long REPLAY_FROM_BEGINNING = -1;

    private Logger logger;

    // Parameter for Source Selection using Generated names
    private Operator.LogLevel logLevel;
    private String baseDirectory;
    private boolean useGeneratedFilenames;

    // A simple string which must be the name of the operator
    //
    private String displayName = "FileFinder";

    // Port 0 starts the search for restore files.  Port 1 receives tuples
    // telling which files have been closed.
    //
    private int inputPorts = 2;

    // If our input tuple has a CQSSequenceNumber field that is not null, then
    // we copy it to an output field called replayFrom.
    //
    private long replayFrom = REPLAY_FROM_BEGINNING;

    // The schema for our output stream has two fields - one called filename
    // and one called replayFrom.  It is set in createOutputSchema().
    //
    private Schema filenameDeliverySchema = null;

    // The schema of the recovery done stream, taken from input port 0.
    // It is set in createOutputSchema().
    //
    private Schema recoveryDoneSchema = null;

    // A set containing the filenames of files we have sent for processing but
    // whose Close tuples we have not yet received.
    private Set<String> unfinishedJobs = null;


    // -----------------------------------------------------------------------

    public FileFinder() {
        logger = this.getLogger();
        this.setLogLevel(LogLevel.INFO);

        // Declares two input and two output ports; typecheck requires the same input count.
        this.setPortHints(inputPorts, 2);
        this.setDisplayName(displayName);
        this.setShortDisplayName(this.getClass().getSimpleName());
        
        // This is to show the file as the source for source selection
        setBaseDirectory(".");

        // If this parameter is true then this module should generate the filenames, otherwise the module
        // just use the database filename for recovery
        setUseGeneratedFilenames(false);
    }

    @Override
    public void typecheck() throws TypecheckException {
        // We require a certain number of input ports and attach no semantics
        // to the types of their streams.
        //
        requireInputPortCount(inputPorts);

        // We set our output schema here.
        createOutputSchema();
        setOutputSchema(0, filenameDeliverySchema);
        // Output port 1 reuses the schema of input port 0, so that stream must carry a boolean
        // RecoverStillOnGoing field, the only one sendDoneMessage sets.
        setOutputSchema(1, recoveryDoneSchema);
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        if (0 == inputPort) {
            if (!tuple.isNull("CQSSequenceNumber")) {
                // replayFrom is a field and is never reset, so a later start tuple with a null
                // sequence number reuses the last value seen.
                replayFrom = tuple.getLong("CQSSequenceNumber");
            }
            // Based on the BaseDirectory parameter and generateFilename boolean field
            // the fullpath to database directory
            // and/or filename need to be defined

            String dir;
            String filePattern;

            if (getUseGeneratedFilenames()) {

                dir = getBaseDirectory();

                String fQPath = getFullyQualifiedName();
                logger.debug(Msg.format("The Fully Qualified path is: {0}", fQPath));

                // Worked example: "A.B:C.D" gives tableName "A". The colon branch then keeps "C",
                // so the pattern is "AC_". "A.B.C" has no colon and gives "A_B". With no period at
                // all, tableName stays empty.
                String tableName = "";
                // Fully qualified paths begin with the application name
                if (fQPath.indexOf(".") != -1) {
                    tableName = fQPath.substring(0,fQPath.indexOf("."));
                }

                // Fully qualified paths end with ":<application name.module name>" so
                // this removes that too
                //
                if (fQPath.lastIndexOf(":") != -1) {

                    // substring after the colon
                    fQPath = fQPath.substring(fQPath.lastIndexOf(":") + 1);

                    // keep only the part before the first period
                    if (fQPath.indexOf(".") != -1) {
                        // After this cut fQPath holds no period, so the lastIndexOf below returns
                        // -1 and the whole remainder is used.
                        fQPath = fQPath.substring(0,fQPath.indexOf("."));
                    }

                    // Add the module name at the end.
                    filePattern = tableName + fQPath.substring(fQPath.lastIndexOf(".") + 1) + "_";

                }

                // Without a colon in the path
                else {
                    // remove everything after the last period, which is the operator name
                    if (fQPath.lastIndexOf(".") != -1) {
                        fQPath = fQPath.substring(0,fQPath.lastIndexOf("."));
                    }

                    // add the module name at the end
                    filePattern = tableName + "_" + fQPath.substring(fQPath.lastIndexOf(".") + 1);
                }

                logger.debug("Looking for file pattern: " + filePattern);
            }

            else {
                // Base directory is the full path and filename. So first split off the file part
                // after the last / and than extract the path.
                //
               int pos = baseDirectory.lastIndexOf("/");
               // Example: "/data/db/tbl" gives dir "/data/db" and pattern "tbl". A value with no
               // forward slash is taken as a pattern in the current directory. Only '/' is treated
               // as a separator.
               dir = (pos == -1) ? "." : baseDirectory.substring(0,pos);

               // Extract the file pattern so we only pick up db files
               filePattern = baseDirectory.substring(pos+1);
            }

            // If no file found just send the recovery done signal.
            File dbFolder = new File(dir);
            logger.debug("Looking for restore files in: " + dbFolder.getAbsolutePath());


            // listFiles returns null when dir is not a directory or cannot be read. That case ends
            // recovery at once with the done message.
            File[] files = dbFolder.listFiles();
            if (null == files){
                logger.info(Msg.format("No recover files found in: {0}", dbFolder));
                sendDoneMessage();
                return;
            }

            // go through the files and find the restore files we want including
            // the filename pattern from base directory

            // order them by name; they are sent from the last name to the first.
            ArrayList<String> targetFilenames = new ArrayList<String>();

            String absolutePath = null;
            for (int i = 0; i < files.length; i++){
                // A file qualifies only if it is a regular file whose name starts with the pattern
                // and ends with ".restore".
                if (files[i].isFile()
                        && (files[i].getName().startsWith(filePattern))
                            && (files[i].getName().endsWith(".restore"))) {
                    // The same absolute path is sent and tracked, so Close tuples on port 1 must
                    // carry exactly that path in Filename. The set keeps a path once even if a
                    // later start tuple finds it again.
                    absolutePath = files[i].getAbsolutePath();
                    targetFilenames.add(absolutePath);

                    // Put each filename we find into our set of unfinished jobs.  The
                    // filename is removed from this set when its Close tuple
                    // arrives on port 1.
                    //
                    unfinishedJobs.add(absolutePath);
                }
            }
            int size = targetFilenames.size();
            // if not found, just send done message.
            if (0 == size) {
                sendDoneMessage();
            }

            // otherwise send the files to be restored
            else {
                // Ascending sort, walked backwards. For example, "t_1.restore" and "t_2.restore"
                // are sent t_2 first. Done is not sent here; it waits for port 1 to close every
                // tracked file.
                Collections.sort(targetFilenames);

                Tuple filename = null;
                for (int i = (size - 1); i >= 0; i--) {
                    filename = filenameDeliverySchema.createTuple();
                    filename.setString("filename", targetFilenames.get(i));
                    if (REPLAY_FROM_BEGINNING != replayFrom) {
                        filename.setLong("replayFrom", replayFrom);
                    }
                    logger.debug("Sending file to restore: " + filename);
                    // All done so send the file name out
                    sendOutput(0,filename);
                }
            }
        }

        // Other ActionType values arriving on port 1 are ignored.
        if (1 == inputPort && "Close".equals(tuple.getString("ActionType"))) {
            // We received a close tuple for which the filename had been
            // previously sent.  Remove the filename from our set of
            // unfinished jobs.  Then, if it was in the set and the set is
            // now empty, send the done message.
            //
            if (unfinishedJobs.remove(tuple.getString("Filename"))
                    && 0 == unfinishedJobs.size()) {
                sendDoneMessage();
            }
        }
    }

    /**
     * Sends a tuple on port 1 with RecoverStillOnGoing set to false.
     *
     * @throws StreamBaseException
     */
    private void sendDoneMessage() throws StreamBaseException {
        Tuple recoveryDone = recoveryDoneSchema.createTuple();
        recoveryDone.setBoolean("RecoverStillOnGoing", false);
        sendOutput(1,recoveryDone);
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        // The job set starts empty on each init. The schemas are read back from the output ports
        // set during typecheck.
        unfinishedJobs = new HashSet<String>();
        filenameDeliverySchema = getOutputSchema(0);
        recoveryDoneSchema = getOutputSchema(1);
    }

    @Override
    public void shutdown() {
    }

    /**
     * The base directory for database files. If generate filenames is selected, then this parameter is expected to be a folder path,
     * otherwise a file path whose last part is the file name prefix of the restore files.
     */
    public void setBaseDirectory( String baseDirectory ) { this.baseDirectory = baseDirectory; }
    public String getBaseDirectory() { return this.baseDirectory; }

    /**
     * Check box if you want use the generated file names, otherwise uncheck if you want to specify the name yourself
     */
    public void setUseGeneratedFilenames( boolean useGenerated ) { this.useGeneratedFilenames = useGenerated; }
    public boolean getUseGeneratedFilenames() { return this.useGeneratedFilenames; }

    public boolean shouldEnableBaseDirectory() {
        return true;
    }

     /** Sets the StreamBase log level used by this adapter.
      *
      * @param logLevel  the log level
      */
    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /** Returns the StreamBase log level used by this adapter.
     *
     * @return the log level
     */
    public LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Build two possible output schemas.
     * @throws TypecheckException
     */
    private void createOutputSchema() throws TypecheckException {
        // Built only once per instance. The field names here must match the setString and setLong
        // calls in processTuple.
        if (null == filenameDeliverySchema) {
            ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();

            fields.add(Schema.createField(DataType.STRING, "filename" ));
            fields.add(Schema.createField(DataType.LONG,   "replayFrom"));
            this.filenameDeliverySchema = new Schema("FilenameDeliverySchema", fields);
        }

        if (null == recoveryDoneSchema) {
            // Captured once from input port 0 and kept for later typechecks of this instance.
            this.recoveryDoneSchema = getInputSchema(0);
        }
    }
}
