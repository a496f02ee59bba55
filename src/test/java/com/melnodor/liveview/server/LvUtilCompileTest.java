/*
 * Runs lv-util in its own JVM over a fresh copy of the example project for each test, then checks
 * the exit code, the printed output and the files written under the project's lv-bin folder.
 * define-service compiles the project and writes an init script, and a second run recompiles only
 * the tables whose source changed. Windows install and remove are run against a shell script
 * placed where the engine's sbd.exe is looked for. Ports, Java home and a separate sbconf file
 * given as options are checked in the compiled sbd.sbconf.
 */
package com.melnodor.liveview.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * lv-util actions that compile the project first (define-, install-, remove-service), on the
 * folder of the example project's .lvconf files.
 */
class LvUtilCompileTest {
    /**
     * JUnit creates a new instance for each test, so each test gets a new folder.
     */
    @TempDir
    Path tmp;

    /**
     * Copies the example project into tmp on each call and returns its liveview folder.
     */
    private File project() throws Exception {
        return new File(LvUtil.exampleProject(tmp), "src/main/liveview");
    }

    private static String read(File dir, String name) throws Exception {
        return Files.readString(new File(dir, name).toPath());
    }

    private LvUtil defineService(File project, String... more) throws Exception {
        // Writes the init script to tmp/lv.sh under the service name lv; any extra options go
        // after these.
        List<String> args = new java.util.ArrayList<>(List.of("define-service", project.getPath(), "--service-name", "lv",
                "-F", tmp.resolve("lv.sh").toString()));
        args.addAll(List.of(more));
        // Every run through this helper passes the sbar property to the child JVM.
        return LvUtil.run(Map.of(), List.of("-Dliveview.server.queryserver.use.sbar=true"), args.toArray(new String[0]));
    }

    @Test
    void compileWritesConfigurationTablesAndArchiveThenOnlyWhatChanged() throws Exception {
        File project = project();
        // The first define compiles everything.
        assertEquals(0, defineService(project).exit);
        File bin = new File(project, "lv-bin");
        // The compiled configuration searches the project folder for modules.
        assertTrue(read(bin, "sbd.sbconf").contains("<module-search directory=\"" + project.getPath() + "\"/>"));
        for (String table : List.of("Items", "Categories", "LVAlerts", "LiveViewStatistics")) {
            assertTrue(read(bin, table + ".yml").contains("TableName: " + table + "\n"), table);
            // Empty .sbar files are created as the server would build them, so the second run
            // shows which ones it deletes.
            assertTrue(new File(bin, "TableInstances/" + table + ".sbar").createNewFile()); // as the server builds them
        }
        // The saved file data records each source file's path followed by a comma, here for
        // Items.lvconf.
        assertTrue(read(bin, "lv-saved-file-data.txt").contains(new File(project, "Items.lvconf").getPath() + ", "));
        // The archive must hold both the application and its configuration.
        try (ZipFile sbar = new ZipFile(new File(bin, "QueryServer.sbar"))) {
            assertTrue(sbar.getEntry("QueryServer.sbapp") != null && sbar.getEntry("sbd.sbconf") != null);
        }

        File items = new File(project, "Items.lvconf");
        // Changes one string in Items.lvconf only.
        Files.writeString(items.toPath(), read(project, "Items.lvconf").replace("Items in stock", "Items on hand"));
        LvUtil again = defineService(project);
        // Only Items is marked: its built archive is removed while the one for Categories is kept.
        assertTrue(again.out.contains("Items is marked for recompile because it has a file dependency that changed"), again.out);
        assertFalse(again.out.contains("Categories is marked for recompile"), again.out);
        assertFalse(new File(bin, "TableInstances/Items.sbar").exists());
        assertTrue(new File(bin, "TableInstances/Categories.sbar").exists());
    }

    @Test
    void defineServiceWritesTheInitScript() throws Exception {
        File project = project();
        // These variables make the tool see the host as Debian 12, as its refusal message below
        // shows.
        Map<String, String> lsb = Map.of("_SBLV_LSB_RELEASE_LEVELS", "core-3.1-noarch", "_SBLV_LSB_DISTRIBUTOR_ID", "Debian",
                "_SBLV_LSB_RELEASE", "12");
        // The service name splits at the comma into the name lv and a description, whose spaces
        // the script escapes with backslashes.
        LvUtil define = LvUtil.run(lsb, List.of("-Dstreambase.home=/opt/engine"), "define-service", project.getPath(),
                "--service-name", "lv,Items and categories", "-F", tmp.resolve("lv.sh").toString());
        assertEquals(0, define.exit, define.out);
        String script = Files.readString(tmp.resolve("lv.sh"));
        assertTrue(script.startsWith("#!/bin/sh\n"));
        assertTrue(script.contains("# Provides: lv\n"));
        assertTrue(script.contains("### END INIT INFO\n"));
        // The streambase.home property becomes streambase_home, and the project path and LSB init
        // functions are filled in.
        assertTrue(script.contains("\nservice_name=lv\nservice_description=Items\\ and\\ categories\nsbadmin_port=10000\n"
                + "streambase_home=/opt/engine\nliveview_project=" + project.getPath() + "\n"
                + "sb_init_d_functions=/lib/lsb/init-functions\nstart_process_prog=start_daemon\nsupports_process_pidfile=true\n"), script);
        assertTrue(script.endsWith("esac\n"));

        // Running the service as a user with -U is refused on this distribution, exit 1.
        LvUtil asUser = LvUtil.run(lsb, List.of(), "define-service", project.getPath(), "--service-name", "lv", "-U", "lv");
        assertEquals(1, asUser.exit);
        assertTrue(asUser.out.contains("This version of Linux (Debian, 12) does not support running a service as a user."), asUser.out);
    }

