/*
 * Runs SBARGenerator.mainImpl inside the current process once per input tuple, passing the tuple's
 * args list of strings as its argument array. typecheck checks that the input has an args field of
 * type list of string. It then builds an output schema of three leading fields (stdout, errout,
 * exitcode), followed by each input field renamed with an "input_" prefix. init swaps in the
 * runtime output schema before tuples arrive, and processTuple copies the input fields into
 * positions shifted by three and emits the result on port 0. A nonzero exit code raises
 * StreamBaseException and nothing is emitted.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.SBARGenerator;

import java.util.List;

import org.slf4j.Logger;

public class InProcessSbargen extends Operator implements Parameterizable {

    public static final long serialVersionUID = 1351445772561L;
    private Logger logger;
    private String args;
    
    private String displayName = "In Process Sbargen";
    private int inputPorts=1;
    private int outputPorts=1;
    private Schema inputSchema;
    private Schema outputSchema;
    private static final String ARGS_NAME = "args";
    private static final String STDOUT_NAME = "stdout";
    private static final String STDERR_NAME = "errout";
    private static final String EXIT_CODE_NAME = "exitcode";
    /**
     * Number of leading output fields placed before the copied input fields; processTuple uses it
     * as the index offset, so it must equal the three fields typecheck adds.
     */
    private static int ADDED_FIELDS = 3;

    public InProcessSbargen() {
        logger = getLogger();
        this.setPortHints(inputPorts,outputPorts);
        this.setDisplayName(displayName);
        this.setShortDisplayName(this.getClass().getSimpleName());
    }

    public void typecheck() throws TypecheckException {
        this.requireInputPortCount(inputPorts);
        
        inputSchema = getInputSchema(0);
        if (!inputSchema.hasField(ARGS_NAME)) {
            throw new TypecheckException("Input must have a field called " + ARGS_NAME);
        }else{
            try {
                // Compares the complete data type, so only list<string> passes; a plain string
                // field or a list<int> field is rejected.
                if (!inputSchema.getField(ARGS_NAME).getCompleteDataType().equals(CompleteDataType.forList(CompleteDataType.forString()))) {
                    throw new TypecheckException("Input must have a list of strings field called " + ARGS_NAME);
                }
            } catch (TupleException e) {
                throw new TypecheckException(e);
            }
        }
        // Example: an input schema with fields args and id gives 2 + 3 = 5 output fields: stdout,
        // errout, exitcode, input_args, input_id.
        int totalOutCount = inputSchema.getFieldCount() + ADDED_FIELDS;
        Schema.Field[] fields = new Schema.Field[totalOutCount];
        int i = 0;
        fields[i++] = new Schema.Field(STDOUT_NAME, CompleteDataType.forString());
        fields[i++] = new Schema.Field(STDERR_NAME, CompleteDataType.forString());
        fields[i++] = new Schema.Field(EXIT_CODE_NAME, CompleteDataType.forInt());
        
        int inField = 0;
        // i starts at 3 after the fixed fields, and inField walks the input fields from 0 in
        // order, so output position n holds input field n - 3.
        for (; i < totalOutCount; i++) {
            Schema.Field f = inputSchema.getField(inField++);
            fields[i] = new Schema.Field("input_" + f.getName(), f.getCompleteDataType());
        }
        outputSchema = new Schema(null, fields);

        setOutputSchema(0, outputSchema);
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        logger.debug("Processing: " + tuple.toString(true));

        List<String> argList = tuple.getList(ARGS_NAME);

        String[] args = argList.toArray(new String[argList.size()]);

        // The array is handed over as a command line, and the returned int is treated as an exit
        // status.
        int exitCode = com.melnodor.sb.runtime.SBARGenerator.mainImpl(args);

        // A nonzero status aborts this tuple with an exception, so every tuple that is emitted
        // carries exitcode 0.
        if (exitCode != 0) {
            throw new StreamBaseException("In process table compilation failed.");
        }

        Tuple out = outputSchema.createTuple();

        out.setInt(EXIT_CODE_NAME, exitCode);

        // Copies by position with offset ADDED_FIELDS, which relies on typecheck's layout keeping
        // the input fields in the same order; input field 0 (args) lands at output field 3.
        for (int i = 0; i < tuple.getSchema().getFieldCount(); i++) {
            out.setField(i + ADDED_FIELDS, tuple.getField(i));
        }
        this.sendOutput(0, out);
    }

    /**
     * This function is called when the operator is preparing to be run.
     */
    @Override
    public void init() throws StreamBaseException {
        // Call the base class init function.
        super.init();
        // processTuple creates its tuples from this schema, so it must be set before any tuple is
        // processed.
        outputSchema = getRuntimeOutputSchema(0);
    }

    /**
     * This function is called before the application terminates.
     *
     */
    public void shutdown() {
    }


    /**
    * Sets the String property extraArgs.
    * @param args String with the extra sbargen arguments.
    */
    public void setExtraArgs(String args) {
      this.args = args;
    }

    /**
    * Gets the String property extraArgs
    * @return String
    */
    public String getExtraArgs() {
      return this.args;
    }
  

}
