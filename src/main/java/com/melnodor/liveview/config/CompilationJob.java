/*
 * Holds the settings for compiling one project rooted at a directory. Settings come from a lazily
 * read, cached project properties file, falling back to system properties, and the install
 * directory comes from the streambase.home system property. It extracts the shipped template
 * sbconf into an output folder and picks the Java VM for compilation: from project properties,
 * from an sbconf path, or by test-running a JVM found on disk. Each VM choice goes through
 * useJavaVm, which also records whether it overrides the sbconf. Port overrides are only stored
 * here.
 */
package com.melnodor.liveview.config;

import static com.melnodor.liveview.config.Compiler.LOG;

import com.melnodor.liveview.config.Compiler.CompilationException;
import com.melnodor.liveview.config.Compiler.Java;
import com.melnodor.liveview.config.Compiler.JavaVmVendor;
import org.apache.commons.io.FileUtils;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgramUse;
import com.melnodor.sb.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;

public class CompilationJob extends CompilationBase {

    public static final String LIVEVIEW_SBCONF_TEMPLATE = "liveview.sbconf.template";
    private static final String LIVEVIEW_PROJECT_PROPERTIES_FILE_CANNOT_BE_READ
            = "LiveView project properties file {} cannot be read.";
    private static final String LV_TEMPLATE_CONF = "lv-template.sbconf";

    private final File lvProjectHome;
    private boolean javaVMForce;
    /**
     * The three port overrides start at -1 and change only through their setters.
     */
    private int liveViewPortOverride = -1;
    private int liveViewSSLPortOverride = -1;
    private int streamBasePortOverride = -1;

    /**
     * Null until the first getCompilationProperty call; after that it is reused and the file is
     * never read again.
     */
    private Properties projectProperties = null;

    public CompilationJob(File lvProjectHome) {
        assert lvProjectHome != null;
        assert lvProjectHome.isDirectory() : lvProjectHome;
        // Resolved to an absolute path once, so later lookups do not depend on how the caller
        // wrote the path.
        this.lvProjectHome = lvProjectHome.getAbsoluteFile();
    }

    public File getProjectHome() {
        return lvProjectHome;
    }

    public File getSBClientJar() {
        return FileUtils.getFile(getStreamBaseHome(), "lib", "sbclient.jar");
    }

    public String getCompilationProperty(String propName, String defaultValue)
            throws CompilationException {
        // Assigned before loading, so even a failed or skipped read leaves an object here and no
        // later call retries.
        if (null == projectProperties) {
            projectProperties = new Properties();
            File projectPropertiesFile = new File(lvProjectHome, "liveview-project.properties");
            // With no properties file the set stays empty and every lookup falls through to system
            // properties.
            if (projectPropertiesFile.isFile()) {
                InputStream propertiesIn = null;

                try {
                    propertiesIn = new FileInputStream(projectPropertiesFile);
                    projectProperties.load(propertiesIn);
                } catch (FileNotFoundException e) {
                    // The file vanished between the check and the open; only a warning is logged
                    // and the empty set is used.
                    LOG.warn("LiveView project properties file {} disappeared?", projectPropertiesFile);
                } catch (IOException e) {
                    LOG.error(LIVEVIEW_PROJECT_PROPERTIES_FILE_CANNOT_BE_READ, projectPropertiesFile);
                    // A read failure is fatal for this call, but the possibly partly filled set
                    // stays cached for later calls.
                    throw new CompilationException(Msg.format(LIVEVIEW_PROJECT_PROPERTIES_FILE_CANNOT_BE_READ,
                            projectPropertiesFile),
                            e);
                } finally {
                    if (null != propertiesIn) {
                        try {
                            propertiesIn.close();
                        } catch (IOException ex) {
                            // Ignore.
                        }
                    }
                }
            }
        }

        String value = projectProperties.getProperty(propName);
        // Precedence is project file, then system property, then the given default; e.g. a key
        // missing from the file but set as a system property returns the system value.
        return (null == value) ? Util.getSystemProperty(propName, defaultValue) : value;
    }

    /**
     * Returns the SB home.
     * <p>
     *  The streambase.home system property; a placeholder path marking a failure
     *  mode when it is not set.
     * </p>
     * @return directory of the StreamBase installation
     */
    public File getStreamBaseHome() {
        String home = Util.getSystemProperty("streambase.home");

        // Without the property, paths built from this directory lead to files that do not exist.
        File result = new File(home != null ? home : "/tmp/THIS  IS A FAILURE MODE!");
        return result;
    }

