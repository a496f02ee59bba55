/*
 * Turns a project's .lvconf files into runtime artifacts. It validates them into a
 * ValidationContext, writes a YAML file into the bin folder for each table, application and
 * publisher config, and, when the QueryServer SBAR option is on, builds QueryServer.sbapp into an
 * SBAR. A Compiler wraps a CompilationJob that fixes the project home and sbconf file. compile
 * first calls getValidationContext, which creates the LVSBConf and bin folder that every later
 * step uses. Whether each object is rebuilt depends on the sbconf change flag, the saved YAML and
 * SBAR files, and a FileDataMap of file dependencies kept in lv-saved-file-data.txt. Static flags,
 * read from system properties when the class loads, tune SBAR use, GC choice and parallelism
 * warnings.
 */
package com.melnodor.liveview.config;

import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.ResourcePathResolver;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;

import org.ho.yaml.YamlConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * LiveView project compiler.<br>
 * <br>
 * For each configuration object in a project, it writes a .yml file into the project bin folder and, if needed, compiles
 * QueryServer.sbapp into an SBAR.
 */
public final class Compiler {
    /**
     * Name of the system property behind neverSbar; when it is true, a whole-project compile never
     * asks for a per-object SBAR build on server start.
     */
    public static final String LIVEVIEW_SBAR_NEVER = "liveview.sbar.never";
    /**
     * Name of the system property that makes getDefaultJavaGCStrategy return CUSTOM for VMs whose
     * vendor is not ZING.
     */
    public static final String LIVEVIEW_CUSTOM_GC = "liveview.use.custom.gc";
    /**
     * Subfolder of the bin folder that holds each object's build folder and its id.sbar file.
     */
    public static final String TABLE_INSTANCES = "TableInstances";
    /**
     * Dependency cache file in the bin folder, read and rewritten through FileDataMap unless
     * liveview.sbar.always is set.
     */
    public static final String SAVED_FILE_DATA = "lv-saved-file-data.txt";
    public static final String DOT_YML = ".yml";

    /**
     * Built-in alerts table; compile copies its bundled .lvconf into the bin folder when the
     * project lacks it, and the obsolete-YAML sweep never deletes its files.
     */
    public static final String LV_ALERTS_TABLE = "LVAlerts";
    public static final String LV_ALERTS_TABLE_FILE = LV_ALERTS_TABLE + ".lvconf";

    /**
     * Built-in statistics table; it is handled like LVAlerts and is also skipped in the per-object
     * dependency check.
     */
    public static final String LV_STATS_TABLE = "LiveViewStatistics";
    public static final String LV_STATS_TABLE_FILE = LV_STATS_TABLE + ".lvconf";

    public static final String LV_UTIL_TABLESPACE = "LVUtilTablespace";
    public static final String LV_UTIL_TABLESPACE_FILE = LV_UTIL_TABLESPACE + ".lvconf";

    /**
     * Gates the version line in logInfo and is passed on to the ValidationContext built by
     * compile.
     */
    private boolean verbose = true;

    /**
     * Defaults to true; when set, "-q" is added to the sbargen arguments for QueryServer.
     */
    private static final boolean quietSbar = Util.getBooleanSystemProperty("liveview.sbar.quiet", true);
    /**
     * Public and not final, so code outside this class can switch it after the class loads.
     */
    public static boolean neverSbar = Util.getBooleanSystemProperty(LIVEVIEW_SBAR_NEVER, false);
    /**
     * When true, no dependency cache is used, so an object is rebuilt only if the sbconf changed
     * or its saved YAML or SBAR is missing.
     */
    private static final boolean alwaysTrustSbar = Util.getBooleanSystemProperty("liveview.sbar.always", false);
    private static final boolean customGC = Util.getBooleanSystemProperty(LIVEVIEW_CUSTOM_GC, false);

    public static final String LIVEVIEW_WEB_LAYER_ONLY = "liveview.web.layer.only";
    public static final String LIVEVIEW_JETTY_DEBUGGING = "liveview.jetty.debugging";

    /**
     * Supplies the version text for the first compile log line and for the header of every
     * generated YAML file.
     */
    public static String getLVCompleteVersionString() {
        return com.melnodor.liveview.client.internal.Util.getVersionString();
    };

    /**
     * The same name serves as the project's default sbconf and as the copy in the bin folder that
     * sbargen and the result receive.
     */
    public static final String LV_SB_CONF = "sbd.sbconf";
    public static final String LV_SB_BUNDLE_CONF = "bundle.sbconf";
    private static final String LV_DATA_LAYER_MODULE = "QueryServer.sbapp";
    private static final String LV_SERVICES_LAYER_MODULE = "ServicesLayer.sbapp";
    private static final String LV_SBAR = "QueryServer.sbar";

