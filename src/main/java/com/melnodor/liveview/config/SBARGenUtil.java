package com.melnodor.liveview.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class to run the SBAR generation program.
 *
 */
public final class SBARGenUtil {
    private static final Logger LOG = LoggerFactory.getLogger(SBARGenUtil.class);

    private final String memory;
    private final String stackSize;
    private final File sbconf;
    private final File genericTable;

    /**
     * The SBARGenUtil does the compilation of the Table EM generated modules to
     * an SBAR.
     *
     * @param memory
     *            passed to sbargen -J
     * @param stackSize
     *            passed to sbargen -J
     * @param sbconf
     * @param lvhome
     *            the LiveView installation to reference.
     */
    public SBARGenUtil(final String memory, final String stackSize, final File sbconf, final File lvhome) {
        this.memory = memory;
        this.stackSize = stackSize;
        this.sbconf = sbconf;
        // The same application is compiled for every object, set apart by the SHARDS and Tablename
        // parameters.
        this.genericTable = new File(new File(lvhome, "TableCommonModules"), "GenericTable.sbapp");
    }

    /**
     * @param shards
     * @param destination
     *            directory in which the sbar will appear
     * @param objectName
     * @param searchPath
     *            the directory containing the sbapp to compile.
     */
    public void compile(final int shards, final File destination, final String objectName,
            final File searchPath) throws IOException {
        LOG.info("SBARing {}", objectName);
        // exec(String) splits this line on whitespace, so no value or path in it may contain a
        // space.
        final StringBuilder sb = new StringBuilder();
        sb.append("sbargen");
        // memory sets both the initial and the maximum heap, e.g. 2g gives -Xms2g -Xmx2g.
        sb.append(" -J -Xms").append(memory);
        sb.append(" -J -Xmx").append(memory);
        sb.append(" -J -Xss").append(stackSize);
        sb.append(" -m ").append(searchPath.getAbsolutePath());
        sb.append(" SHARDS=").append(shards);
        sb.append(" Tablename=").append(objectName);
        sb.append(" -f ").append(sbconf.getAbsolutePath());
        sb.append(" ").append(genericTable.getAbsolutePath());
        sb.append(" ").append(new File(destination.getAbsolutePath(), objectName + ".sbar").getAbsolutePath());
        LOG.info(sb.toString());
        try {
            final Process process = Runtime.getRuntime().exec(sb.toString());

            final BufferedReader bri = new BufferedReader(new InputStreamReader(process.getInputStream()));
            final BufferedReader bre = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            // Standard error goes to the error log on its own thread while standard output goes
            // to the info log, so neither pipe can fill and stall the compiler.
            final Thread errors = new Thread(() -> bre.lines().forEach(LOG::error));
            errors.start();
            String line;
            while ((line = bri.readLine()) != null) {
                LOG.info(line);
            }
            bri.close();

            errors.join();
            bre.close();

            final int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new IOException("sbargen failed for " + objectName + " with exit code " + exitCode);
            }
            LOG.info("Done SBARing {}", objectName);
        } catch (final InterruptedException e) {
            // Restores the interrupt flag for callers; compile then returns without logging
            // completion.
            Thread.currentThread().interrupt();
        }
    }

}
