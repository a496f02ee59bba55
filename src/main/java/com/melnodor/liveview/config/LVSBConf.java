/*
 * Builds the runtime server configuration for a project as one in-memory SBDConf document. It
 * loads a base config, appends an include of the project's own config, then adds JVM settings,
 * system properties, search directories, an operator parameter and the server port. The
 * constructor runs these steps in order: merge the XML, resolve the output folders, apply the
 * job's Java VM and GC choice, register search paths, then publish the port. Callers then use
 * writeIfNeeded, which writes the edited document to sbd.sbconf under lv-bin only when its
 * serialized text differs from the file. Several steps also set JRE system properties, and
 * getSystemProperty checks those before the config's own sysproperty entries.
 */
package com.melnodor.liveview.config;

import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.config.ConfigExceptionType.ConfigException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.XmlParsingException;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.sbd.ConfTag;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * All we really need to do here is massage the project configuration to include any
 * required change.
 * 
 */
public final class LVSBConf {
	public static final String LVBIN_FOLDER = "lv-bin";
	public static final String JAVA_BIN_FOLDER = "java-bin";
	public static final String CREATED_LV_CONFS = "lv-dynamicLVConfs";


	/**
	 * Read by setDirectories from the JRE properties or a config sysproperty. A relative value is
	 * resolved against the project home.
	 */
	public static final String PROJECT_OUT_SYS_PROP = "liveview.project.out";
	public static final String PROJECT_HOME_SYS_PROP = "liveview.project.home";
	public static final String ORIG_SBCONF_NAME_SYS_PROP = "liveview.original.sbconf.name";
	public static final String STREAMBASE_PORT = "liveview.streambase.connection.pool.port";
	public static final String LIVEVIEW_PORT = "liveview.port";
	public static final String LIVEVIEW_SSL_PORT = "liveview.ssl.port";	
	/**
	 * Returned by getLiveViewPort when the job gives no override and no liveview.port property is
	 * declared.
	 */
	private final static int LIVEVIEW_PORT_DEFAULT = 10080;
	/**
	 * Returned by getStreambasePort when the job gives no override and the server section has no
	 * tcp-port param.
	 */
	private final static int STREAMBASE_PORT_DEFAULT = 10000;
	public static final String STREAMBASE_ADMIN_USERNAME = "liveview.streambase.admin.username";
	public static final String STREAMBASE_ADMIN_PASSWORD = "liveview.streambase.admin.password";
	public static final String STREAMBASE_USER_USERNAME = "liveview.streambase.user.username";
	public static final String STREAMBASE_USER_PASSWORD = "liveview.streambase.user.password";

	public static final String RUN_SERVICES_ONLY = "liveview.services.only";
	
	private static final String LV_COMPILED_VERSION = "liveview.lv.compiled.version";
	private static final String SB_COMPILED_VERSION = "liveview.sb.compiled.version";
	
	private static final String LOGBACK_CONFIGURATIONFILE = "logback.configurationFile";
	public static final String CODE_CACH_DIRECTORY = "code-cache";
	
	private static final Logger  LOG = LoggerFactory.getLogger(LVSBConf.class);
	
	/**
	 * When true, normalizeFilenameToBase throws for a jar or dir reference that exists neither as
	 * given nor under the project home. When false, such paths are still rewritten to absolute
	 * form. Being static, the setting is shared by every instance.
	 */
	public static boolean strictJarAndDirReferences = false;
	
	/**
	 * The single document that every add, merge and normalize method edits. The constructor
	 * replaces it once with the re-parsed merged version. Edits made before that, such as
	 * addLvDefaults, carry over because they are part of the serialized text that gets re-parsed.
	 */
	private SBDConf projSBDConf;
	private File current; // path to current config, including LV modifications.
	private File projectOut;
	private File projectBin;
	private File projectJavaBin;
	private int numSBarThreads = 1; // the number of concurrent compilations. One seems sensible
	private int numLoadThreads = 2; // the number of concurrent loadApp completions
	
	private final CompilationJob job;
	
	/**
	 * The closing tag of the serialized base config is replaced by an sb-include of the project
	 * config followed by the closing tag, so the project file is pulled in as an include.
	 * MessageFormat fills {0} with the normalized path.
	 */
	private static final String CONF_SOURCE="</streambase-configuration>";
	private static final String CONF_REPLACE="    <sb-include file=\"{0}\"/>\r\n" +
											 "</streambase-configuration>\r\n    ";
	/**
	 * Starts at the job's default strategy. mergeFromCompilationJob resets it and switches to G1
	 * when existing jvm-args already contain -XX:+UseG1GC.
	 */
	private Compiler.JavaGCStrategy gcStrategy;
	
