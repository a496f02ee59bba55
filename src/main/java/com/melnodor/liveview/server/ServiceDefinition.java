/*
 * Builds a Linux init.d shell script for a LiveView service. onValidate must run first: it reads
 * the service-file and service-user options, rejects any OS other than Linux, and reads LSB
 * details from environment variables into the lsb fields. onPerformAction then uses those fields
 * and the job and result data. Through the Out writer it copies the preamble, LSB stanza and
 * postamble resources around generated header comments and shell variable assignments.
 */
package com.melnodor.liveview.server;

import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.config.CompilationJob;
import com.melnodor.liveview.config.CompilationResult;
import org.apache.commons.cli.CommandLine;
import com.melnodor.sb.util.Msg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

import org.slf4j.Logger;

class ServiceDefinition extends BaseServiceDefinition
{
    ServiceDefinition()
    {
        super("init.d");
    }

    /**
     * Returns false because onPerformAction here only writes a script file and runs no service
     * command itself.
     */
    boolean isDirectAdministration()
    {
        return false;
    }

    /**
     * The LSB fields keep these defaults when the environment variables are absent or unparseable,
     * so both capability checks then fail.
     */
    private float lsbVersion = 0.0f;
    private String lsbDistributor = null;
    private float lsbRelease = 0.0f;
    private String lsbReleaseAsString;

    protected void onValidate(Action a, CommandLine cmd, Logger logger)
    {
        serviceFile = cmd.getOptionValue("service-file");
        serviceUser = cmd.getOptionValue("service-user");

        // os.name is compared case-insensitively, so only "Linux" in any letter case gets past
        // this check.
        String osName = System.getProperty("os.name");
        if (!osName.equalsIgnoreCase("Linux"))
            usageFatal("This operating system (" + osName + ") does not support LiveView services.");

        validateLinuxLSB();

        // When no LSB data was found, lsbRelease and lsbVersion stay 0.0, so any requested service
        // user is rejected here.
        if (serviceUser != null && !hasLSBUserSupport())
            usageFatal("This version of Linux ({0}, {1}) does not support running a service as a user.",
                       lsbDistributor, lsbReleaseAsString);

        // Missing pidfile support only prints a warning to stderr; validation carries on.
        if (!hasLSBPidFileSupprt())
            System.err.println(MessageFormat.format("This version of Linux ({0}, {1}) does not support running multiple LiveView-based services.", lsbDistributor, lsbReleaseAsString));

        // The default file name is the service name, which onPerformAction resolves against the
        // current working directory.
        if (null == serviceFile)
            serviceFile = serviceName;
    }


    /**
     * Parses the colon-separated module list, e.g. "core-4.1-noarch:printing-4.1-noarch" gives
     * lsbVersion 4.1 from the "core-…-noarch" entry; the last matching core entry wins. A
     * non-numeric core version returns at once, so lsbRelease is not read at all in that case.
     */
    private void validateLinuxLSB()
    {
        String lsbV = System.getenv("_SBLV_LSB_RELEASE_LEVELS");
        if (null == lsbV)
            return;

        lsbDistributor = System.getenv("_SBLV_LSB_DISTRIBUTOR_ID");
        if (null != lsbV)
        {
            final String prefixCore = "core-";
            final String suffixNoArch = "-noarch";
            String[] modules = lsbV.split(":");
            for (String module : modules)
            {
                if (module.startsWith(prefixCore) && module.endsWith(suffixNoArch))
                {
                    String versionString = module.substring(prefixCore.length(),
                                                            module.length() - suffixNoArch.length());
                    try
                    {
                        lsbVersion = Float.parseFloat(versionString);
                    } catch (NumberFormatException nfe)
                    {
                        return;
                    }
                }
            }
        }

        // A release that does not parse as a float leaves lsbRelease at 0.0.
        lsbReleaseAsString = System.getenv("_SBLV_LSB_RELEASE");
        try
        {
            lsbRelease = Float.parseFloat(lsbReleaseAsString);
        }
        catch (NumberFormatException nfe)
        {
            ;
        }
    }


    /**
     * RedHat scripts start processes with "daemon" from its own functions file; other
     * distributions use the LSB "start_daemon".
     */
    private String getLSBInitStartProcessProg()
    {
        return isRedHat() ? "daemon" : "start_daemon";
    }

    private String getInitFunctionsPath()
    {
        return isRedHat() ? "/etc/init.d/functions" : "/lib/lsb/init-functions";
    }

    private boolean isRedHat()
    {
        return lsbDistributor != null && lsbDistributor.startsWith("RedHat");
    }

    /**
     * RedHat is judged by its release number, others by the LSB core version; e.g. a non-RedHat
     * system with core 3.2 gets false here.
     */
    private boolean hasLSBUserSupport()
    {
        return isRedHat() ? lsbRelease >= 5.0f : lsbVersion >= 4.0f;
    }

