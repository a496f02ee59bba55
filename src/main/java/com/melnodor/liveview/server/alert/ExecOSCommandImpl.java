/*
 * Runs an alert action that executes an operating-system command. The command text is split into
 * tokens, each token has its alert and tuple fields substituted, and the result is launched as a
 * child process. The constructor prepares the extra environment variables once, and doAction
 * merges them into each child's environment before starting it. doAction blocks until the process
 * ends and reports success only for exit status zero. validateAction rejects a rule whose command
 * is null or empty.
 */
package com.melnodor.liveview.server.alert;

import com.melnodor.liveview.client.AbstractTupleEvent;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.internal.AlertUtil;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProcessReader;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecOSCommandImpl implements IAction {
	private Logger logger = LoggerFactory.getLogger(ExecOSCommandImpl.class);

	private final String[] envs;
	/**
	 * Extra variables put into every child process environment; they override any inherited entry
	 * with the same name.
	 */
	private final Map<String, String> envMap;

	private final int LIVEVIEW_PORT = LiveViewProperties.Server.LIVEVIEW_PORT;
	/**
	 * Falls back to the current directory when liveview.project.home is unset, so
	 * LIVEVIEW_PROJECT_DIR then becomes the server's absolute working directory.
	 */
	private final String LIVEVIEW_PROJECT_HOME = Util.getSystemProperty(
			"liveview.project.home", ".");

	ExecOSCommandImpl() {
		// pre-load any command processing parameters we want to have available
		Map<String, String> systemEnvs = System.getenv();
		envs = new String[systemEnvs.size() + 2];

		Iterator<String> it = systemEnvs.keySet().iterator();
		for (int i = 0; i < systemEnvs.size(); i++) {
			String key = it.next();
			String value = systemEnvs.get(key);
			envs[i] = key + "=" + value;
		}

		File f = new File(LIVEVIEW_PROJECT_HOME);
		envMap = new HashMap<String, String>();
		envMap.put("LIVEVIEW_PROJECT_DIR", f.getAbsolutePath());
		envMap.put(
				"LIVEVIEW_URI",
				((Util.getSystemProperty("liveview.ssl.only", "false").equals(
						"true") ? "lvs://" : "lv://")
						+ com.melnodor.liveview.client.internal.Util
								.getHostName() + ":" + Integer
							.toString(LIVEVIEW_PORT)));
	}

	@Override
	public boolean doAction(AlertRule alertRule,
			AlertRule.Actions.Action action, AbstractTupleEvent event)
			throws LiveViewException {

		String cmd = action.getExecOsCommand().getCommand();
		Tuple tuple = event.getTuple();

		logger.debug(Msg.format(
				"ExecOSCommand action: AlertID: {0}, cmd={1}",
				alertRule.getGuid(), cmd));

		ProcessReader pr = null;
		int exitStatus = 0;
		try {
			List<String> args = new ArrayList<String>();
			// Tokens are expanded after splitting, so a substituted value that contains spaces
			// stays a single argument.
			for (String arg : Util.parseCommandLine(cmd)) {
				args.add(AlertUtil.parseFields(alertRule, tuple, arg));
			}
			logger.debug(Msg.format(
					"ExecOSCommand action: AlertID: {0}, args={1}",
					alertRule.getGuid(), args));

			// ProcessBuilder runs the first argument directly with the rest as its arguments, with
			// no shell to interpret them.
			ProcessBuilder pb = new ProcessBuilder(args);
			pb.environment().putAll(this.envMap);
			
			pr = new ProcessReader(pb.start());
			pr.waitFor();
			exitStatus = pr.exitValue();
			logger.debug("ExecOSCommandImpl - stdOut: " + pr.getStdOut().toString());
			logger.debug("ExecOSCommandImpl - stdErr: " + pr.getStdErr().toString());
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				// Restores the interrupt flag that catching the exception cleared, so callers
				// further up can still see it.
				Thread.currentThread().interrupt();
			}
			logger.debug("ExecOSCommandImpl", e);
			// Every failure, including an executable that start() cannot launch, becomes a
			// LiveViewException with code 0 carrying the original message.
			throw new LiveViewException(0, e.getMessage());
		} finally {
			if (pr != null) {
				pr.destroy();
			}
		}

		// A non-zero exit is not thrown as an error; it only yields false.
		return exitStatus == 0;
	}

	@Override
	public void cleanUp() {
		// nothing to do
	}

	@Override
	public void validateAction(AlertRule.Actions.Action action)
			throws LiveViewException {
		AlertRule.Actions.Action.ExecOsCommand execOsCommand = action.getExecOsCommand();

		String command = execOsCommand.getCommand();
		if (command != null && !command.isEmpty())
			return;
		
		throw LiveViewExceptionType.ALERT_VALIDATION_ERROR.error("Os command missing in ExecOS Command action");
	}

}