    /**
     * Threshold for the per-table warning: snapshot parallelism plus snapshot concurrency above
     * this value (default 12) is logged.
     */
    private static final int MAX_SHARDS_WARN = Util.getIntSystemProperty("liveview.compiler.warn.max.shards", 12);
    /**
     * When false, the whole parallelism and core-count check after YAML generation is skipped.
     */
    private static final boolean CHECK_PARALLELISM = Util.getBooleanSystemProperty("liveview.compiler.check.parallelism", true);

    public enum JavaVmVendor {
        ORACLE, ZING,
    }

    public enum JavaGCStrategy {
        CMS, G1, ZING, CUSTOM
    }

    /**
     * Assigned only by compile; it stays null until compile has run, because getValidationContext
     * returns its context without storing it here.
     */
    private ValidationContext ctx = null;

    /**
     * Extra .lvconf files that are validated after the project folder in whole-project builds;
     * they are ignored when specific files are compiled.
     */
    private File[] extraFiles;

    public File[] getExtraFiles() {
        return extraFiles;
    }

    public void setExtraFiles(File[] extraFiles) {
        this.extraFiles = extraFiles;
    }

    public ValidationContext getCtx() {
        return ctx;
    }

    /**
     * Describes the JVM to use: a home folder (null means no specific home), a vendor, and extra
     * JVM arguments.
     */
    public static final class Java {
        final File home;
        final ArrayList<String> extraJvmArgs;
        final JavaVmVendor vendor;

        boolean hasSpecificHome() {
            return home != null;
        }

        public File getHome() {
            return home;
        }

        JavaVmVendor getJavaVmVendor() {
            return vendor;
        }

        /**
         * Assumes the ORACLE vendor and starts with no extra arguments.
         */
        public Java(File home) {
            this.vendor = JavaVmVendor.ORACLE;
            this.home = home;
            this.extraJvmArgs = new ArrayList<String>();
        }

        public Java(JavaVmVendor vendor, File home, List<String> extraJvmArgs) {
            this.vendor = vendor;
            this.home = home;
            // Copies the given list, so later changes to the caller's list do not reach this
            // instance.
            this.extraJvmArgs = new ArrayList<String>(extraJvmArgs);
        }

        /**
         * Clones the argument list so the copy and the original can be changed independently; the
         * String elements are shared but immutable.
         */
        Java(Java other) {
            this.vendor = other.vendor;
            this.home = other.home;
            this.extraJvmArgs = (ArrayList<String>) other.extraJvmArgs.clone();
        }

        public Java(JavaVmVendor vendor, File home) {
            this.vendor = vendor;
            this.home = home;
            this.extraJvmArgs = new ArrayList<String>();
        }

        /**
         * The ZING vendor takes priority over the custom-GC flag; for example, an ORACLE VM with
         * liveview.use.custom.gc=true gets CUSTOM, and without the flag it gets G1.
         */
        public JavaGCStrategy getDefaultJavaGCStrategy() {
            if (vendor == JavaVmVendor.ZING) {
                return JavaGCStrategy.ZING;
            }
            if (customGC) {
                return JavaGCStrategy.CUSTOM;
            }
            return JavaGCStrategy.G1;
        }

        /**
         * Returns the internal list itself, so changes made by a caller alter this Java.
         */
        List<String> getExtraJvmArgs() {
            return extraJvmArgs;
        }

        public static Java defaultJava() {
            return new Java(JavaVmVendor.ORACLE, null, new ArrayList<String>());
        }

    }

    /**
     * Container for state set on the Compiler before compile is called.
     */
    public static abstract class CompilationBase {
        private Java java;

        protected CompilationBase() {
            this.java = Java.defaultJava();
        }

        /**
         * Shares the other instance's Java object, unlike setJava, which stores a copy.
         */
        protected CompilationBase(CompilationBase other) {
            this.java = other.java;
        }

        public JavaVmVendor getJavaVmVendor() {
            return java.getJavaVmVendor();
        }

        void setJava(Java java) {
            this.java = new Java(java);
        }

        Java getJava() {
            return java;
        }

        void modifyProcessEnvironment(Map<String, String> environment) {
            // Nothing to handle here.
        }

        /**
         * Copies the argument list and joins it with single spaces; for example ["-Xmx2g",
         * "-Dx=1"] becomes "-Xmx2g -Dx=1", and an empty list gives "".
         */
        public String getExtraJavaVmArgs() {
            List<String> args = new ArrayList<String>(java.getExtraJvmArgs());
            return args.isEmpty() ? "" : StringUtils.join(args, ' ');
        }
    }

    /**
     * With a null job, the home comes from the streambase.home system property instead of the job.
     */
    public static File getStreamBaseHome(CompilationJob job) {
        return null != job ? job.getStreamBaseHome() : new File(Util.getSystemProperty("streambase.home"));
    }

    final static Logger LOG = LoggerFactory.getLogger(Compiler.class);

    private static final String CONTAINERS_FOLDER = "containers";