    /**
     * Same split as hasLSBUserSupport, but non-RedHat systems only need LSB core 3.1 or later.
     */
    private boolean hasLSBPidFileSupprt()
    {
        return isRedHat() ? lsbRelease >= 5.0f : lsbVersion >= 3.1f;
    }

    /**
     * Writes the script through a FileWriter in the platform default charset and ends every line
     * with '\n', whatever the host line separator.
     */
    class Out
    {
        private Writer out;

        Out(File outPath) throws IOException
        {
            out = new FileWriter(outPath);
        }

        public void copyCommandText(String nameInPackage) throws IOException
        {
            // The resource name is resolved relative to this class's package on the classpath, and
            // each line is re-ended with '\n' as it is copied.
            BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(nameInPackage)));
            String line;

            try
            {
                while (null != (line = in.readLine()))
                    println(line);
            }
            finally
            {
                in.close();
            }
        }

        public void println() throws IOException
        {
            out.write('\n');
        }

        public void println(String string) throws IOException
        {
            out.write(string);
            out.write('\n');
        }

        public void commentln(String comment) throws IOException
        {
            println("# " + comment);
        }

        /**
         * Writes var=value on one line; only the value is escaped, so var must already be a valid
         * shell name.
         */
        public void set_sh(String var, String value) throws IOException
        {
            out.write(var);
            out.write('=');
            print_quote_sh(value);
            println();
        }

        /**
         * Backslash-escapes spaces, quotes, backslashes and the other shell metacharacters so the
         * value stays one shell word, e.g.
         * my svc becomes my\ svc.
         */
        private void print_quote_sh(CharSequence value) throws IOException
        {
            int l = value.length();
            for (int i = 0; i < l; ++i)
            {
                char c = value.charAt(i);
                switch (c)
                {
                case ' ':
                case '"':
                case '\'':
                case '\\':
                case '(':
                case ')':
                case '&':
                case ';':
                case '$':
                case '\t':
                case '`': case '|': case '<': case '>': case '~': case '#': case '*':
                case '?': case '[': case ']': case '{': case '}': case '!':
                    // No break is needed: the matched characters only get a backslash prepended,
                    // and every character is still written below.
                    out.write('\\');
                }
                out.write(c);
            }
        }

        public void set_sh(String var, File path) throws IOException
        {
            // Paths are written in absolute form so the script does not depend on the directory it
            // runs from.
            set_sh(var, path.getAbsolutePath());
        }

        public void set_sh(String var, int intValue) throws IOException
        {
            set_sh(var, Integer.toString(intValue));
        }

        public void set_sh(String var, boolean isTrue) throws IOException
        {
            // Writes the literal words true or false, which the script can run as commands in a
            // test.
            set_sh(var, isTrue ? "true" : "false");
        }

        public void close() throws IOException
        {
            out.close();
        }
    }

    /**
     * Writes the script in a fixed order: the preamble resource, then the description and INIT
     * INFO header comments, the LSB stanza resource, and a generated-by stamp. After those come
     * the shell variables and finally the postamble resource, which can use the variables set
     * above it. Returns 0 on success.
     */
    protected int onPerformAction(Action action, Logger logger, CompilationJob job,
                                  CompilationResult result) throws Exception
    {
        File serviceFileOutPath = new File(serviceFile).getAbsoluteFile();

        Out o = new Out(serviceFileOutPath);
        // The finally block closes the writer even when a resource copy throws, though the file
        // may then be left partly written.
        try
        {

        o.copyCommandText("init.d.preamble.sh");

        o.commentln("description: " + serviceDescription);
        o.println("### BEGIN INIT INFO");
        o.commentln("Provides: " + serviceName);
        o.commentln("Short-Description: " + "Management for " + serviceName + " service.");
        o.copyCommandText("init.d.lsb-stanza.sh");

        // The stamp uses the default locale's date-time format, so its text varies by host.
        DateFormat df = DateFormat.getDateTimeInstance();
        o.commentln("Generated by LiveView " + Util.getVersionString() + " on " + df.format(new java.util.Date()));
        o.println();

        o.set_sh("service_name", serviceName);
        o.set_sh("service_description", serviceDescription);
        o.set_sh("sbadmin_port", result.getSBAdminPort());

        o.set_sh("streambase_home", job.getStreamBaseHome());
        o.set_sh("liveview_project", job.getProjectHome());

        o.set_sh("sb_init_d_functions", getInitFunctionsPath());
        o.set_sh("start_process_prog", getLSBInitStartProcessProg());

        o.set_sh("supports_process_pidfile", hasLSBPidFileSupprt());

        // service_user is written only when the option was given, so the variable is otherwise
        // unset in the script.
        if (null != serviceUser)
            o.set_sh("service_user", serviceUser);

        o.copyCommandText("init.d.postamble.sh");

        }
        finally
        {
            o.close();
        }

        // Logged after close, so the file is complete when the message appears.
        logger.info(Msg.format("The init.d service file is available at {0}",
                               serviceFileOutPath));

        return 0;
    }
}