	/**
	 * The order of steps matters. addLvDefaults runs on the base config before the merge, so its
	 * sysproperty entries survive the re-parse. setDirectories must run before anything uses
	 * projectBin or projectJavaBin.
	 */
	public LVSBConf(CompilationJob job, File baseConfFile, File projConfFile) throws SAXException, ConfigException, IOException, StreamBaseException {
		this.job = job;
		gcStrategy = job.getJava().getDefaultJavaGCStrategy();


			try {
				projSBDConf = new SBDConf(baseConfFile);
				addLvDefaults();
				if(projConfFile.exists()) {
					// The base jvm-args value is read and its param removed, so after the merge a
					// single param can hold the base args followed by the project args. For
					// example, base "-Xmx1g" and project "-Xms512m" give "-Xmx1g -Xms512m".
					String jvmArgs = getParam("jvm-args",true);
					String xmlString = getXmlString(projSBDConf);
					String normConfFile = FilenameUtils.normalize(projConfFile.getAbsolutePath());
					String replacement = MessageFormat.format(CONF_REPLACE, normConfFile);
					// Every occurrence of the closing tag is replaced, and the merged text is then
					// parsed again as a whole.
					xmlString = xmlString.replace(CONF_SOURCE,replacement);
					try {
						// Any failure while parsing the merged text is reported as
						// SBCONF_VALIDATION_ERROR, carrying the original message.
						projSBDConf = new SBDConf(xmlString, false);
					} catch (Throwable t) {
						//Validation failure is the only error thrown here. Take a stab at reformatting.
						throw ConfigExceptionType.SBCONF_VALIDATION_ERROR.error(t, t.getMessage());
					}
					
					// Rewrites jar, dir and search paths to absolute forward-slash forms resolved
					// against the project home, so they no longer depend on the working directory.
					normalizeAllFiles(projSBDConf, job.getProjectHome());
		
					addSysProp(ORIG_SBCONF_NAME_SYS_PROP, projConfFile.getName());
					
					ConfTag projJavaVm = projSBDConf.getModuleTag(Xml.NOT_REQUIRED, "java-vm");
					String projectJvmArgs= projJavaVm.getParameter(Xml.NOT_REQUIRED, "jvm-args");
					if(projectJvmArgs!=null) {
						if(jvmArgs==null) {
							jvmArgs = projectJvmArgs;
						} else {
							jvmArgs += " " + projectJvmArgs;
						}
					}

					if(jvmArgs!=null) {
						// The loop does not break, so when several params are named jvm-args the
						// last one receives the combined value.
						List<ConfTag> paramTags = projSBDConf.getModuleTags(Xml.NOT_REQUIRED, "java-vm","param");
						Element addElement= null;
						for(ConfTag paramTag : paramTags) {
							try {
								Element tagElement=paramTag.getTag();
								NamedNodeMap nnm =tagElement.getAttributes();
								Node nodeName=nnm.getNamedItem("name");
								// A param without a name attribute makes getNamedItem return null,
								// and the resulting NullPointerException is caught to skip that
								// param.
								if("jvm-args".equals(nodeName.getNodeValue())) {
									addElement=paramTag.getTag();
								}
							}catch(NullPointerException e) {
								// no name attribute, so skip this
							}
						}
						// When no jvm-args param exists, one is created under the project's
						// java-vm element before the value is set.
						if(addElement==null) {						
							addElement= Xml.addElement(projSBDConf.getModuleTag(Xml.NOT_REQUIRED, "java-vm").getTag(), "param");	
							addElement.setAttribute("name", "jvm-args");
						}
						addElement.setAttribute("value", jvmArgs);
					}
				}
			} catch (StreamBaseException e) {
				// StreamBase errors from loading or editing either config are rethrown as
				// UNEXPECTED_ERROR.
				throw ConfigExceptionType.UNEXPECTED_ERROR.error(e,e.getMessage());
			}

		setDirectories(job);
		// The code cache directory lives inside lv-bin and is published through the
		// streambase.codegen.cachedir sysproperty.
		File codegenCacheDir = new File(projectBin, CODE_CACH_DIRECTORY);
		CompilerProperties.Codegen codegen= CompilerProperties.getInstance().CODEGEN;
		addSysProp("streambase.codegen.cachedir", codegenCacheDir);
		
		mergeFromCompilationJob();
		
		// The project home and lv-bin become module search directories, and lv-bin is also an
		// operator resource directory. Duplicate paths are dropped by addModuleOrResourceDir.
		addDirectory(job.getProjectHome());
		addDirectory(projectBin);
		addResource(projectBin);
		if(projectJavaBin.exists()) {
			addVmDir(projectJavaBin);
		}
		
		// The value is the forward-slash absolute path of lv-bin, not of the project home.
		addParam("LV_PROJECT_HOME", FilenameUtils.normalize(getProjectBin().getAbsolutePath(),true));
		
		setStreambasePort();

	}