    /**
     * Resolve a temp copy of shipped lv-template.sbconf.
     *
     * @return temporary template file accessible via a {@link java.nio.file.Path}, never
     *     null
     * @throws StreamBaseException for any errors. The exceptions occurs in cases
     *     we expect to legitimately occur due to a missing file or incorrect
     *     permissions.
     */
    protected File getLVConfTemplate() throws StreamBaseException {
        InputStream is = getClass().getClassLoader().getResourceAsStream(LV_TEMPLATE_CONF);
        // The assertion only runs when assertions are enabled; otherwise a missing resource
        // reaches Files.copy as null.
        assert is != null : "class path resource /" + LV_TEMPLATE_CONF + " not found";

        try {
            Path parentPath;
            // The liveview.project.out system property chooses the output folder; without it the
            // copy goes to the project home.
            String projectOut = System.getProperty("liveview.project.out");
            if (projectOut != null) {
                // file output project directory
                parentPath = Paths.get(projectOut);
                // A missing output folder is created, while an existing one must be writable.
                if (!Files.exists(parentPath)) {
                    try {
                        Files.createDirectories(parentPath);
                    } catch (IOException e) {
                        throw new StreamBaseException(
                            MessageFormat.format("error creating custom project output folder {0}: {1}",
                                                 parentPath, e.getLocalizedMessage()), e);
                    }
                } else if (!Files.isWritable(parentPath)) {
                    throw new StreamBaseException(
                        MessageFormat.format("custom project output folder {0} is not writeable",
                                             parentPath));
                }
            } else {
                // default project directory
                parentPath = Paths.get(getProjectHome().toString());
            }

            Path path = parentPath.resolve(LV_TEMPLATE_CONF);
            // An existing file is reused as is, even if it differs from the resource, and it is
            // not scheduled for deletion.
            if (Files.exists(path)) {
                LOG.debug("not copying class path resource /{} to file {}, file already exists",
                          LV_TEMPLATE_CONF, path);
            } else {
                try {
                    Files.copy(is, path);
                    // Only a file created by this call is removed when the JVM exits.
                    path.toFile().deleteOnExit();
                } catch (IOException e) {
                    throw new StreamBaseException("error copying class path resource /"
                            + LV_TEMPLATE_CONF + " to file " + path + ": " +
                             e.getLocalizedMessage(), e);
                }
            }
            return path.toFile();
        } finally {
            // The resource stream is closed on every path, including when nothing was copied.
            Util.close(is);
        }
    }

    public void useJavaVm(File javaHome, boolean force) {
        useJavaVm(new Java(javaHome), force);
    }

    private void useJavaVm(Java java, boolean force) {
        // The force flag is stored together with the VM, so forceJavaVm always reflects the latest
        // choice.
        this.javaVMForce = force;
        setJava(java);
    }

    File getJavaVm() {
        return getJava().getHome();
    }

    /**
     * Returns true if the Java VM must be overridden, so that the given path to a Java VM
     * is used instead of whatever is in the sbconf.
     *
     * @return true if the Java VM must be overridden.
     */
    boolean forceJavaVm() {
        return this.javaVMForce;
    }

    int getLiveViewPortOverride() {
        return liveViewPortOverride;
    }

    public void setLiveViewPortOverride(int liveViewPortOverride) {
        this.liveViewPortOverride = liveViewPortOverride;
    }

    int getLiveViewSSLPortOverride() {
        return liveViewSSLPortOverride;
    }

    public void setLiveViewSSLPortOverride(int liveViewSSLPortOverride) {
        this.liveViewSSLPortOverride = liveViewSSLPortOverride;
    }

    int getStreamBasePortOverride() {
        return streamBasePortOverride;
    }

    public void setStreamBasePortOverride(int streamBasePortOverride) {
        this.streamBasePortOverride = streamBasePortOverride;
    }

