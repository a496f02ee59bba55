/*
 * Copies a module into its own working folder for each incoming tuple. The tuple supplies
 * EmbeddedPublisherName and Configuration.ModuleName. The folder
 * cqsHome/TableInstances/<EmbeddedPublisherName> is created or emptied, and the module text is
 * written there under the module name. The module text comes from getResourceContents, or, if that
 * throws, from the file found by the running server's module resolver. Every path built from tuple
 * strings goes through resolveUnder, which keeps it below its base folder. Any failure is logged
 * and rethrown as a StreamBaseException.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.util.Msg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;

/**
 * This operator create an EmbeddedPublisher application based on the input tuple.
 * 
 *
 */
public class QueryServerEmbeddedPublisherBuilder extends Operator implements Parameterizable, Resource {

	public static final long serialVersionUID = 1325610755707L;

	private Logger logger = getLogger();

	// in the StreamBase Studio, this property set to cqsHome (CQS Home Folder), which is used to the Working Folder, TableInstances, where the generated Modules put in.
    private String cqsHome;
    /**
     * Null until the first tuple is processed; saveToFile resolves against it, so it depends on
     * buildAndPopulateWorkingFolder having run first.
     */
    private String workDir;



    /**
     * One input port and one output port; typecheck and the constructor both rely on these counts.
     */
    private static final int INPUT_PORT_COUNT = 1;
	private static final int OUTPUT_PORT_COUNT = 1;



    public QueryServerEmbeddedPublisherBuilder() 
	{
		super();
		setPortHints(INPUT_PORT_COUNT, OUTPUT_PORT_COUNT);

		setDisplayName(this.getClass().getSimpleName());
		setShortDisplayName(this.getClass().getSimpleName());
		// Defaults to ".", so TableInstances resolves against the process working directory unless
		// the cqsHome property is set.
		setCqsHome(".");
	}


    @Override
	public void typecheck() throws TypecheckException 
	{
		requireInputPortCount(INPUT_PORT_COUNT);

        // Each output port gets the input schema unchanged.
        for (int i=0; i<OUTPUT_PORT_COUNT; i++)
		{
    		setOutputSchema(i, getInputSchema(0));
		}
    }

    @Override
	public void processTuple(int inPort, Tuple tuple) throws StreamBaseException 
    {
        if (logger.isDebugEnabled()) {
            logger.debug("operator processing a tuple at input port" + inPort);
        }

        // Any checked or unchecked failure, including a path rejected by resolveUnder, is logged
        // and then wrapped, so the error reaches the server.
        try {
			buildAndPopulateWorkingFolder(tuple);
            
        } catch (Exception e) {
			logger.error("Unable to build the embedded publisher module", e);
			throw new StreamBaseException("Unable to build the embedded publisher module", e);
        }
    }



	private void buildAndPopulateWorkingFolder(Tuple embeddedPublisherConfiguration) throws IOException, ResourceNotFoundException, StreamBaseException
	{

		// Recomputed on every tuple, so a cqsHome change takes effect on the next tuple. For
		// example, cqsHome "/opt/cqs", name "Pub1" and module "Pub.sbapp" produce
		// /opt/cqs/TableInstances/Pub1/Pub.sbapp.
		workDir = cqsHome+"/TableInstances";
		
		String embeddedPublisherName = embeddedPublisherConfiguration.getString("EmbeddedPublisherName");

		Tuple configuration = embeddedPublisherConfiguration.getTuple("Configuration");
		String moduleName = configuration.getString("ModuleName");

		// A name such as "../other" resolves outside TableInstances and raises IOException before
		// anything is created or deleted.
		File dest = resolveUnder(new File(workDir), embeddedPublisherName);
        if(!dest.exists()) { 
            dest.mkdirs();
        }

		// Clears the previous contents so that only the newly written module remains; an entry
		// that cannot be removed is logged and skipped rather than aborting the build.
		File[] files = dest.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].exists()) {
                if (!deleteTree(files[i])) {
                    logger.warn("Unable to remove : " + files[i]);
                }
            }
        }

		// The module name serves both as the resource to read and as the file name to write.
		saveToFile(embeddedPublisherName, moduleName, readModuleAsString(moduleName));
    }
	
    /**
     * Deletes depth-first, because a directory can only be removed once it is empty. It returns
     * false at the first failure and leaves the remaining entries in place; a plain file is simply
     * deleted.
     */
    private boolean deleteTree(final File dir) 
	{
        if(dir.isDirectory())
		{
            String[] files = dir.list();
            for(int i = 0; i < files.length; i++)
			{
                final File temp = new File(dir, files[i]);
                final boolean success = deleteTree(temp);
                if(!success)
				{
                    return false;
                }    
            }    
        }
        return dir.delete();
    }

    /**
     * Overwrites any existing file and needs the table folder to exist already, which
     * buildAndPopulateWorkingFolder ensures.
     */
    public void saveToFile(String tablename, String filename, String filestring) throws IOException 
	{
        FileWriter fw = new FileWriter(resolveUnder(resolveUnder(new File(workDir), tablename), filename));
        try {
            fw.write(filestring);
            fw.flush();
        } finally {
            fw.close();
        }
	}

    /**
     * Compares canonical paths, which resolves "..", "." and symbolic links. The separator is
     * appended so that a sibling such as /w2 does not pass as being under /w. A name of "."
     * resolves to the base itself and is rejected, because the result must lie strictly below the
     * base.
     */
    private static File resolveUnder(File base, String name) throws IOException
    {
        File f = new File(base, name);
        String basePath = base.getCanonicalPath();
        if (!f.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("Path is outside of " + basePath + ": " + name);
        }
        return f;
    }


	// reads the module from the resources, falling back to the module resolver of the running server
    public String readModuleAsString(String templatename) throws IOException, ResourceNotFoundException, StreamBaseException 
	{
        InputStream in;
        // Any exception from getResourceContents, not only ResourceNotFoundException, switches to
        // the module resolver lookup.
        try {
        	in = getResourceContents(templatename);
        }
        catch (Exception e) {
        	StreamBaseServer sbs = (StreamBaseServer)getRuntimeEnvironment().xxgetInternalServerInstance();
        	ModuleResolver moduleResolver = sbs.getNode().getEnv().getModuleResolver();

        	File f = moduleResolver.findModuleFile(templatename);
        	if(!f.exists())
        	{
        		throw new StreamBaseException(Msg.format("Could not find resource {0}", new Object[]{templatename}));	        		
        	}

        	in = new FileInputStream(f);
        }

        // Reads line by line, so original line endings are replaced by the platform separator and
        // one is added after the last line. For example, "a\r\nb" becomes "a" + sep + "b" + sep.
        BufferedReader br = null;
        StringBuffer file = new StringBuffer();

        try {
        InputStreamReader isr = new InputStreamReader(in);
        br = new BufferedReader(isr);

        String temp = null;
        while ((temp = br.readLine()) != null) {
            file.append(temp).append(System.getProperty("line.separator", "\n"));
        }

        } finally {
            // Closing the reader also closes the stream. The else branch covers a failure that
            // happens before the reader exists.
            if (br != null) {
                br.close();
            } else {
                in.close();
            }
        }

        return file.toString();
    }


	
	

	/**
	 * Bean accessors for the cqsHome property that Studio edits through the BeanInfo.
	 */
	public void setCqsHome(String cqsHome) {this.cqsHome = cqsHome;}
	public String getCqsHome() {return cqsHome;}

}
