package com.melnodor.liveview.server;

import com.melnodor.liveview.config.CompilationJob;
import com.melnodor.liveview.config.CompilationResult;
import org.apache.commons.cli.CommandLine;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import org.slf4j.Logger;

/**
 * Base class for providing a very generic service-management API
 * around various service systems. Two types of service generator are
 * provided:
 * <ul>
 * <li><b>init.d</b>: define, install or remove a startup script for
 * init.d</li>
 * <li><b>Windows</b>: define, install or remove a Windows service</li>
 * </ul>
 *
 * We detect when the user has requested one of these actions with
 * these options:
 * <ul>
 * <li><b>--define-service</b></li>
 * <li><b>--install-service</b></li>
 * <li><b>--remove-service</b></li>
 * </ul>
 */
public abstract class BaseServiceDefinition
{
	/** Whether to install, define or  remove a service */
	enum Action
	{
		/** We are asking to write the service description file, but not invoke anything */
		DEFINE,
		
		/** 
		 * We are asking to write the service description file and invoke
		 * the service manager to create the service 
		 */
		INSTALL,
		
		/**
		 * We are asking to invoke the service manager to remove
		 * the service
		 */
		REMOVE;
	};
	
	protected final String serviceType;
	protected String serviceNameSpec;
	protected String serviceFile;
	protected String serviceName;
	protected String serviceDescription;
	protected String serviceUser;
	private Action serviceAction;
	
	
	/**
	 * @return a string identifying the default service type according
	 * to what platform we are on
	 */
	protected static String getDefaultServiceType()
    {
		// These strings must match the ones compared in startServiceAction, or the default type is
		// rejected as unknown.
		if (Util.isRunningOnWindows())
		{
			return "Windows";
		}
		else
		{
			return "init.d";
		}
    }

	
	/**
	 * Report a usage error
	 * @param fmt the message pattern
	 * @param args the pattern arguments
	 */
	protected static void usageFatal(String fmt, Object ... args)
	{
		Command.usageFatalV(fmt, args);
	}
	
	
	/**
	 * Report a usage error
	 * @param message the message
	 */
	protected void usageFatal(String message)
	{
		Command.usageFatal(message);
	}

	
	/**
	 * Static factory method to detect whether the user has asked to
	 * perform an action on a service and if so return an object which
	 * can be invoked from the lvc tool to act on that service
	 * @param cmd the supplied command line
	 * @param action the action string, such as "install-service"
	 * @param logger
	 * @return an object capable of operating on a Service, or null
	 */
    static BaseServiceDefinition startServiceAction (CommandLine cmd, String action, Logger logger)
    {
    	// Figure out if the user-supplied string is one of the actions
    	// we support
    	if (!action.endsWith("-service"))
    	{
    		// Null means the action is not a service action.
    		return null;
    	}
    	Action serviceAction = Action.INSTALL;
    	boolean knownAction = false;
    	for (Action maybeAction : Action.values())
    	{
    		// Matches only the exact lowercase form, e.g. "define-service", "install-service" or
    		// "remove-service".
    		if ((maybeAction.name().toLowerCase(java.util.Locale.ROOT) + "-service").equals(action))
    		{
    			serviceAction = maybeAction;
    			knownAction = true;
    			break;
    		}
    	}
    	if (!knownAction)
    	{
    		return null;
    	}
    	
    	logger.debug ("action is "+serviceAction);
    	
		BaseServiceDefinition serviceDefinition = null;
    	// Get the service type
		String serviceType;
    	// Without --service-type, the platform default is used.
    	if ((serviceType = cmd.getOptionValue("service-type")) == null)
    	{
    		serviceType = getDefaultServiceType();
    	}
    	
    	// Create an object
    	if (serviceType.equals("init.d"))
    	{
    		serviceDefinition = new ServiceDefinition();
    	}
    	else if (serviceType.equals("Windows"))
    	{
    		serviceDefinition = new WindowsServiceDefinition();
    	}
    	else
    	{
    		Command.usageFatal("unknown service type "+serviceType);
    	}
    	// Reached with null only if usageFatal returned for an unknown type. Returning null then
    	// stops any further work.
    	if (serviceDefinition == null)
    	{
    		return null;
    	}
    	
    	if (serviceDefinition.canPerformAction(serviceAction))
    	{
    		// The action must be set before validate() below, because validate() passes
    		// serviceAction on to onValidate().
    		serviceDefinition.setAction (serviceAction);
    	}
    	else
    	{
    		logger.error (Msg.format("Cannot perform action {0} for services of type {1}", action, serviceType));
    		return null;
    	}
    	
    	serviceDefinition.validate(cmd, logger);
    	
    	return serviceDefinition;
    }