    /**
     * If there's a "liveview.java.home" property in the LiveView project properties
     * file, use it as the path to the JVM for compiling the StreamBase applications
     * mentioned in the LiveView project.
     *
     * @return {@code true} when the LiveView project has a designated JVM
     *     for StreamBase application compilation.
     * @throws CompilationException if {@code liveview.java.vendor} specifies a vendor
     *     we don't know.
     */
    public boolean useJavaFromProjectProperties() throws CompilationException {
        String javaHome = getCompilationProperty("liveview.java.home", null);
        // Without liveview.java.home nothing changes and the current VM stays in use.
        if (null == javaHome) {
            return false;
        }

        JavaVmVendor javaVmVendor = JavaVmVendor.ORACLE;
        String javaVendorAsSupplied = getCompilationProperty("liveview.java.vendor",
                JavaVmVendor.ORACLE.name());
        try {
            // The vendor text must match an enum constant name exactly, since valueOf is
            // case-sensitive; a missing property defaults to ORACLE.
            javaVmVendor = JavaVmVendor.valueOf(javaVendorAsSupplied);
        } catch (IllegalArgumentException e) {
            throw new CompilationException(Msg.format("Unknown Java vendor {}",
                    javaVendorAsSupplied));
        }

        ArrayList<String> javaArgs = new ArrayList<>();
        // A license file argument is added only for the ZING vendor and only when
        // liveview.zing.sbd.license is set, made absolute first.
        if (javaVmVendor == JavaVmVendor.ZING) {
            String zingLicenseFile = getCompilationProperty("liveview.zing.sbd.license",
                    null);
            if (null != zingLicenseFile) {
                addZingLicenseFileArg(javaArgs, new File(zingLicenseFile).getAbsoluteFile());
            }
        }
        // Forced, so this project setting takes precedence over the VM named in the sbconf.
        useJavaVm(
                new Java(javaVmVendor, new File(javaHome).getAbsoluteFile(),
                        javaArgs),
                true);

        return true;
    }

    public void findZingJava(Logger logger) throws IOException {
        // A bundled directory under the install home takes priority; without it the search moves
        // to a fixed system location.
        File bundledZingDir = new File(getStreamBaseHome(), "zing-jdk");
        if (bundledZingDir.isDirectory()) {
            File license = new File(getStreamBaseHome(),
                    "zing-support/streambase-oem-license/license");
            // Without the license the bundled VM is not tried and the current VM stays unchanged.
            if (!license.exists()) {
                logger.warn("A bundled Zing JVM is installed, but there is no license at {}",
                        license);
            } else {
                ArrayList<String> bundledZingJvmArgs = new ArrayList<>();
                addZingLicenseFileArg(bundledZingJvmArgs, license);
                Java bundledZing = new Java(JavaVmVendor.ZING, bundledZingDir,
                        bundledZingJvmArgs);
                tryZing(bundledZing, logger);
            }
        } else {
            // The result of the search is ignored; on failure the current VM simply stays.
            findZingJavaOfVersion(logger, "zing-jdk1.7.0-");
        }
    }

