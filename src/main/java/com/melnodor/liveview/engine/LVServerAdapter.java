/*
 * Starts and stops a web services server found by reflection, and reports on its single output
 * port whether the server reached the started state. init looks the server up unless a system
 * property disables it, and resume starts it once on a daemon thread. The first input tuple starts
 * a second daemon thread, which waits for that start attempt to finish and then marks the server
 * started and sends true. It sends false on failure or timeout. shutdown stops the server if one
 * was obtained.
 */
package com.melnodor.liveview.engine;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * Start/Stop LV Server and report status when ready to receive tuples.
 */
public final class LVServerAdapter extends OutputAdapter implements Parameterizable {
	private static final long serialVersionUID = 7013335577442099082L;

	private final Logger logger;
	private Object server;
	private Class<?> serverClass;
	private Schema outputSchema = null;

	/**
	 * serverStarted lets the true tuple go out at most once. resumeCompleted is set when the start
	 * thread ends, whether or not the start worked. started lets resume create only one start
	 * thread and is cleared when the start fails.
	 */
	private AtomicBoolean serverStarted = new AtomicBoolean(false);
	private AtomicBoolean resumeCompleted = new AtomicBoolean(false);
	private AtomicBoolean started = new AtomicBoolean(false);

	private static final String _LV_WEB_SERVICES_NAME = "LiveView Web Services API";

	/**
	 * Default constructor
	 */
	public LVServerAdapter() {
		setPortHints(1, 1);
		logger = getLogger();
	}

	/**
	 * Output tuples carry one boolean field, which sendOut sets by index 0.
	 */
	private final Schema.Field[] OUTPUT_FIELDS = {
			new Schema.Field("Succeeded", CompleteDataType.forBoolean()), };

	/**
	 * check if the operator's inputs and property are valid
	 */
	@Override
	public void typecheck() throws Operator.PropertyTypecheckException, TypecheckException {
		setOutputSchema(0, new Schema(null, OUTPUT_FIELDS));
	}

	/**
	 * Send errors are logged rather than thrown, because this runs on helper threads that have no
	 * caller to handle them.
	 */
	private void sendOut(boolean succeeded) {
		final Tuple t = outputSchema.createTuple();
		try {
			t.setBoolean(0, succeeded);
			sendOutput(0, t);
		} catch (final Exception e) {
			logger.error("Failed to send server status tuple", e);
		}
	}

	@Override
	public void resume() throws Exception {
		if (started.compareAndSet(false, true)) {
			final StartSpring spring = new StartSpring();
			spring.setDaemon(true);
			spring.start();
		}
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();

		// Sets the monitor predicate only when it has no value yet, so a value given at launch is
		// kept.
		if (null == Util.getSystemProperty("streambase.monitor.predicate")) {
			System.setProperty("streambase.monitor.predicate",
					"(what!='bsta' && what!='ienq' && what!='oenq' && what!='size' && what!='bprh' && what!='btph') || isnull(what)");
		}

		outputSchema = getOutputSchema(0);
		// With liveview.start.jetty=false, server stays null: the start thread only marks resume
		// complete, and no status tuple is ever sent.
		if (System.getProperty("liveview.start.jetty", "true").equals("false")) {
			logger.info(_LV_WEB_SERVICES_NAME + " disabled via system property 'liveview.start.jetty=false'");
			return;
		}
		try {
			// The class is loaded by name and getService is called with a null target, so as a
			// static method; if either step fails, server stays null with the same outcome as when
			// disabled.
			serverClass = Class.forName("com.melnodor.liveview.server.core.JettyService");
			logger.debug("Found " + _LV_WEB_SERVICES_NAME);
			server = invoke("getService", null);
		} catch (StreamBaseException | ClassNotFoundException e) {
			logger.error(_LV_WEB_SERVICES_NAME + " not available. Are you in Dev mode?", e);
		}
	}

	@Override
	public void shutdown() {
		// Only an obtained server is stopped; a stop failure is logged so the base shutdown still
		// runs.
		if (null != server) {
			try {
				invoke("stop", server);
			} catch (final StreamBaseException e) {
				logger.warn(_LV_WEB_SERVICES_NAME + " shutdown error", e);
			}
		}
		super.shutdown();
		logger.info(_LV_WEB_SERVICES_NAME + " shutdown");
	}

	private SetToStarted setToStart = null;

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		// Only the first tuple starts the waiting thread; later tuples are ignored and no tuple's
		// content is read.
		if (setToStart == null) {
			setToStart = new SetToStarted();
			setToStart.setDaemon(true);
			setToStart.start();
		}
	}

	@Override
	public String toString() {
		return "LVServerAdapter [logger=" + logger + ", server=" + server + ", serverClass=" + serverClass
				+ ", serverStarted=" + serverStarted + ", started=" + started.get() + "]";
	}

	/**
	 * Looks up a public no-argument method by name and calls it on obj, which is null for a static
	 * method; any reflection failure, including an exception thrown by the method, is wrapped in
	 * StreamBaseException.
	 */
	private Object invoke(String method, Object obj) throws StreamBaseException {
		assert (null != serverClass) : this;
		try {
			return serverClass.getMethod(method).invoke(obj);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
				| SecurityException e) {
			throw new StreamBaseException(e);
		}
	}

	class StartSpring extends Thread {
		@Override
		public void run() {
			// With no server, this thread only marks resume complete; on a failed start it clears
			// started, so SetToStarted will not send true, and sends false itself.
			if (server != null) {
				logger.debug(_LV_WEB_SERVICES_NAME + " instantiated");
				try {
					invoke("start", server);
					logger.info(_LV_WEB_SERVICES_NAME + " started");
				} catch (Throwable t) {
					started.set(false);
					logger.warn(_LV_WEB_SERVICES_NAME + " Failed to initialize Spring", t);
					sendOut(false);
				}
			}
			// Set on every path, so SetToStarted stops waiting even when the start failed.
			resumeCompleted.set(true);
		}
	}

	class SetToStarted extends Thread {
		@Override
		public void run() {
			// Wait for engine resume then signal PRIMARY State
			int die = Util.getIntSystemProperty("liveview.startup.resume.wait", 7200); // one hour
			// Each pass sleeps 500 ms and then tests die before decrementing it; with the default
			// 7200 the thread gives up on the 7202nd pass, about one hour, and sends false.
			while (!resumeCompleted.get()) {
				Util.sleep(500);
				if (die-- < 0) {
					logger.error("Failed waiting for resume complete");
					sendOut(false);
					return;
				}
			}
			// If the start failed, started is false, so this thread sends nothing and the only
			// status is the false sent by StartSpring.
			try {
				// Sends true only once, and only when the server instance was obtained and started.
				if (started.get() && !serverStarted.getAndSet(true) && null != server) {
					invoke("setStateToStarted", server);
					sendOut(true);
				}
			} catch (Throwable t) {
				// A failure in setStateToStarted is logged and reported as false.
				logger.error(Msg.format("Failed to start"), t);
				sendOut(false);
			}
		}
	}
}