	/**
	 * Set up the following directories:
	 * lv-project-out - where everything goes.
	 * lv-bin - Location for the modified sbd.sbconf, & DynamicLVConfs & code-cache
	 * sbd.sbconf - The current contents of the modified config,
	 * 
	 * @throws ConfigException
	 * @throws IOException 
	 * @throws StreamBaseException 
	 */
	@SuppressWarnings("deprecation")
	private void setDirectories(CompilationJob job) throws ConfigException, IOException, StreamBaseException {

		// find out the output directory for the project
		String projOut = getSystemProperty(PROJECT_OUT_SYS_PROP);
		// projOut comes from the JRE property first, then from a config sysproperty, as
		// getSystemProperty orders them.
		if (projOut!=null){
			File pout = FileUtils.getFile(projOut);
			// An absolute path is used as is. A relative one is resolved against the project home;
			// for example, "out" with home /work/proj gives /work/proj/out.
			if(pout.isAbsolute()) {
				
				this.projectOut=pout;
			} else {
				this.projectOut = FileUtils.getFile(job.getProjectHome(), projOut);
			}
			// The result of mkdirs is not checked. Instead, isWritable tests whether a file can
			// actually be created in the folder.
			projectOut.mkdirs();
			if (!isWritable(projectOut)){
				throw ConfigExceptionType.PROJECT_OUT_FOLDER_NOT_WRITABLE.error(projectOut.getAbsoluteFile());
			}
		} else {
			
			// Fallback chain: the project home if it is writable. Otherwise
			// liveview-projects-out/<home folder name> under the user folder, or failing that
			// under the temp folder. If none of these is writable, it throws.
			if (!isWritable(job.getProjectHome())){
				LOG.info("Project folder not writable, so checking user folder...");
				if (!isWritable(FileUtils.getUserDirectory())){
					LOG.info("User folder not writable, so checking temp folder...");
					if (!isWritable(FileUtils.getTempDirectory())){
						throw ConfigExceptionType.COULD_NOT_FIND_WRITEABLE_PROJECT_FOLDER.error();
					}
					this.projectOut = FileUtils.getFile(FileUtils.getTempDirectory(), "liveview-projects-out", job.getProjectHome().getName());
				} else {
					this.projectOut = FileUtils.getFile(FileUtils.getUserDirectory(), "liveview-projects-out", job.getProjectHome().getName());
				}
			} else {
				this.projectOut = job.getProjectHome();
			}

			// Set the system property as this is used by various other methods
			addSysProp(PROJECT_OUT_SYS_PROP, projectOut);
			
		}
		// Always publishes the chosen folder as a JRE property. The path is normalized with
		// platform separators, because no unix-separator flag is passed.
		System.setProperty(PROJECT_OUT_SYS_PROP, FilenameUtils.normalize(projectOut.getAbsolutePath()));
		LOG.info("Project output folder is {}", projectOut.getCanonicalPath());

		this.projectBin = FileUtils.getFile(projectOut, LVBIN_FOLDER);
		this.projectJavaBin = FileUtils.getFile(projectOut,JAVA_BIN_FOLDER);
		// sbd.sbconf in lv-bin is the file that writeIfNeeded compares against and writes.
		this.current = FileUtils.getFile(projectBin, "sbd.sbconf");

	}

	File getFile(){
		return current;
	}

	File getProjectBin(){
		return projectBin;
	}

	File getProjectHome(){
		return job.getProjectHome();
	}

	File getProjectOut(){
		return projectOut;
	}

	/**
	 * Write the loaded config into the sbd.sbconf file if it has changed.
	 * @throws IOException
	 */
	public boolean writeIfNeeded() throws IOException {
		// Compares the serialized in-memory document with the file's text. Any difference,
		// whitespace included, counts as a change.
		if (current.exists()){
			String savedString = getXmlString(true);
			String fileString = FileUtils.readFileToString(current);

			// The result is stored in the field so that isConfigChanged can report it later.
			configChanged = !savedString.equals(fileString);
			if (configChanged){
				LOG.debug("saved ***{}*** different from file {} contents ***{}***, marked as changed", new Object[] { savedString, current, fileString });
			}
		} else {
			// No config, so save it..
			this.configChanged = true;
			LOG.debug("{} doesn't exist, automatically marked as changed", this.current);
		}
		if(configChanged) {
			// Creates lv-bin and any missing parents before writing.
			FileUtils.forceMkdir(this.current.getParentFile());
			FileWriter fw=null;
			try {
				fw = new FileWriter(this.current);
				Xml.serialize(projSBDConf.getTag(), fw);
			} finally {
				// The writer is closed in finally, so a serialization failure does not leave the
				// file handle open.
				if(null != fw){
					fw.close();
				}
			}
		}
		return configChanged;
	}
	