    /**
     * The job supplies the project home, the sbconf template, extra JVM arguments and the home
     * folder used throughout.
     */
    private final CompilationJob job;
    private final File sbHome;
    /**
     * Resolved by the constructors; read by getValidationContext when it builds the LVSBConf.
     */
    private File projectSBConf;
    /**
     * Both stay null until getValidationContext runs, so compile depends on that call coming
     * first.
     */
    private LVSBConf lvsbConf = null;
    private File projectBin = null;

    /**
     * Initialised from the liveview.services.only system property; the three-argument constructor
     * overrides it.
     */
    private boolean runServicesOnly = false;

    /**
     * Reads the services-only property and points projectSBConf at sbd.sbconf in the project home.
     */
    public Compiler(CompilationJob job) {
        this.job = job;
        this.runServicesOnly = Util.getBooleanSystemProperty("liveview.services.only", false);
        sbHome = job.getStreamBaseHome();
        setDefaultProjectSBConf();
    }

    public Compiler(CompilationJob job, boolean verbose) {
        this(job);
        this.verbose = verbose;
    }

    /**
     * A given sbconf name is tried as-is first (absolute, or relative to the working directory),
     * then relative to the project home; if neither file exists, it throws. A null name keeps the
     * default sbd.sbconf.
     */
    public Compiler(CompilationJob job, String sbconfFilename, boolean runServicesOnly) throws CompilationException {
        this(job);
        this.runServicesOnly = runServicesOnly;

        if (sbconfFilename == null) {
            setDefaultProjectSBConf();
        } else {
            // if the user specified sbconf file
            projectSBConf = new File(sbconfFilename);

            if (!projectSBConf.exists()) {
                projectSBConf = new File(job.getProjectHome(), sbconfFilename);

                if (!projectSBConf.exists()) {
                    throw new CompilationException("Unable to find file " + sbconfFilename);
                }
            }
        }
    }

    private void setDefaultProjectSBConf() {
        projectSBConf = new File(job.getProjectHome(), LV_SB_CONF);
    }

    public static class CompilationException extends Exception {

        private static final long serialVersionUID = -3716824503850159185L;

        CompilationException(String message) {
            super(message);
        }

        public CompilationException(String message, Throwable e) {
            super(message, e);
        }

    }

    /**
     * Compiles the whole project and writes all files.
     */
    public CompilationResult compile() throws IOException, CompilationException, ConfigExceptionType.ConfigException, JAXBException, SAXException, StreamBaseException {
        return compile(null /* createTableDir */, null /*
                                                        * The LVConfs - specify
                                                        * null to do whole
                                                        * project
                                                        */, true /* writeFiles */);
    }

    /**
     * Compiles only the given .lvconf files (adding a table at runtime). There is no obsolete-file
     * sweep or QueryServer build, generated YAML files are deleted on exit, and the result has no
     * file to run.
     */
    public CompilationResult compile(List<File> createTableFiles) throws IOException, CompilationException, ConfigExceptionType.ConfigException, JAXBException, SAXException,
            StreamBaseException {
        return compile(null /* createTableDir */, createTableFiles, true /* writeFiles */);
    }