    private boolean findZingJavaOfVersion(Logger logger, final String zingVersionPrefix)
            throws IOException {
        File zingRootDir = new File("/opt/zing");
        if (zingRootDir.isDirectory()) {
            File[] zings = zingRootDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (!pathname.isDirectory()) {
                        return false;
                    }
                    String dirName = pathname.getName();
                    // Only directories whose names start with the given prefix and end with
                    // "-x86_64" qualify.
                    return dirName.startsWith(zingVersionPrefix) && dirName.endsWith("-x86_64");
                }
            });
            // Exactly one match is tried; several matches only log a warning, and none returns
            // false silently.
            if (zings.length == 1) {
                File zingDir = zings[0];
                tryZing(new Java(JavaVmVendor.ZING, zingDir, new ArrayList<String>()), logger);
                // Returns true once a candidate was tried, whatever tryZing reported.
                return true;
            } else if (zings.length > 1) {
                logger.warn("Could not choose a Azul Zing LX JVM in {}", zingRootDir);
            }
        }
        return false;
    }

    private static void addZingLicenseFileArg(ArrayList<String> bundledZingJvmArgs,
                                              File license) {
        // Produces one argument of the form -XX:ZingLicenseFile=<path>.
        bundledZingJvmArgs.add(
                "-XX:ZingLicenseFile=" + license.toString());
    }

    private boolean tryZing(Java zing, Logger logger) throws IOException {
        File zingDir = zing.getHome();
        List<String> zingTestArgs = new ArrayList<>();
        // The test command is <home>/bin/java, the extra JVM arguments, a class path of
        // lib/sbserver.jar under the install home, and an empty main class.
        zingTestArgs.add(new File(new File(zingDir, "bin"), "java").toString());
        zingTestArgs.addAll(zing.getExtraJvmArgs());
        zingTestArgs.add("-cp");
        zingTestArgs.add(new File(getStreamBaseHome(), "lib/sbserver.jar").toString());
        zingTestArgs.add("com.melnodor.sb.util.SBEmptyMain");
        ByteArrayOutputStream zingErrorStream = new ByteArrayOutputStream();
        // Error output is captured in memory so it can be logged if the test fails.
        PrintStream zingErrorOut = new PrintStream(zingErrorStream);
        ProgramUse zingTest = new ProgramUse("Azul Zing sanity test", zingTestArgs, logger,
                                             zingErrorOut);
        // Exit code 0 adopts this VM without forcing, so forceJavaVm reports false afterwards.
        if (zingTest.run() == 0) {
            useJavaVm(zing, false);
            return true;
        } else {
            logger.warn("Azul Zing JVM in {} is not usable; error output follows.", zingDir);
            logger.warn(zingErrorStream.toString());
            File bundledDiagnostic = new File(getStreamBaseHome(),
                    "bin/sb-install-zing-system-support");
            // When the bundled check script exists it is run with "check", its output goes to the
            // logger, and its exit code is ignored.
            if (bundledDiagnostic.exists()) {
                logger.warn("Azul Zing system support installation check follows");
                List<String> zingCheckArgs = new ArrayList<>();
                zingCheckArgs.add(bundledDiagnostic.toString());
                zingCheckArgs.add("check");
                ProgramUse zingCheck = new ProgramUse("Azul Zing installation check",
                        zingCheckArgs, logger, logger);
                zingCheck.run();
            } else {
                logger.warn("Please check your Zing installation for any problems.");
            }
            return false;
        }
    }

    /**
     * Uses the Java VM path taken from the .sbconf file for the compilation process,
     * if it differs from the current one.
     *
     * @param newJavaVmPath The path to a Java VM.
     */
    void useJavaVMFromConf(String newJavaVmPath) {

        boolean bundledZing = false;
        JavaVmVendor currentJavaVmVendor = getJavaVmVendor();
        JavaVmVendor newJavaVmVendor = JavaVmVendor.ORACLE;
        // Vendor is inferred from the path text: "zingLX-" anywhere or a trailing "zing-jdk" means
        // ZING, anything else ORACLE; e.g. "/opt/x/zing-jdk" is ZING and bundled.
        if (newJavaVmPath.contains("zingLX-")) {
            newJavaVmVendor = JavaVmVendor.ZING;
        } else if (newJavaVmPath.endsWith("zing-jdk")) {
            newJavaVmVendor = JavaVmVendor.ZING;
            bundledZing = true;
        }

        File newJavaVmFile = new File(newJavaVmPath);
        File currentJavaVmPath = getJavaVm();
        // File.compareTo compares path names, so the same directory written differently still
        // counts as a change; an equal path leaves the VM and force flag as they were.
        if (null == currentJavaVmPath || newJavaVmFile.compareTo(currentJavaVmPath) != 0) {
            // the path differs from the existing default value, update it.
            LOG.debug("JavaVm changing to {} from sbconf", newJavaVmFile);
            if (currentJavaVmVendor != newJavaVmVendor) {
                LOG.debug("JavaVm vendor changing to {} from sbconf", newJavaVmVendor);
            }
            if (bundledZing) {
                LOG.debug("using bundled Zing from sbconf");
            }
            // Forced, since this VM was named explicitly by the sbconf.
            useJavaVm(new Java(newJavaVmVendor, newJavaVmFile), true);
        }
    }

    @Override
    public String toString() {
        // The trailing part comes from Object.toString, as the base class does not override it.
        return "CompilationJob [lvProjectHome=" + lvProjectHome + ", javaVMForce=" + javaVMForce
                + ", liveViewPortOverride=" + liveViewPortOverride + ", liveViewSSLPortOverride="
                + liveViewSSLPortOverride + ", streamBasePortOverride=" + streamBasePortOverride
                + ", projectProperties=" + projectProperties + "] ->" + super.toString();
    }

}