    private void setAction (Action action)
    {
    	this.serviceAction = action;
    }
    
    
    /**
     * Allow a subclass to restrict what action they can perform
     * @return true if the subclass administers services directly
     * (install and remove), false if it can only define them
     */
    abstract boolean isDirectAdministration();

    
    /**
     * Sanity check
     * @param action
     * @return whether we can perform the action on this object
     */
    boolean canPerformAction (Action action)
    {
    	// A subclass supports either DEFINE alone, or INSTALL and REMOVE together, never both
    	// groups.
    	if (action == Action.DEFINE)
    	{
    		return !isDirectAdministration();
    	}
    	else
    	{
    		return isDirectAdministration();
    	}
    }
    
    
	public BaseServiceDefinition (String serviceType)
    {
	    this.serviceType = serviceType;
    }

	
	/**
	 * Validate the command line once we know it is an operation that
	 * the subclass can cope with
	 * @param action the action being performed, just in case that affects validation details
	 * @param cmd the supplied command line
	 * @param logger
	 */
    protected abstract void onValidate (Action action, CommandLine cmd, Logger logger);

	/**
	 * Validate the service name options, then let the subclass validate the rest
	 * @param cmd
	 * @param logger
	 */
    final void validate (CommandLine cmd, Logger logger)
    {    	
    	// --service-name
    	if((this.serviceNameSpec = cmd.getOptionValue("service-name")) == null)
    	{
    		usageFatal("A --service-name must be supplied");
    	}
    	
    	// Parsing a handy string from the command line.
    	// This might be something like foo,super foo server
    	String[] serviceNameStuff = serviceNameSpec.split (",");
    	this.serviceName = serviceNameStuff[0];
    	// Rejects a name that has whitespace anywhere, since matches() must match the whole
    	// string.
    	if (serviceName.matches (".*\\s.*"))
    	{
    		usageFatal ("The service name \"" + serviceNameSpec + "\" is not suitable.");
    	}
    	
    	// The friendly name of the service is a single line description.
    	if (serviceNameStuff.length > 1)
    	{
    		// Substring instead of the split pieces keeps later commas in the description:
    		// "foo,super foo, server" gives the name "foo" and the description "super foo,
    		// server". The +1 skips the first comma.
    		this.serviceDescription = serviceNameSpec.substring (serviceName.length()+1);
    	}
    	else
    	{
    		// Without a comma, the description comes from the name, e.g. "foo" gives "foo LiveView
    		// service".
    		this.serviceDescription = serviceName + " LiveView service";
    	}
    	
    	// let the subclass further validate the options
    	onValidate (this.serviceAction, cmd, logger);
    }

    
    /**
     * Perform the operation upon a service
     * @param log
     * @return 0 on success, non-zero on failure
     */
    final int performAction (Logger log, CompilationJob job, CompilationResult result)
    {
    	try
        {
	        // Any exception from the subclass becomes exit status 1 after logging, so callers only
	        // ever see a status.
	        return onPerformAction (this.serviceAction, log, job, result);
        }
        catch (Exception e)
        {
        	log.error ("Internal error:", e);
        	return 1;
        }
    }

    
    /**
     * Perform the operation upon a service
     * @param log
     * @return the exit status
     */
    protected abstract int onPerformAction (Action action, Logger log, CompilationJob job, CompilationResult result) throws Exception;

    
	public boolean shouldCompile ()
    {
    	// Removing a service needs no compiled project, while DEFINE and INSTALL do.
    	return this.serviceAction != Action.REMOVE;
    }
}