    /**
     * Validates, then either generates per-object YAML and the QueryServer SBAR or, for
     * services-only runs or when writeFiles is false, only writes the sbconf if needed. It returns
     * a CompilationResult whose run file is the SBAR, the sbapp, null for per-table compiles, or
     * ServicesLayer.sbapp.
     */
    public CompilationResult compile(File createTableDir, List<File> createTableFiles, boolean writeFiles) throws IOException, CompilationException, ConfigExceptionType.ConfigException,
            JAXBException, SAXException, StreamBaseException {

        logInfo("LiveView {}", getLVCompleteVersionString());

        // Must come first: it creates lvsbConf and projectBin, which every step below uses.
        ctx = getValidationContext(createTableDir, false, createTableFiles, verbose);

        // The job's extra JVM arguments go into the sbconf before that file is written below.
        String extraJavaVmArgs = job.getExtraJavaVmArgs();
        if (!extraJavaVmArgs.isEmpty()) {
            LOG.debug("Adding extra JVM arguments {}", extraJavaVmArgs);
            lvsbConf.addExtraJavaVmArgs(extraJavaVmArgs);
        }

        ResourcePathResolver resolver = new ResourcePathResolver();
        File appFile = resolver.findModuleFile(LV_DATA_LAYER_MODULE);
        File servicesFile = resolver.findModuleFile(LV_SERVICES_LAYER_MODULE);
        File sbarFile = new File(projectBin, LV_SBAR);

        File sbconfFile = FileUtils.getFile(projectBin, LV_SB_CONF);
        // Services-only mode can also be turned on by a system property declared in the sbconf
        // itself.
        boolean confServices = lvsbConf.getBoolSystemProperty("liveview.services.only", false /* default */);

        // Only a full run that writes files generates YAML and SBARs; everything else falls
        // through to the ServicesLayer result at the end.
        if (!(runServicesOnly || confServices) && writeFiles) {

            // The cleanup and built-in table steps run only for whole-project builds.
            if (createTableFiles == null) {

                File projectOut = lvsbConf.getProjectOut();

                File folderLvBin = lvsbConf.getProjectBin();

                // these two folders should get created by now, if not we need to create them anyway for the loop
                File folderTableInstances = ValidationUtil.getOrCreateFolder(folderLvBin, TABLE_INSTANCES);
                File folderContainers = ValidationUtil.getOrCreateFolder(folderLvBin, CONTAINERS_FOLDER);

                // this folder gets wiped any time compile gets called
                File folderTempLVConfFolder = ValidationUtil.getOrCreateFolder(projectOut, "lv-dynamicLVConfs");

                // The lv-dynamicLVConfs folder in the project output is emptied and removed on
                // every compile.
                if (folderTempLVConfFolder != null) {
                    FileUtils.cleanDirectory(folderTempLVConfFolder);
                    folderTempLVConfFolder.delete();
                }

                // scan lv-bin to look for obsolete .yml files and delete everything related
                File[] ymlFiles = ValidationUtil.getYmlFilesFromFolder(folderLvBin);

                for (File ymlfile : ymlFiles) {
                    String baseFileName = ValidationUtil.getIdFromYmlFilename(ymlfile.getName());

                    // never delete anything for LVAlerts or LiveViewStatistics
                    if (baseFileName.equals(LV_ALERTS_TABLE) || baseFileName.equals(LV_STATS_TABLE)) {
                        continue;
                    }

                    // if the lvconf with the file name cannot be found, delete the yml, the container and the table instance
                    String lvConfToFind = ValidationUtil.addLvConfSuffixToFiles(baseFileName);

                    File lvConf = ValidationUtil.getLvConfFileFromFolder(lvsbConf.getProjectHome(), lvConfToFind);

                    if (lvConf == null) {
                        ymlfile.delete();

                        File container = ValidationUtil.getSubFolderFromFolder(folderContainers, baseFileName);

                        if (container != null) {
                            Util.deleteDir(container);
                        }

                        File instance = ValidationUtil.getSubFolderFromFolder(folderTableInstances, baseFileName);

                        if (instance != null) {
                            Util.deleteDir(instance);
                        }

                    }
                }

                // make sure LVAlerts exists
                try {
                    // getTable throws ConfigException when the table is missing; the catch copies
                    // the bundled file into the bin folder and validates it, which adds it to ctx.
                    ctx.getTable(LV_ALERTS_TABLE);
                } catch (ConfigExceptionType.ConfigException e) {
                    LOG.info("Adding and validating LVAlerts table");

                    ctx.validateAll(new File[] { copyTo(LV_ALERTS_TABLE_FILE, projectBin) });
                }

                // make sure LiveViewStatistics exists
                try {
                    ctx.getTable(LV_STATS_TABLE);
                } catch (ConfigExceptionType.ConfigException e) {
                    LOG.info("Adding and validating LiveViewStatistics table");

                    ctx.validateAll(new File[] { copyTo(LV_STATS_TABLE_FILE, projectBin) });
                }

                // The sbconf is written here, before its changed flag is read just below and again
                // for each object.
                lvsbConf.writeIfNeeded();

                if (lvsbConf.isConfigChanged()) {
                    LOG.info("SBConf has changed, so everything will recompile");

                    // delete the code cache folder if the sb conf changes, this forces a full recompile
                    String cachDir = lvsbConf.getProjectBin().getAbsolutePath() + "/" + "code-cache";
                    Util.removeAll(cachDir);

                }

            }

            // Runs for both whole-project and per-table compiles, before the objects are turned
            // into YAML.
            new XMLtoYAMLConverter(lvsbConf.getProjectOut(), ctx).convert();

            // Now for each assembled datamodel ...
            YamlConfig yc = new YamlConfig();
            yc.setMinimalOutput(false);

            // Holds the ids of the YAML files already in the bin folder; each processed object
            // removes its id, so what is left are orphans. For example, "Orders.yml" loses its
            // 4-character extension and becomes "Orders". For per-table compiles the set stays
            // empty, so nothing is deleted.
            Set<String> existingYamlFiles = new HashSet<>();
            if (createTableFiles == null) {
                // collect the ids of the .yml files already in the bin folder
                Collection<File> listFiles = FileUtils.listFiles(projectBin, new String[] { "yml" }, false);
                for (File file : listFiles) {
                    String name = file.getName();
                    name = name.substring(0, name.length() - 4); // get rid of
                    // extension
                    existingYamlFiles.add(name);
                }
            }

            File savedFileDataFile = null;

            // A null cache file means FileDataMap starts without saved data and nothing is written
            // back after the loop.
            if (alwaysTrustSbar) {
                // we're not saving file dependencies
                LOG.info("Because ''liveview.sbar.always'' is true, nothing will be recompiled if its SBAR is available.");
            } else {
                // cache for file dependencies
                savedFileDataFile = new File(projectBin, SAVED_FILE_DATA);
            }
            
            FileData.FileDataMap fileDataMap = new FileData.FileDataMap(ctx, savedFileDataFile);

            // will need this later
            List<TableConfig> tableConfigList = new ArrayList<>();

            // Only table, application and publisher configs produce YAML; all other validated
            // objects are skipped.
            for (AbstractConfigObject obj : ctx.getObjects()) {

                if ((obj instanceof TableConfig) || (obj instanceof ApplicationConfig) || (obj instanceof PublisherConfig)) {

                    // Resets the map's per-object state before this object's dependencies are
                    // checked.
                    fileDataMap.resetContext();

                    String id = obj.getId();

                    // remove the entry, leaving only orphaned container entries
                    existingYamlFiles.remove(id);

                    // folder is the build folder TableInstances/id, sbar is
                    // TableInstances/id.sbar, and current is the saved intermediate copy
                    // containers/id/id.yml.
                    File folder = FileUtils.getFile(projectBin, TABLE_INSTANCES, id);
                    File sbar = FileUtils.getFile(projectBin, TABLE_INSTANCES, id + ".sbar");
                    File current = FileUtils.getFile(projectBin, CONTAINERS_FOLDER, id, id + DOT_YML);

                    Map<String, Object> yaml = obj.getYaml();

                    // Manually generating string, because yc.dump(yaml) loses
                    // order and comments
                    String yamlString = getCommentedYamlDump(yc, yaml);

                    // config is the map nested inside yaml, so the puts below show up in later
                    // dumps of yaml.
                    Map<String, Object> config = (Map<String, Object>) yaml.get("Configuration");

                    // Assume we can reload a previously built
                    // config/sbar/container if we did not detect a dependency
                    // change
                    boolean needsRecompile = false;

                    // Checks run in priority order: an sbconf change, then a missing saved YAML
                    // copy, then a missing SBAR. Only the first reason that applies is logged.
                    if (lvsbConf.isConfigChanged()) {
                        needsRecompile = true;
                        LOG.info("{} is marked for recompile because the SBConf changed.", id);
                    } else if (!current.exists()) {
                        needsRecompile = true;
                        LOG.info(
                                "{} - path {} - is marked for recompile because there was no saved intermediate definition file to compare to, exists={}",
                                id, current.getAbsolutePath(), current.exists());
                    } else if (!sbar.exists()) {
                        needsRecompile = true;
                        LOG.info("{} is marked for recompile because there was no saved SBAR file.", id);
                    }

                    // Adds the existing build folder to the module path so dependencies on files
                    // inside it can be resolved.
                    if (folder.exists()) {
                        // add this so we can find any StreamBase files in it
                        fileDataMap.addToModulePath(folder);
                    }

                    // if we are saving file dependencies, check the table's file dependencies for changes;
                    // the statistics table is skipped
                    if (!alwaysTrustSbar && !LV_STATS_TABLE.equals(id)) {
                        // getStatus runs for every dependency before the needsRecompile
                        // short-circuit, so each one is looked up in the map even once the outcome
                        // is settled. Only the unknown-dependency marker ends the loop early.
                        for (String filename : obj.getSbarFileDependency()) {
                            if (filename == "Unknown file dependency") {
                                needsRecompile = true;
                                LOG.info("{} is marked for recompile because it has an unknown file dependency.", id);
                                break;
                            }

                            FileData.FileStatus fileStatus = fileDataMap.getStatus(filename);

                            // no need to check for changes if we already determined we need to recompile the table
                            if (needsRecompile) {
                                continue;
                            }

                            // Any status other than CHANGED, NOT_FOUND or UNCHANGED also forces a
                            // rebuild.
                            switch (fileStatus) {
                                case CHANGED:
                                    needsRecompile = true;
                                    LOG.info("{} is marked for recompile because it has a file dependency that changed (possibly indirectly), ''{}''.", id,
                                            filename);
                                    break;
                                case NOT_FOUND:
                                    needsRecompile = true;
                                    LOG.info("{} is marked for recompile because has a file dependency that could not be resolved.", id);
                                    break;
                                case UNCHANGED:
                                    break;
                                default:
                                    needsRecompile = true;
                                    LOG.info("{} is marked for recompile because the file comparison code had an unexpected error.", id);
                            }

                        }
                    }

                    if (needsRecompile) {

                        // The stale SBAR and build folder are removed, and containers/id is
                        // created so the saved copy can be written.
                        sbar.delete();
                        FileUtils.deleteQuietly(folder);
                        FileUtils.forceMkdir(current.getParentFile());

                        // delete the file on exit per table
                        if (createTableFiles != null) {
                            current.deleteOnExit();
                        }

                        // The saved copy is written before the build flags are added, so it holds
                        // the plain definition; its presence counts as a saved definition on the
                        // next compile.
                        FileUtils.writeStringToFile(current, yamlString);
                        config.put("BuildOnServerStart", "on");

                        if (obj instanceof TableConfig) {
                            TableConfig tc = (TableConfig) obj;
                            // Sbargen memory and stack settings come from the table's tablespace;
                            // if the tablespace sets no memory, a default Memory object supplies
                            // the values.
                            LiveviewConfiguration.TableSpace tbsp = ctx.getTablespaceConfig(tc.getTableType().getTableSpaceRef()).getTableSpace();

                            // the tablespace memory settings are nullable
                            LiveviewConfiguration.TableSpace.Memory m = tbsp.getMemory() != null ? tbsp.getMemory() : new LiveviewConfiguration.TableSpace.Memory();

                            // add in sbargen memory properties
                            config.put("MemoryForSbargen", m.getMemoryForSbargen());
                            config.put("StackSizeForSbargen", m.getStacksizeForSbargen());
                        }

                        // Per-table compiles never request an SBAR build or SBAR loading;
                        // whole-project builds do, unless neverSbar is set.
                        if (!neverSbar && createTableFiles == null) {
                            // If the files are real files in the project, build
                            // the sbar, once the .yml has been created
                            config.put("BuildSbarOnServerStart", "on");

                            config.put("LoadFromSbar", "on");
                        }

                        yamlString = getCommentedYamlDump(yc, yaml);

                    } // if needsRecompile

                    // After a rebuild the SBAR was just deleted, so this applies only to objects
                    // kept as they were. Those load from their existing SBAR.
                    if (current.exists() && sbar.exists()) {
                        // Turn on the from SBAR bit
                        config.put("LoadFromSbar", "on");

                        // Manually generating string, because yc.dump(yaml)
                        // loses order and comments
                        yamlString = getCommentedYamlDump(yc, yaml);
                    }

                    // Going up three parents from containers/id/id.yml gives the bin folder, so
                    // the final YAML is written as bin/id.yml.
                    File file = FileUtils.getFile(current.getParentFile().getParentFile().getParentFile(), current.getName());

                    // per table
                    if (createTableFiles != null) {
                        file.deleteOnExit();
                    }

                    FileUtils.writeStringToFile(FileUtils.getFile(current.getParentFile().getParentFile().getParentFile(), current.getName()), yamlString);

                    // Tables are collected for the parallelism check that follows the loop.
                    if (obj instanceof TableConfig) {
                        tableConfigList.add((TableConfig) obj);
                    }
                }
            }

            // Saves the dependency data gathered during the loop so the next compile can detect
            // changes.
            if (savedFileDataFile != null) {
                fileDataMap.write(savedFileDataFile);
            }

            // delete all files and folders for orphan table containers
            for (String id : existingYamlFiles) {
                FileUtils.deleteQuietly(FileUtils.getFile(projectBin, CONTAINERS_FOLDER, id));
                FileUtils.deleteQuietly(FileUtils.getFile(projectBin, id + DOT_YML)); // sometimes there, sometimes not
            }

            if (CHECK_PARALLELISM) {
                // check for high concurrency and snapshot parallelism
                int totalShards = 0;

                // The table type's snapshot parallelism wins; only if it is null is the tablespace
                // value used. For example, tablespace parallelism 4 plus concurrency 2 gives 6 per
                // table.
                for (TableConfig tableConfig : tableConfigList) {

                    // prefer the table type's configured snapshot parallelism
                    int parallelism;
                    Integer ttSnapshot = tableConfig.getTableType().getSnapshotParallelism();
                    if (ttSnapshot == null) {
                        TablespaceConfig tsc = ctx.getTablespaceConfig(tableConfig.getTableType().getTableSpaceRef());
                        parallelism = tsc.getTableSpace().getSnapshotParallelism().intValue();
                    } else {
                        parallelism = ttSnapshot;
                    }

                    parallelism += tableConfig.getTableType().getSnapshotConcurrency().intValue();

                    if (parallelism > MAX_SHARDS_WARN) {
                        LOG.warn(Msg.format("Table \"{0}\" has a high degree of parallelism: {1}. Consult StreamBase support for more information about performance tuning LiveView.",
                                tableConfig.getId(), parallelism));
                    }
                    totalShards += parallelism;
                }

                // The core count can be overridden with liveview.corecheck.override; otherwise the
                // runtime's available processors are used.
                int numCores = Util.getIntSystemProperty("liveview.corecheck.override", Runtime.getRuntime().availableProcessors());

                // 2 is subtracted from the total before comparing. For example, two tables of 6
                // give 12, minus 2 is 10, which warns on an 8-core machine.
                totalShards -= 2;
                if (totalShards > numCores) {
                    LOG.warn(Msg.format("The configured snapshot parallelism is {0}, this exceeds the available {1} cores", totalShards, numCores));
                } else {
                    LOG.debug(Msg.format("Configured snapshot parallelism is {0}, available cores {1}", totalShards, numCores));
                }

            }

            File fileToRun = null;

            // The QueryServer SBAR is built only for whole-project builds.
            if (createTableFiles == null /* for now, not supported for adding table at runtime */) {

                if (LiveViewProperties.Server.LIVEVIEW_SERVER_QUERYSERVER_USE_SBAR) {
                    // compile QueryServer.sbapp into an SBAR

                    if (lvsbConf.isConfigChanged() || !sbarFile.exists()) {

                        // In-process runs call SBARGenerator.mainImpl with arguments that do not
                        // start with a program name. Out-of-process runs put "sbargen" first as
                        // the command, e.g. [sbargen, -q, -f, bin/sbd.sbconf, QueryServer.sbapp,
                        // bin/QueryServer.sbar].
                        boolean inProcess = LiveViewProperties.Server.LIVEVIEW_SERVER_QUERYSERVER_SBAR_IN_PROCESS;
                        
                        ArrayList<String> sbarArgs = new ArrayList<String>();

                        if (!inProcess)
                            sbarArgs.add("sbargen");

                        if (quietSbar) {
                            sbarArgs.add("-q");
                        }
                        sbarArgs.add("-f");
                        sbarArgs.add(sbconfFile.toString());
                        sbarArgs.add(appFile.toString());
                        sbarArgs.add(sbarFile.toString());
                        
                        LOG.info(String.format("Recompiling QueryServer"));
                        int sbarResult;
                        if (inProcess) {
                            sbarResult = SBARGenerator.mainImpl(sbarArgs.toArray (new String[sbarArgs.size()]));
                        } else {
                           sbarResult = new ServerProgramUse(job, "LiveView toplevel sbargen", sbarArgs, LOG, LOG).run();
                        }

                        // A non-zero exit code aborts the compile, and the exception shows the
                        // full argument list.
                        if (0 != sbarResult) {
                            throw new CompilationException(String.format("LiveView %s failed with exit code %d", //
                                    Util.join(" ", sbarArgs), sbarResult));
                        }
                
                        LOG.info(String.format("Done recompiling QueryServer"));
                    }
                } // sbar

                // When SBAR use is off, the server runs the QueryServer.sbapp module directly.
                fileToRun = LiveViewProperties.Server.LIVEVIEW_SERVER_QUERYSERVER_USE_SBAR ? sbarFile : appFile;

                LOG.info("Running {}", fileToRun);

            } // !createTableFile
            
            // Ports and credential system properties are read from the sbconf, together with its
            // declared system properties.
            return new CompilationResult(job, //
                   sbconfFile, //
                   fileToRun, //
                   FileUtils.getFile(job.getProjectHome(), "log"), //
                   lvsbConf.getStreambasePort(), //
                   lvsbConf.getLiveViewPort(), //
                   lvsbConf.getLiveViewSSLPort(), //
                   lvsbConf.getSystemProperty("liveview.streambase.admin.username"),//
                   lvsbConf.getSystemProperty("liveview.streambase.admin.password"),//
                   lvsbConf.getSystemProperty("liveview.streambase.user.username"),//
                   lvsbConf.getSystemProperty("liveview.streambase.user.password"),//
                   lvsbConf.getSystemProperty("liveview.internal.username"),//
                   lvsbConf.getSystemProperty("liveview.internal.password"),//
                   lvsbConf.getDeclaredSystemProperties());
        }
        
        // On the services-only or no-write path, the sbconf is still written when writeFiles is
        // true.
        if (writeFiles) {
            lvsbConf.writeIfNeeded();
        }
        // Same fields as the main result, except that the run file is ServicesLayer.sbapp.
        return new CompilationResult(job, //
                sbconfFile, //
                servicesFile, //
                FileUtils.getFile(job.getProjectHome(), "log"), //
                lvsbConf.getStreambasePort(), //
                lvsbConf.getLiveViewPort(), //
                lvsbConf.getLiveViewSSLPort(), //
                lvsbConf.getSystemProperty("liveview.streambase.admin.username"),//
                lvsbConf.getSystemProperty("liveview.streambase.admin.password"),//
                lvsbConf.getSystemProperty("liveview.streambase.user.username"),//
                lvsbConf.getSystemProperty("liveview.streambase.user.password"),//
                lvsbConf.getSystemProperty("liveview.internal.username"),//
                lvsbConf.getSystemProperty("liveview.internal.password"),//
                lvsbConf.getDeclaredSystemProperties());
    }