	/**
	 * Reports the outcome of the last writeIfNeeded call. It returns true before any call, because
	 * the field starts as true.
	 */
	boolean isConfigChanged() {
		return configChanged;
	}

	/**
	 * Get a String of the xml. 
	 * @param newVersion ignored; the edited version is always returned
	 */
	private String getXmlString(boolean newVersion){
		return getXmlString(projSBDConf);
	} 

	public String getXmlString(){
		return getXmlString(projSBDConf);
	}

	public String getXmlString(SBDConf conf){
		StringWriter sw = new StringWriter();
		sw.append(conf.serialize());
		return sw.toString();
	}

	int getNumSBarThreads() {
		return numSBarThreads;
	}

	int getLoadThreads(){
		 return numLoadThreads;
	}

	@Override
	public String toString(){
		return getXmlString();
	}

	/**
	 * Picks java-home from the first java-home param in java-vm. If the job forces its VM, the
	 * project's param is removed, and the job's directory, when the job provides one, is added
	 * below. Otherwise the project's value wins and the job's is not added. Example: job /opt/jdk,
	 * project java-home /usr/jdk, not forced, gives /usr/jdk with no param added.
	 */
	private void mergeFromCompilationJob() throws StreamBaseException {
		File javaVmDir = job.getJavaVm();
		ConfTag javaVm = projSBDConf.getModuleTag(Xml.NOT_REQUIRED, "java-vm");
		List<Pair<String, String>> javaVmParams = projSBDConf.getAllParameters(Xml.NOT_REQUIRED, "java-vm");
		// True only when the job supplies a VM directory. It is cleared when the project's own
		// java-home takes precedence.
		boolean changeJavaVm = (null != javaVmDir);
		for(Pair<String, String> tag: javaVmParams){
			if(!"java-home".equals(tag.getKey())){
				continue;
			}
			if(job.forceJavaVm()){
				getParam("java-home", true);
			} else {
				String projectJavaVmDir = tag.getValue();
				if(changeJavaVm){
					changeJavaVm = false;
					LOG.info("Project java-vm {} overriding advisory java-vm {}", projectJavaVmDir, javaVmDir);
				} else {
					LOG.info("Project java-vm {} will be used.", projectJavaVmDir);
				}
				job.useJavaVMFromConf(projectJavaVmDir);
			}
			break; // only need to look at the one
		}
		if(changeJavaVm){
			Element addElement= Xml.addElement(getProjJavaVm().getTag(), "param");
			addElement.setAttribute("name", "java-home");
			addElement.setAttribute("value", javaVmDir.getPath());
			LOG.info("Using {} Java Virtual Machine at {}", job.getJavaVmVendor(), javaVmDir);
		}
		// Set JVM GC strategy: the default, or G1 if the jvm-args already request it.
		gcStrategy = job.getJava().getDefaultJavaGCStrategy();
		// The worker stops the scan at the first jvm-args param that already contains the G1 flag.
		JvmArgsWorker worker = new JvmArgsWorker() {
			@Override
			public boolean doProcessJvmArgs(Pair<String, String> jvmArgsParam) {
				if (jvmArgsParam.getValue().contains("-XX:+UseG1GC")) {
					gcStrategy = Compiler.JavaGCStrategy.G1;
					return false;
				}
				return true;
			}
		};
		processExtraJavaVmArgs(worker);
		String gcStrategyJvmArgs = null;
		// Only CMS and G1 produce extra flags. Any other strategy leaves gcStrategyJvmArgs null
		// and adds nothing.
		switch (gcStrategy) {
		case CMS: {
			gcStrategyJvmArgs = "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC"
					+ " -XX:+CMSParallelRemarkEnabled"
					+ " -XX:+CMSPermGenPrecleaningEnabled"
					+ " -XX:CMSInitiatingOccupancyFraction=30"
					+ " -XX:+ExplicitGCInvokesConcurrent"
					+ " -XX:ParallelCMSThreads=1";
			break;
		}
		case G1: {
			gcStrategyJvmArgs = "-XX:+UseG1GC -XX:MaxGCPauseMillis=500 -XX:ConcGCThreads=1";
			break;
		}
		}
		if (null != gcStrategyJvmArgs) {
			// The flags are put in front of the existing jvm-args value. If there is no jvm-args
			// param, nothing is added.
			addExtraJavaVmArgs(gcStrategyJvmArgs);
		}
	}

