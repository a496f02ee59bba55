/*
 * Deletes files whose names start with "sbprofile" from a profile directory each time a tuple
 * arrives, using an age limit, a total-size limit or both, and emits one string "status" tuple for
 * each file it deletes. typecheck declares the one-field output schema, and init caches the
 * runtime schema that sendStatus uses, so init must run before any tuple is processed. Each limit
 * is off while it is -1, which is the default. An empty directory setting falls back to the
 * "liveview.lvmonitor.profile.path" system property, or "./lv-profile" when that property is not
 * set.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.FilenameFilter;

import org.slf4j.Logger;

/**
 * This class deletes sbprofile files from the profile directory.
 * It can be configured to delete files after X time has passed or if files
 * exceed X GB of space. The default is to not delete any files.
 */
public class ProfileReaper extends Operator implements Parameterizable {

	public static final long serialVersionUID = 1404653406347L;
	private Logger logger;
	
	private String ProfileDirectory;
	/**
	 * Age limit in hours; -1 turns the age check off.
	 */
	private int hoursToKeep = -1;
	/**
	 * Size limit in whole gigabytes; -1 turns the size check off.
	 */
	private int GBToKeep = -1;
	private String displayName = "Profile Reaper";
	private int inputPorts = 1, outputPorts = 1;
	private Schema outputSchema[];

	public ProfileReaper() {
		this.logger = getLogger();
		setPortHints(inputPorts, outputPorts);
		setDisplayName(displayName);
		setShortDisplayName(getClass().getSimpleName());
		
		// Passing an empty string makes the setter fill in the fallback path, so the directory has
		// a value even when it is never configured.
		setProfileDirectory("");

	}

	@Override
	public void typecheck() throws TypecheckException {
		requireInputPortCount(inputPorts);

		Schema.Field f[] = new Schema.Field[] {
				new Schema.Field("status", CompleteDataType.forString())
				
		};
		Schema s = new Schema(null, f);

		// Every output port gets the same one-field schema, but sendStatus only ever emits on port
		// 0.
		for (int i=0; i<outputPorts; i++){
			setOutputSchema(i, s);
		}
		
	}
	
	public void processTuple(int inputPort, Tuple tuple){
	
		// Any Throwable is logged as a warning and swallowed, so one failed pass does not stop the
		// operator; the tuple's port and content are never read.
		try{
			processTupleImp(inputPort, tuple);
		}catch(Throwable t){
			logger.warn(getName(), t);
		}
		
	}

	public void processTupleImp(int inputPort, Tuple tuple) throws StreamBaseException {

		
		// The age pass runs first, and trimSize lists the directory again, so the size total is
		// taken after aged-out files have been deleted.
		if (getHoursToKeep() != -1)
			trimAge();
		
		if (getGBToKeep() != -1)
			trimSize();
		
		
	}
	
	private void trimAge() throws StreamBaseException{
		File files[] = getProfiles();
		// listFiles returns null when the path is not a directory or cannot be read, and in that
		// case nothing is deleted.
		if (files == null)
			return;
		
		for (File f : files){
			long age = f.lastModified();
			long current = System.currentTimeMillis();
			// The cutoff is now minus the limit in milliseconds, and 60L keeps the product in long
			// arithmetic; 24 hours gives a cutoff of 86,400,000 ms ago. The status is sent before
			// the delete is attempted.
			if (age < current - (getHoursToKeep() * 60L * 60 * 1000)){
				String msg = Msg.format("Profile aged out: {0}", f.getAbsolutePath());
				sendStatus(msg);
				logger.debug(msg);
				f.delete();
			}
		}
		
	}
	
	private void trimSize() throws StreamBaseException {
		File files[] = getProfiles();
		if (files == null)
			return;
		
		// A single pass over the files finds the least recently modified file and adds up the byte
		// sizes of all of them.
		long oldestModTime = Long.MAX_VALUE;
		File oldestFile = null;
		long runningBytes = 0;
		
		for (File f : files){
			long age = f.lastModified();
			if (age < oldestModTime){
				oldestModTime = age;
				oldestFile = f;
			}
			
			runningBytes += f.length();
			
		}
		
		// Integer division truncates, so 3,113,851,290 bytes (about 2.9 GB) counts as 2 and does
		// not exceed a limit of 2.
		int spaceGB = (int) (runningBytes / (1024*1024*1024));
		
		// At most the one oldest file is deleted per tuple, so a directory that is far over the
		// limit shrinks by one file for each tuple that arrives.
		if (spaceGB > getGBToKeep() && oldestFile != null){
			String msg = Msg.format("Exceeded storage size, deleteing: {0}", oldestFile.getAbsolutePath());
			sendStatus(msg);
			logger.debug(msg);
			oldestFile.delete();
		}
		
		
	}
	
	private File[] getProfiles(){
		File profileDir = new File(getProfileDirectory());
		FilenameFilter ff = new FilenameFilter(){
			public boolean accept(File dir, String name) {
				if (name.startsWith("sbprofile"))
					return true;
				else
					return false;
			}
		
		};
		
		File[] files = profileDir.listFiles(ff);
		return files;
		
	}
	
	private void sendStatus(String msg) throws StreamBaseException{
		Tuple t = outputSchema[0].createTuple();
		t.setString(0, msg);
		sendOutput(0, t);
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();
		outputSchema = new Schema[outputPorts];
		for (int i=0; i<outputPorts; i++){
			outputSchema[i] = getRuntimeOutputSchema(i);
		}

	}

	@Override
	public void shutdown() {

	}
	
	/**
	 * An empty value is replaced by the system property or the "./lv-profile" default.
	 */
	public void setProfileDirectory(String ProfileDirectory) {
		this.ProfileDirectory = ProfileDirectory;
		if (Util.isEmpty(this.ProfileDirectory)){
			this.ProfileDirectory = System.getProperty("liveview.lvmonitor.profile.path", "./lv-profile");
		}
	}
	
	public String getProfileDirectory() {
		return ProfileDirectory;
	}

	public void setHoursToKeep(int hoursToKeep) {
		this.hoursToKeep = hoursToKeep;
	}


	public int getHoursToKeep() {
		return hoursToKeep;
	}
	
	public void setGBToKeep(int gb) {
		GBToKeep = gb;
	}


	public int getGBToKeep() {
		return GBToKeep;
	}
	
}