    /**
     * Throws FileNotFoundException if the project home is not a folder. It builds the LVSBConf
     * from the job's template and the resolved sbconf, sets projectBin, then validates either the
     * whole project folder plus extraFiles or only specificLVConfs. The returned context is new on
     * each call.
     */
    public ValidationContext getValidationContext(File extraLVConfDir, boolean generatingInterfaces, List<File> specificLVConfs, boolean verbose) throws CompilationException, JAXBException, SAXException, ConfigExceptionType.ConfigException, IOException, StreamBaseException {

        if (!job.getProjectHome().isDirectory()) {
            throw new FileNotFoundException("no LiveView project found at " + job.getProjectHome());
        }

        lvsbConf = new LVSBConf(job, job.getLVConfTemplate(), projectSBConf);

        // Services-only runs mark the sbconf with the web-layer-only system property.
        if (runServicesOnly) {
            lvsbConf.addSysProp(LIVEVIEW_WEB_LAYER_ONLY, "true");
        }

        projectBin = lvsbConf.getProjectBin();

        FileUtils.forceMkdir(projectBin);
 
        // delete the .lvconf files in the bin folder
        if (!generatingInterfaces) {
            for (File lvconf : FileUtils.listFiles(projectBin, new String[] { "lvconf" }, false)) {
                lvconf.delete();
            }

        }

        SBDConf sbdConf = lvsbConf.getSbdConf();

        ValidationContext ctx = new ValidationContext(sbdConf, generatingInterfaces, verbose);
        // Passes the extra .lvconf folder on to the context before validation starts.
        ctx.setExtraLVConfDir(extraLVConfDir);

        // For builds
        if (specificLVConfs == null) {
            ctx.validateFolder(job.getProjectHome());
            if (extraFiles != null) {
                ctx.validateAll(extraFiles);
            }
        } else {

            // For single table edits
            File[] fileArray = specificLVConfs.toArray(new File[0]);
            ctx.validateAll(fileArray);
        }

        return ctx;
    }