	/**
	 * Returns true only if the folder exists, reports itself writable, and a temp file can really
	 * be created there. The test file is deleted straight away.
	 */
	private boolean isWritable(File dir){
		if(dir.exists() && dir.canWrite()){
			try {
				File tmp = File.createTempFile("write-test", "tmp", dir);
				tmp.delete();
				return true;
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}

	public void addDirectory(File dir) throws StreamBaseException{
		addModuleOrResourceDir(dir, true);
	}

	public void addResource(File dir) throws StreamBaseException {
		addModuleOrResourceDir(dir, false);
	}

	// Ensure that we don't add entries unnecessarily.
	private final Set<String> moduleSearchPaths= new HashSet<String>();
	private final Set<String> resourceSearchPaths= new HashSet<String>();
	private boolean configChanged=true;

	/**
	 * Paths are kept unique by their forward-slash absolute form. The sets only record paths added
	 * through this method, not entries already present in the config.
	 */
	private void addModuleOrResourceDir(File dir, boolean isModuleDir) throws StreamBaseException {
		String normDir = FilenameUtils.normalize(dir.getAbsolutePath(), true);
		Set<String> pathSet= isModuleDir? moduleSearchPaths: resourceSearchPaths;
		if(pathSet.add(normDir)) {
			ConfTag globalTag = projSBDConf.getModuleTag(Xml.NOT_REQUIRED, "global");
			// When the config has no global element, one is created at the top so the search entry
			// has a parent.
			if(globalTag==null) {
				Element top = projSBDConf.getTag();
				Xml.addElementToTop(top, "global");
				globalTag = projSBDConf.getModuleTag(Xml.NOT_REQUIRED, "global");
			}
			Element tag= globalTag.getTag();
			Element addElement= Xml.addElement(tag, isModuleDir? "module-search": "operator-resource-search");
			addElement.setAttribute("directory", normDir);
		}
	}

	/**
	 * Appends an operator-parameter under operator-parameters. The assert is checked only when
	 * assertions are enabled.
	 */
	private void addParam(String name, String val) throws StreamBaseException {
		ConfTag moduleTag = projSBDConf.getModuleTag(Xml.NOT_REQUIRED, "operator-parameters");
		assert(moduleTag!= null): "operator-parameters";
		Element opParam = Xml.addElement(moduleTag.getTag(), "operator-parameter");
		opParam.setAttribute("name", name);
		opParam.setAttribute("value", val);
	}
	
	/**
	 * An existing sysproperty with the same name wins, and the JRE property is then left
	 * untouched. Otherwise the value is added to java-vm and also set as a JRE property, so
	 * getSystemProperty returns it right away.
	 */
	void addSysProp(String name, String val) throws StreamBaseException {
		// Don't add it if it's already in there.
		LOG.debug("Merging java-vm/sysproperty {}", name);
		ConfTag javaVm = getProjJavaVm();
		List<ConfTag> moduleTags = javaVm.getModuleTags(Xml.NOT_REQUIRED, "sysproperty");
		for (ConfTag tag :moduleTags){
			ConfTag tagName = tag.getModuleTag(Xml.REQUIRED);
			String attribute = tagName.getTag().getAttribute("name");
			if(attribute.equals(name)){
				LOG.warn("LiveView setting for java-vm/sysproperty {} will be overridden by project setting", name);
				return;
			}
		}

		Element addElement= Xml.addElement(javaVm.getTag(), "sysproperty");
		addElement.setAttribute("name", name);
		addElement.setAttribute("value", val);
		System.setProperty(name, val);
	}

	/**
	 * The file is turned into a forward-slash absolute path before it is stored.
	 */
	private void addSysProp(String name, File file) throws ConfigException, StreamBaseException {
		String normalizedPath =  FilenameUtils.normalize(file.getAbsolutePath(),true);
		addSysProp(name, normalizedPath);
	}

	/**
	 * Both compiled-version properties get the same Util.getVersionString value. The project home
	 * is published as an absolute path.
	 */
	private void addLvDefaults() throws ConfigException, StreamBaseException {

		LOG.debug("Adding SB compiled version of "+  Util.getVersionString());
		addSysProp(SB_COMPILED_VERSION, Util.getVersionString());
				
		LOG.debug("Adding LV compiled version of "+  Util.getVersionString());
		addSysProp(LV_COMPILED_VERSION, Util.getVersionString());
		
		LOG.debug("Adding project home of " +  job.getProjectHome().getAbsolutePath());
		addSysProp(PROJECT_HOME_SYS_PROP, job.getProjectHome());
	}
	
	private void normalizeAllFiles(SBDConf conf, File base) throws StreamBaseException, ConfigException {

		List<ConfTag> tags = conf.getModuleTags(Xml.NOT_REQUIRED, "java-vm", "jar");
		for(ConfTag confTag : tags){
			// The jar file attribute and the dir path attribute are required. A missing one throws
			// instead of being skipped.
			String file = confTag.attribute("file", Xml.REQUIRED);
			file = normalizeFilenameToBase(file, base);
			confTag.getTag().setAttribute("file", file);
		}


		for(ConfTag confTag : conf.getModuleTags(Xml.NOT_REQUIRED,"java-vm", "dir")){
			String file = confTag.attribute("path", Xml.REQUIRED);
			file = normalizeFilenameToBase(file, base);
			confTag.getTag().setAttribute("path", file);
		}
		boolean globalPresent= null != conf.getModuleTags(Xml.NOT_REQUIRED,"global");
		if(globalPresent){
			LOG.debug("Normalizing Global");

			// Errors from a single search entry are swallowed, so the remaining entries are still
			// normalized.
			for(ConfTag searchTag : conf.getModuleTags(Xml.NOT_REQUIRED,"global", "operator-resource-search")){
				try{
					normalizePath(searchTag, base);
				} catch (StreamBaseException e){
					
				}
			}

			for(ConfTag searchTag : conf.getModuleTags(Xml.NOT_REQUIRED,"global", "module-search")){
				try{
					normalizePath(searchTag, base);
				} catch (StreamBaseException e){
					
				}
			}

		}
	}


	/**
	 * A path that exists as given, whether absolute or relative to the working directory, is kept.
	 * Otherwise it is resolved against base; for example, "lib/a.jar" becomes <base>/lib/a.jar.
	 * The result is always absolute with forward slashes.
	 */
	private String normalizeFilenameToBase(String filename, File base) throws ConfigException{
		File file = new File(filename);
		if (!file.exists()){
			file = FileUtils.getFile(base, filename);
			if(strictJarAndDirReferences && !file.exists()){
				throw ConfigExceptionType.BAD_FILENAME_IN_SBD_SBCONF.error(filename);
			}
		}
		filename = FilenameUtils.normalize(file.getAbsolutePath(),true);
		return filename;
	}


	/**
	 * A missing directory is logged and skipped rather than added.
	 */
	private void addVmDir(File file) throws StreamBaseException{
		if(!file.exists()) {
			LOG.warn("Could not add directory {}", file.getAbsoluteFile());
			return;
		}
		Element addElement = Xml.addElement(getProjJavaVm().getTag(), "dir");
		addElement.setAttribute("path", FilenameUtils.normalize(file.getAbsolutePath(),true));
	}

	/**
	 * An absolute directory only has its slashes normalized. A relative one is resolved against
	 * base first.
	 */
	private void normalizePath(ConfTag dir, File base) throws XmlParsingException{
		if ( new File(dir.attribute("directory", Xml.REQUIRED)).isAbsolute()){
			// normalize to set forward slashes
			String newPath =  FilenameUtils.normalize(dir.attribute("directory", Xml.REQUIRED),true);
			dir.getTag().setAttribute("directory", newPath);
		} else {
			dir.getTag().setAttribute("directory", FilenameUtils.normalize(FileUtils.getFile(base, dir.attribute("directory", Xml.REQUIRED)).getAbsolutePath(),true));

		}
	}

	public String getParam(String name, boolean remove) throws StreamBaseException {
		return getParam(projSBDConf, name, remove);
	}
	
	/**
	 * Returns the value of the first java-vm param with the given name, or null if there is no
	 * java-vm element or no match. When remove is true, that param element is also detached from
	 * its parent.
	 */
	public static String getParam(SBDConf conf, String name, boolean remove) throws StreamBaseException {
		if(conf.getModuleTag(Xml.NOT_REQUIRED, "java-vm")==null) {
			return null;
		} else {
			List<ConfTag> params = conf.getModuleTags(Xml.NOT_REQUIRED, "java-vm","param");
			for(ConfTag tag  : params){
				if(tag.getTag().getAttribute("name").equals(name)){
					String value=tag.getTag().getAttribute("value");
					if(remove){
						// A param without children is found by scanning its parent's child list.
						// One with children is removed directly, since its first child's parent is
						// the param itself.
						if(!tag.getTag().hasChildNodes()) {
							 for(int i=0;i<tag.getTag().getParentNode().getChildNodes().getLength();i++){
								 Node n = tag.getTag().getParentNode().getChildNodes().item(i);
								 if(tag.getTag().equals(n)) {
									 tag.getTag().getParentNode().removeChild(n);
									 break;
								 }
							 }
						} else {
						  tag.getTag().getParentNode().removeChild(tag.getTag().getFirstChild().getParentNode());
						}
					}
					return value;
				} 
			}
			return null;
		}
	}
	
	/**
	 * A JRE system property takes precedence over the config. After that, the first java-vm
	 * sysproperty with a matching name supplies the value.
	 */
	public String getSystemProperty(String name) throws StreamBaseException {
		String jreSystemProperty = System.getProperty(name);
		if(jreSystemProperty!=null) {
			return jreSystemProperty;
		}
		if(projSBDConf.getModuleTag(Xml.NOT_REQUIRED, "java-vm")==null) {
			return null;
		} else {
			List<ConfTag> params = projSBDConf.getModuleTags(Xml.NOT_REQUIRED, "java-vm","sysproperty");
			for(ConfTag tag  : params){
				if(tag.getTag().getAttribute("name").equals(name)){
					return tag.getTag().getAttribute("value");
				}
			}
			return null;
		}
	}

	/**
	 * Only "true", in any letter case, gives true. Any other present value gives false, and an
	 * absent property gives def.
	 */
	public boolean getBoolSystemProperty(String name, boolean def) throws StreamBaseException {
		String prop = getSystemProperty(name);
		if(prop==null)
		{
			return def;
		}
		else if("true".equalsIgnoreCase(prop)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Creates a java-vm element at the top when absent, so callers can always add children to the
	 * result.
	 */
	private ConfTag getProjJavaVm() throws StreamBaseException  {
		if(projSBDConf.getModuleTag(Xml.NOT_REQUIRED, "java-vm")==null) {
			Xml.addElementToTop(projSBDConf.getTag(), "java-vm");
		}
		return projSBDConf.getModuleTag(Xml.NOT_REQUIRED, "java-vm");
	}
	
	/**
	 * The port comes from the job override, where -1 means none, or else from the server tcp-port
	 * param. If neither exists, no property is written.
	 */
	private void setStreambasePort() throws DOMException, StreamBaseException {
		String serverPortStr = null;
		int serverPort = job.getStreamBasePortOverride();
		if(serverPort!=-1) {
			serverPortStr = Integer.toString(serverPort);
		} else {
			Element sp = findServerPortElement();
			if(sp!=null) {
				serverPortStr=sp.getAttribute("value");
			}
		}
		if(serverPortStr!=null) {
			List<ConfTag> allModuleTags = getProjJavaVm().getAllModuleTags("sysproperty", Xml.NOT_REQUIRED);
			// An existing sysproperty of this name has its value replaced. This covers a
			// project-declared one as well, which addSysProp alone would leave as it is.
			for(ConfTag tag : allModuleTags) {
				if(LVSBConf.STREAMBASE_PORT.equals(tag.getTag().getAttribute("name"))) {
					tag.getTag().setAttribute("value", serverPortStr);
					return;
				}
			}
			// When the port comes from config or an override, it is published as a sysproperty. A
			// project-declared one of the same name gets the value.
			addSysProp(LVSBConf.STREAMBASE_PORT,serverPortStr);
		}
	}
	
	/**
	 * Returns the first param named tcp-port inside the server section, or null.
	 */
	private Element findServerPortElement() throws StreamBaseException  {
		ConfTag moduleTag = projSBDConf.getModuleTag(Xml.NOT_REQUIRED, "server");
		if(moduleTag!=null) {
			for(ConfTag tag: projSBDConf.getModuleTags(Xml.NOT_REQUIRED, "server","param")){
				if(tag.getTag().getAttribute("name").equals("tcp-port")){
					return tag.getTag();
				}
			}
		}
		return null;
	}

	/**
	 * Resolution order: job override, then the parsed tcp-port param, then 10000. A non-numeric
	 * tcp-port value throws NumberFormatException.
	 */
	public int getStreambasePort() throws StreamBaseException{
		int result = job.getStreamBasePortOverride();
		if (result == -1){
			result = LVSBConf.STREAMBASE_PORT_DEFAULT;
			Element sp = findServerPortElement();
			if(sp!=null){
				result = Integer.parseInt(sp.getAttribute("value"));
			}
		}
		return result;
	}

	/**
	 * Resolution order: job override, then the liveview.port property. When falling back to 10080,
	 * it returns without setting the JRE property; otherwise the chosen port is published to it.
	 */
	public int getLiveViewPort() throws StreamBaseException {
		int liveViewPort = job.getLiveViewPortOverride();
		if (liveViewPort == -1){
			String lvPortStr = getSystemProperty(LVSBConf.LIVEVIEW_PORT);
			if (lvPortStr==null){
				// no specified port, so use default value
				return LVSBConf.LIVEVIEW_PORT_DEFAULT;
			}
			liveViewPort = Integer.parseInt(lvPortStr);
		}
		System.setProperty(LIVEVIEW_PORT, Integer.toString(liveViewPort));
		LOG.debug("LiveView port configured to " + liveViewPort);
		return liveViewPort;
	}
	
	/**
	 * Returns -1 when neither an override nor a liveview.ssl.port property is present.
	 */
	public int getLiveViewSSLPort() throws StreamBaseException {
		int liveViewSSLPort = job.getLiveViewSSLPortOverride();
		if (liveViewSSLPort == -1) {
			String lvSSLPortStr = getSystemProperty(LVSBConf.LIVEVIEW_SSL_PORT);
			if (lvSSLPortStr==null) {
				// no secure port configured, don't default to anything
			    return liveViewSSLPort;
			}
			liveViewSSLPort = Integer.parseInt(lvSSLPortStr);
		}
		LOG.debug("LiveView SSL port configured to " + liveViewSSLPort);
		return liveViewSSLPort;
	}

	/**
	 * Parses a fresh document from the serialized text, so edits to the result do not reach this
	 * object.
	 */
	public SBDConf getSbdConf() throws ConfigException {
		try {
			return new SBDConf(getXmlString());
		} catch (StreamBaseException e) {
			throw ConfigExceptionType.UNEXPECTED_ERROR.error(e,e.getMessage());
		}
	}
	
	/**
	 * Prepends the extra arguments to the first jvm-args param. For example, "-XX:+UseG1GC" with
	 * existing "-Xmx1g" gives "-XX:+UseG1GC -Xmx1g". Returning false stops the scan after that one
	 * param.
	 */
	public void addExtraJavaVmArgs(final String extraJavaVmArgs) throws StreamBaseException {
		processExtraJavaVmArgs(new JvmArgsWorker() {
			@Override
			public boolean doProcessJvmArgs(Pair<String, String> jvmArgsParam) throws StreamBaseException {
				String newJvmArgs = extraJavaVmArgs + " " + jvmArgsParam.getValue();
				ConfTag moduleTag = null;
				List<ConfTag> moduleTagList = projSBDConf.getModuleTags(Xml.NOT_REQUIRED, "java-vm","param");
				if(moduleTagList.size() > 0) {
					for(ConfTag mt: moduleTagList) {
						NamedNodeMap nnm=mt.getTag().getAttributes();
						Node nodeName=nnm.getNamedItem("name");
					    if(nodeName != null && "jvm-args".equals(nodeName.getNodeValue())) {
					    	moduleTag = mt;
					    	break;
					    }	
					}
				} else {
					moduleTag = projSBDConf.getModuleTag(Xml.NOT_REQUIRED, "java-vm","param");
				}
				moduleTag.getTag().setAttribute("value", newJvmArgs);
				return false;
			}
		});
	}
	
	/**
	 * Returning true lets processExtraJavaVmArgs go on to the next jvm-args param, and false stops
	 * it.
	 */
	public interface JvmArgsWorker {
		boolean doProcessJvmArgs(Pair<String, String> jvmArgsparam) throws StreamBaseException;
	}
	
	/**
	 * Visits java-vm params in document order and passes only those named jvm-args to the worker.
	 */
	public void processExtraJavaVmArgs(JvmArgsWorker worker) throws StreamBaseException {
		for(Pair<String, String> tag: projSBDConf.getAllParameters(Xml.NOT_REQUIRED, "java-vm")){
			if (tag.getKey().equals("jvm-args")) {
				if(!worker.doProcessJvmArgs(tag)) {
					break;
				}
			}
		}
	}

	/**
	 * Throws if there is no data-sources entry under global. Otherwise it returns the first one
	 * whose name attribute equals dataSourceRef, or throws DATA_SOURCE_NOT_FOUND.
	 */
	public static ConfTag getDataSource(SBDConf sbdConf, String dataSourceRef) throws StreamBaseException  {
		if(sbdConf.getModuleTag(Xml.NOT_REQUIRED, "global", "data-sources")==null) {
			throw LiveViewExceptionType.NO_DATASOURCES_DEFINED_IN_SBD_SBCONF.error();
		}

		for(ConfTag source: sbdConf.getModuleTags(Xml.NOT_REQUIRED, "global", "data-sources")){
			
			if(source.getTag().getAttribute("name").equals(dataSourceRef)){
				return source;
			}
		}
		throw LiveViewExceptionType.DATA_SOURCE_NOT_FOUND.error(dataSourceRef);
	}
	
	public static SBDConf getStreambaseConfiguration(File file) throws StreamBaseException{
		return new SBDConf(file);		
	}

	/**
	 * Parses the config file named by the first argument and prints its serialized XML. Parse
	 * errors are only printed as a stack trace.
	 */
	public static void main(String[] args) {
		try {
			SBDConf sbdConf = new SBDConf(new File(args[0]));
			StringWriter sw= new StringWriter();
			Xml.serialize( sbdConf.getTag(), sw);
			String xml= sw.toString();
			System.out.println(xml);
		} catch (StreamBaseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps each declared java-vm sysproperty name to its value; with duplicate names, the later
	 * entry overwrites the earlier. A StreamBase error returns whatever was collected before it.
	 */
	Map<String, String> getDeclaredSystemProperties() {
		Map<String, String> props= new HashMap<String, String>();
		try {
			for(ConfTag tag  : projSBDConf.getModuleTags(Xml.NOT_REQUIRED, "java-vm","sysproperty")){
				props.put(tag.getTag().getAttribute("name"), tag.getTag().getAttribute("value"));
			}
		} catch (StreamBaseException ignored) {
		}
		return props;
	}

}
