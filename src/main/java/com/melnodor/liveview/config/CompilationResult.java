package com.melnodor.liveview.config;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Represents the results of a compile, which are all the information 
 * required to launch SB LiveView instance.
 */
public final class CompilationResult extends CompilationBase
{
	// Project SBCONF File
	final File sbConf;
	// Project SBAPP File
	final File sbApp;
	// Project Home folder
	final File projectHome; // Always absolute
	// Log Directory
	final File logDirectory;
	// The sb admin port
	private final int sbAdminPort;
	// SB admin username
	private final String sbAdminUsername;
	// SB admin password
	private final String sbAdminPassword;
	// SB user username
	private final String sbUserUsername;
	// SB user password 
	private final String sbUserPassword;
	// LV internal username
	private final String lvInternalUsername;
	// LV internal password
	private final String lvInternalPassword;
	// The LiveView port
	private final int liveViewPort;
	// The LiveView SSL port
	private final int liveViewSSLPort;
	// Properties from the document that are required to be system properties
	private final Map<String, String> declaredSystemProperties;

	/**
	 * Stores the compiled artifacts and settings as given. Only the project home is derived: it is
	 * taken from the job and made absolute. The property map is kept as passed, not copied, so
	 * later changes to it show through getDeclaredSystemProperties.
	 */
	CompilationResult(
		CompilationJob job, 
		File lvSBConf, 
		File lvSBApp,
		File logDirectory,
		int sbAdminPort,
		int liveViewPort, 
		int liveViewSSLPort,
		String sbAdminUsername,
		String sbAdminPassword,
		String sbUserUsername,
		String sbUserPassword,
		String lvInternalUsername,
		String lvInternalPassword,
		Map<String, String> declaredSystemProperties
	)
	{
		super(job);
		this.sbConf = lvSBConf;
		this.sbApp = lvSBApp;
		// getAbsoluteFile resolves a relative home against the process working directory, which
		// keeps the -w argument in addSbdArgs absolute.
		this.projectHome = job.getProjectHome().getAbsoluteFile();
		this.logDirectory = logDirectory; 
		this.sbAdminPort = sbAdminPort;
		this.sbAdminUsername = sbAdminUsername;
		this.sbAdminPassword = sbAdminPassword;
		this.sbUserUsername = sbUserUsername;
		this.sbUserPassword = sbUserPassword;
		this.lvInternalUsername = lvInternalUsername;
		this.lvInternalPassword = lvInternalPassword;
		this.liveViewPort = liveViewPort;
		this.liveViewSSLPort = liveViewSSLPort;
		this.declaredSystemProperties = declaredSystemProperties;
	}

	/**
	 * @return the absolute project home for the LiveView artifact 
	 */
	public final File getProjectHome()
	{
		return projectHome;
	}
 
	/**
	 * @return the SBD config file for the compiled artifacts.
	 */
	public final File getSBConf()
	{
		return sbConf;
	}
	
	/**
	 * @return the SBD application file for the compiled artifacts
	 */
	public final File getSBApp()
	{
		return sbApp;
	}
	
	/**
	 * @return the SBAdmin port for the compiled server
	 */
	public int getSBAdminPort()
	{
		return sbAdminPort;
	}
	
	/**
	 * @return the LiveView port for the compiled server
	 */
	public int getLiveViewPort()
	{
		return liveViewPort;
	}

	/**
	 * @return the LiveView SSL port for the compiled server
	 */
	public int getLiveViewSSLPort()
	{
		return liveViewSSLPort;
	}
	
	/**
	 * @return the folder to use for logging
	 */
	public File getLogDirectory()
	{
		return logDirectory;
	}
	
	public String getSBAdminUsername() 
	{
		return sbAdminUsername;
	}

	public String getSBAdminPassword()
	{
		return sbAdminPassword;
	}
	
	public String getSBUserUsername() 
	{
		return sbUserUsername;
	}

	public String getSBUserPassword()
	{
		return sbUserPassword;
	}
	
	public String getLVInternalUsername() 
	{
		return lvInternalUsername;
	}

	public String getLVInternalPassword() 
	{
		return lvInternalPassword;
	}
	
	public Map<String, String> getDeclaredSystemProperties()
	{
		return declaredSystemProperties;
	}
	
	/**
	 * Add the relevant arguments required to run sbd based on this CompilationResult.
	 * 
	 * @param args List of Strings to which to append the relevant arguments.
	 * @param background Argument control for sbd flag -b (run in background)
	 */
	public void addSbdArgs(List<String> args, boolean background)
	{
		// Appends to the end of args and keeps what is already there. The value after -f and the
		// value after -w must each stay right behind their flag. E.g. conf /p/lv.sbconf, app
		// /p/lv.sbapp, home /p and background give: -f /p/lv.sbconf /p/lv.sbapp -w /p -b. A null
		// conf or app fails here.
		args.add("-f");
		args.add(getSBConf().toString());
		args.add(getSBApp().toString());
	    args.add("-w");
	    args.add(getProjectHome().toString());
	    if(background)
	    {
	    	args.add("-b");
	    }
	}
}