    @Test
    void windowsServiceCommandLinesComeFromTheOptions() throws Exception {
        File project = project();
        // With streambase.home set to the engine folder, the tool runs this script as
        // engine/bin64/sbd.exe.
        File sbd = tmp.resolve("engine/bin64/sbd.exe").toFile();
        sbd.getParentFile().mkdirs();
        Files.writeString(sbd.toPath(), "#!/bin/sh\necho sbd ran\n");
        sbd.setExecutable(true);
        List<String> home = List.of("-Dstreambase.home=" + sbd.getParentFile().getParent());

        // The service name keeps its comma and description on the sbd command line.
        LvUtil install = LvUtil.run(Map.of(), home, "install-service", project.getPath(), "-T", "Windows",
                "--service-name", "lv,Items and categories");
        assertTrue(install.out.contains("running " + sbd + " --install-service --service-name lv,Items and categories\n"),
                install.out);
        // The registry entry points sbd at the compiled sbd.sbconf under lv-bin.
        assertTrue(install.out.contains(" /v lvStartup /f /t REG_SZ /d -f " + project + "/lv-bin/sbd.sbconf "), install.out);
        // no registry tool here: the install stops there
        assertTrue(install.out.contains("cannot run REG"), install.out);
        assertEquals(1, install.exit);

        // Remove runs sbd with the bare service name and does not compile; it exits 0 because the
        // script succeeds.
        LvUtil remove = LvUtil.run(Map.of(), home, "remove-service", project.getPath(), "-T", "Windows", "--service-name", "lv");
        assertTrue(remove.out.contains("running " + sbd + " --remove-service --service-name lv\n"), remove.out);
        assertTrue(remove.out.contains("sbd ran"), remove.out);
        assertFalse(remove.out.contains("compiled configuration"), remove.out);
        assertEquals(0, remove.exit);
    }

    @Test
    void runIsRefused() throws Exception {
        // The run action exits 1 and prints its error as the first line.
        LvUtil run = LvUtil.run("run", project().getPath());
        assertEquals(1, run.exit);
        assertTrue(run.out.startsWith("ERROR: 'run' is not supported in the 10.x series of LDM."), run.out);
    }

    @Test
    void compileOptionsReachTheCompile() throws Exception {
        File project = project();
        // The project's own sbd.sbconf sets an old java-home and pool port 10001, both of which
        // the options override.
        Files.writeString(new File(project, "sbd.sbconf").toPath(), "<streambase-configuration><java-vm>"
                + "<param name='java-home' value='/opt/old-jdk'/>"
                + "<sysproperty name='liveview.streambase.connection.pool.port' value='10001'/></java-vm></streambase-configuration>");
        // A second sbconf with engine tcp-port 11009 and LiveView port 11080, used by the second
        // define.
        Files.writeString(tmp.resolve("other.sbconf"), "<streambase-configuration><server><param name='tcp-port' value='11009'/>"
                + "</server><java-vm><sysproperty name='liveview.port' value='11080'/></java-vm></streambase-configuration>");
        String jdk = System.getProperty("java.home");
        // -p sets the pool port, -l and --liveview-ssl-port set the LiveView ports, and -j sets
        // the Java home.
        LvUtil define = defineService(project, "-p", "12000", "-l", "12080", "--liveview-ssl-port", "12443", "-j", jdk);
        assertEquals(0, define.exit, define.out);
        String conf = read(new File(project, "lv-bin"), "sbd.sbconf");
        // The 12000 from -p replaces the 10001 from the project's file.
        assertTrue(conf.contains("<sysproperty name=\"liveview.streambase.connection.pool.port\" value=\"12000\"/>"), conf);
        assertTrue(conf.contains("<param name=\"java-home\" value=\"" + jdk + "\"/>") && !conf.contains("old-jdk"), conf);
        assertTrue(define.out.contains("LiveView port configured to 12080"), define.out);
        assertTrue(define.out.contains("LiveView SSL port configured to 12443"), define.out);

        // This define has -f but no -p, so the pool port comes from the other file's tcp-port,
        // 11009.
        defineService(project, "-f", tmp.resolve("other.sbconf").toString());
        conf = read(new File(project, "lv-bin"), "sbd.sbconf");
        // The compiled configuration records the name of the file given with -f and takes
        // liveview.port from it, and the old java-home does not come back.
        assertTrue(conf.contains("<sysproperty name=\"liveview.original.sbconf.name\" value=\"other.sbconf\"/>"), conf);
        assertTrue(conf.contains("<sysproperty name=\"liveview.port\" value=\"11080\"/>") && !conf.contains("old-jdk"), conf);
        assertTrue(conf.contains("<sysproperty name=\"liveview.streambase.connection.pool.port\" value=\"11009\"/>"), conf);
    }
}