    /**
     * Resolves the folder relative to the project home first, then as given; a null name or a
     * folder that does not exist is ignored. A folder found either way is added as both a module
     * directory and a resource.
     */
    private void addSubFolderToModuleSearchAndResources(String subFolder) throws StreamBaseException {
        if (subFolder != null) {
            // if a folder is specified relative to the LV home, use that, otherwise assume an absolute path
            File subFolderFile = new File(job.getProjectHome(), subFolder);

            if (!subFolderFile.exists()) {
                subFolderFile = new File(subFolder);
            }

            if (subFolderFile.exists()) {
                lvsbConf.addDirectory(subFolderFile);
                lvsbConf.addResource(subFolderFile);
            }

        }
    }

    public LVSBConf getLVSBconf() {
        return lvsbConf;
    }

    // Manually generating string, because yc.dump(yaml) loses order and comments
    private static String getCommentedYamlDump(YamlConfig yc, Map<String, Object> yaml) {
        StringWriter result = new StringWriter();
        result.append("# Created by StreamBase LiveView ").append(getLVCompleteVersionString()).append('\n');
        result.append(yc.dump(yaml, true));
        return result.toString();
    }

    /**
     * Looks up the resource relative to this class and copies it into the bin folder under the
     * last segment of its URL path. A missing resource makes getResource return null; the
     * resulting NullPointerException is reported as EXPECTED_RESOURCE_MISSING.
     */
    private File copyTo(String resource, File binFolder) throws ConfigExceptionType.ConfigException {
        try {
            URL source = getClass().getResource(resource);
            File dest = FileUtils.getFile(binFolder, new File(source.getFile()).getName());
            FileUtils.copyURLToFile(source, dest);
            return dest;
        } catch (NullPointerException e) {
            throw ConfigExceptionType.EXPECTED_RESOURCE_MISSING.error(resource);
        } catch (IOException e) {
            throw ConfigExceptionType.UNEXPECTED_ERROR.error("Error copying resource: " + e.getMessage());
        }
    }

    /**
     * Logs at info level only when verbose is true.
     */
    private void logInfo(String message, Object... arguments) {
        if (verbose) {
            LOG.info(message, arguments);
        }
    }

    public static void main(String[] args) throws Exception {
        // With two or more arguments it compiles the project at args[0] using the default sbconf;
        // args[1] is not read.
        if (args.length >= 2) {
            new Compiler(new CompilationJob(new File(args[0])), null, false).compile();
        } else {

            // With fewer arguments it builds a FileData from a fixed file, parses another FileData
            // from a comma-separated string, prints both and prints whether they are equal.
            File file = new File("D:\\ADev\\trunk\\liveview\\include.mk");
            FileData fileData = new FileData(file, true, true);
            String fileDataString = fileData.toString();
            System.out.println(fileDataString);
            FileData otherFileData = new FileData("D:\\ADev\\trunk\\liveview\\include.mk, 13094, 1443729154514, 1EDE0CCFC3F18452271B69EF4DDC4393");
            System.out.println(otherFileData);
            System.out.println(fileData.equals(otherFileData));

        }
    }

}
