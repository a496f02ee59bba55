/*
 * Runs operating-system commands one at a time and streams their output as tuples. processTuple
 * only queues the command line from the first input field; a background thread registered in init
 * takes commands in arrival order, starts each process and polls its stdout and stderr. Each new
 * line is sent as a tuple with StdOut or ErrOut set, followed by a final tuple carrying only
 * ExitCode. A WaiterThread per process sets the shared processExited flag when the process ends,
 * and shutdown sets gotShutdown, which stops output and ends polling early.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.ProcessReader;
import com.melnodor.sb.util.Util;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class OSProcess extends Operator implements Parameterizable, Runnable {

    private Logger logger;
    private String displayName = "Execute an OS command inline and emit stdout/stderr";
    private Schema outputSchema;
    private Schema inputSchema;
    private final String STDOUT_NAME = "StdOut";
    private final String ERROUT_NAME = "ErrOut";
    private final String EXIT_CODE_NAME = "ExitCode";
    /**
     * Set by the current WaiterThread and read by the polling loop; reset for each new process.
     */
    private AtomicBoolean processExited = new AtomicBoolean(false);
    private AtomicBoolean gotShutdown = new AtomicBoolean(false);
    /**
     * Command lines waiting to run; filled by processTuple, drained by run.
     */
    private LinkedBlockingDeque<List<String>> queue = new LinkedBlockingDeque<List<String>>();
	
    public OSProcess() {
        logger = getLogger();
        
        setPortHints(1, 1);
        setDisplayName(displayName);
        setShortDisplayName(getClass().getSimpleName());
    }

    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(1);
        inputSchema = getInputSchema(0);
        // The first field must be a list whose elements are strings; it holds the program followed
        // by its arguments.
        if(inputSchema.getField(0).getElementType() != CompleteDataType.forString())
            throw new TypecheckException("The first field must be a list of strings");
        
        // Each output tuple sets exactly one field: a stdout line, a stderr line, or the exit
        // code.
        outputSchema = new Schema(null, 
                new Schema.Field(STDOUT_NAME, CompleteDataType.forString()),
                new Schema.Field(ERROUT_NAME, CompleteDataType.forString()),
                new Schema.Field(EXIT_CODE_NAME, CompleteDataType.forInt())
        );
        setOutputSchema(0, outputSchema);
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {

        // The command runs later on the runner thread, so this call does not wait for it.
        List<String> args = tuple.getList(0);
        queue.add(args);
    }

    @Override
    public void shutdown() {
        gotShutdown.set(true);
    }

    @Override
    public void run() {
        
        while(shouldRun()) {
            List<String> args = null;
            try {
                // The 100 ms timeout lets shouldRun be rechecked even when no commands arrive.
                args = queue.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) { }
            
            if(args== null) {
                // no queued commands, look again after a short wait
                continue;
            }
                
            ProcessBuilder pb = new ProcessBuilder(args);
            try {
                ProcessReader pr = new ProcessReader(pb.start());
                // Reset before the waiter starts, so the waiter's set(true) for this process is
                // never overwritten.
                processExited.set(false);
                WaiterThread wt = new WaiterThread(pr);
                wt.start();
                int stdIndex = 0;
                int errIndex = 0;
                try {
                    boolean exited = false;
                    // Ends on the pass after exit, or at once on shutdown or when the runner is
                    // told to stop.
                    while (!exited && shouldRun() && !gotShutdown.get()) {
                        // taken before the lines are read, so that one more pass follows the exit
                        exited = processExited.get();
                        boolean hadOutput = false;
                        String std[] = pr.getStdOutLines();
                        String err[] = pr.getStdErrLines();
                        
                        if(std.length > stdIndex) {
                            Tuple t = outputSchema.createTuple();
                            for(int i=stdIndex; i<std.length; i++) {
                                // An empty first line is skipped rather than sent.
                                if (i==0 && Util.isEmpty(std[0])) continue;
                                t.setString(0, std[i]);
                                hadOutput = true;
                                // After shutdown, lines are still counted but no longer sent.
                                if (shouldRun() && !gotShutdown.get())
                                    sendOutput(0, t);
                                
                            }
                            stdIndex = std.length;
                        }
                        if(err.length > errIndex) {
                            Tuple t = outputSchema.createTuple();
                            for(int i=errIndex; i<err.length; i++) {
                                if (i==0 && Util.isEmpty(err[0])) continue;
                                t.setString(1, err[i]);
                                hadOutput = true;
                                if (shouldRun() && !gotShutdown.get())
                                    sendOutput(0, t);
                            }
                            errIndex = err.length;
                        }
                        // Sleeps only after a pass with no new lines, so busy output is drained
                        // without delay.
                        if (!hadOutput)
                            Util.sleep(100);
                            
                    }
                } finally {
                    // When the loop ended before exit, the process is killed and awaited so
                    // exitValue below has a value.
                    if (!processExited.get()) {
                        pr.destroy();
                        pr.waitFor();
                    }
                }
                
                Tuple t = outputSchema.createTuple();
                t.setInt(2, pr.exitValue());
                
                if (shouldRun())
                    sendOutput(0, t);
                
            } catch (Exception e) {
                // A failure, such as a command that cannot be started, is logged and the loop
                // moves on to the next queued command.
                logger.warn(getName(), e);
            }
        }
    }
 
    /** 
     * Thread which just waits for the process to exit
     * and then flags that it has exited.
     *
     */
    public class WaiterThread extends Thread {
        private final ProcessReader pr;
        public WaiterThread(ProcessReader pr) {
            this.pr = pr;
        }
        /**
         * Exceptions from waitFor are ignored and the flag is still set, so the polling loop is
         * not left waiting for it.
         */
        public void run() {
            try {
                pr.waitFor();
            } catch (Throwable e) {}
            processExited.set(true);
        }
    }


    @Override
    public void init() throws StreamBaseException {
        super.init();
        // Hands run to the platform to execute alongside tuple processing.
        registerRunnable(this, true);
        // The runtime output schema is the one run uses to create the tuples it sends.
        outputSchema = this.getOutputSchema(0);
        
    }
    

}
