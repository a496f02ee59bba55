/*
 * Installs or removes a Windows service directly by building an sbd.exe command line and running
 * it through ProgramUse. A non-zero exit from sbd is logged and returned as is. A successful
 * install then runs REG ADD to store the flattened sbd startup arguments in the registry. Any
 * action other than INSTALL or REMOVE throws.
 */
package com.melnodor.liveview.server;

import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.config.CompilationJob;
import com.melnodor.liveview.config.CompilationResult;
import org.apache.commons.cli.CommandLine;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgramUse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class WindowsServiceDefinition
    extends BaseServiceDefinition
{
    public WindowsServiceDefinition ()
    {
        super ("Windows");
    }

    boolean isDirectAdministration ()
    {
        return true;
    }
    
    /**
     * Nothing is read from the command line here; the service name and description come from the
     * base class.
     */
    protected void onValidate (Action a, CommandLine cmd, Logger l)
    {
    }

    /**
     * Install passes name and description to --service-name as a single comma-joined argument,
     * e.g. "lv1,My LiveView".
     */
    String getValidatedServiceDescription ()
    {
        return serviceName + "," + serviceDescription;
    }
    
    protected int onPerformAction (
            Action action, Logger logger,
            CompilationJob job, CompilationResult result)
        throws Exception
    {
        List<String> sbdCommand = new ArrayList<String> ();
            
        // The executable is taken from the bin64 directory under the StreamBase home for this job.
        File sbd = new File (new File (com.melnodor.liveview.config.Compiler.getStreamBaseHome (job), "bin64"),
                             "sbd.exe");
        sbdCommand.add (sbd.toString ());

        logger.debug (Msg.format ("Managing Windows Service {0} from {1}",
                                  serviceName, serviceNameSpec));
        
        switch (action)
        {
        case INSTALL:
            sbdCommand.add ("--install-service");
            sbdCommand.add ("--service-name");
            sbdCommand.add (getValidatedServiceDescription ());
            break;
            
        case REMOVE:
            sbdCommand.add ("--remove-service");
            sbdCommand.add ("--service-name");
            sbdCommand.add (serviceName);
            break;

        default:
            throw new Exception ("should not be performing service " +
                                 "action " + action);
        }
        
        ProgramUse sbdForService =
            new ProgramUse ("sbd for " + action, sbdCommand, logger, logger);
        
        // On failure the sbd exit code is returned unchanged and the registry step is skipped.
        int sbdServiceExit = sbdForService.run ();
        if (0 != sbdServiceExit)
        {
            logger.error (Msg.format ("sbd cannot manage service {0}: {1}",
                                      serviceName, action));
            return sbdServiceExit;
        }

        // If it's an install, we also use the registry to record command-line
        // arguments for sbd.

        if (action == Action.INSTALL)
        {
            List<String> regCommand = new ArrayList<String> ();
            regCommand.add ("REG");
            regCommand.add ("ADD");
            // The key path includes the product version string, so each version keeps its own
            // startup values. The value name is the service name plus "Startup".
            String key =
                "HKLM\\SOFTWARE\\Wow6432Node\\TIBCO Software Inc." +
                "\\Settings\\sb-cep\\" + Util.getVersionString ();
            regCommand.add (key);

            regCommand.add ("/v");
            String serviceValueSubkey = serviceName + "Startup";
            regCommand.add (serviceValueSubkey);

            // /f overwrites an existing value without prompting; /t REG_SZ stores the data as a
            // plain string given by /d.
            regCommand.add ("/f");
            regCommand.add ("/t");
            regCommand.add ("REG_SZ");
            regCommand.add ("/d");

            List<String> serviceArgs = new ArrayList<String> ();
            result.addSbdArgs (serviceArgs, true);

            // Each argument is followed by a space, so ["-p", "my dir"] becomes -p \"my dir\" with
            // a trailing space.
            StringBuffer flattenedServiceArgs = new StringBuffer ();
            for (Object argObject : serviceArgs)
            {
                String arg = argObject.toString ();
                flattenedServiceArgs.append (safeWindowsCommandArgString (arg));
                flattenedServiceArgs.append (' ');
            }
            String serviceStartup = flattenedServiceArgs.toString ();
            logger.info (Msg.format ("LiveView service {0} args: {1}",
                                     serviceName, serviceStartup));
            regCommand.add (serviceStartup);

            ProgramUse reg =
                new ProgramUse ("LiveView service startup registry",
                                regCommand, logger, logger);
            int regExit = reg.run ();
            if (regExit != 0)
            {
                logger.error ("cannot add LiveView service parameters " +
                              "to registry");
                return regExit;
            }
        }
        
        return 0;
    }

    /**
     * Only arguments containing a space are wrapped, in \" … \" so that literal quotes reach REG's
     * data; others pass through unchanged.
     */
    private String safeWindowsCommandArgString (String arg)
    {
        if (arg.indexOf (' ') < 0)
            return arg;
        return "\\\"" + arg + "\\\"";
    }
}
