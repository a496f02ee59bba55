/*
 * Builds and runs an embedded Jetty server that hosts two web apps bundled on the class path at
 * /lv and /lv/monitor, plus user web apps found on disk, behind permanent redirects, a catch-all
 * redirector and a gzip wrapper. The constructor fixes the ports and, when an SSL port is given,
 * resolves a secure communication server profile: either by name from the registry, or from legacy
 * liveview.* system properties through the nested config classes. start wires handlers, an
 * optional deployment manager and the HTTP and HTTPS connectors, then starts Jetty.
 * setStateToStarted fetches the server bean that stop later uses to release resources before
 * stopping Jetty.
 */
package com.melnodor.liveview.server.core;

import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Operator.LogLevel;
import com.melnodor.sb.util.Util;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.comm.SecureCommunicationContextFactory;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogManager;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.eclipse.jetty.deploy.DeploymentManager;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.handler.MovedContextHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.util.resource.FileResource;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.ThreadPool;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;

/**
 * The constructor only records settings and creates the unstarted Jetty Server; all handler and
 * connector wiring happens in start. getService obtains instances from a Spring context built from
 * JettyContext.xml.
 */
public final class JettyService {
	/**
	 * Prefix joined with the nested class's suffixes to form legacy property names, e.g.
	 * "liveview" + ".keystore.password" gives "liveview.keystore.password".
	 */
	private static final String LIVEVIEW_SECURE_COMM_SERVER_PREFIX = "liveview";
	/**
	 * When this system property is set, the registry profile it names takes precedence over the
	 * legacy properties.
	 */
	private static final String LIVEVIEW_SECURE_COMM_SERVER_PROFILE =
			"liveview.secure.communication.profile.name";

	/**
	 * Unlike the exception prefix, this one has no trailing dot, so prepareLVApp skips one extra
	 * character after it.
	 */
	private static final String LIVEVIEW_ERRORPAGE_CODE = "liveview.errorpage.code";
	private static final String LIVEVIEW_ERRORPAGE_EXCEPTION = "liveview.errorpage.exception.";
	private static final String LIVEVIEW_ERRORPAGE = "liveview.errorpage.";
	private static final String CORE_APP_CONTEXT_PATH = "/lv";
	private static final String MONITOR_APP_CONTEXT_PATH = CORE_APP_CONTEXT_PATH + "/monitor";
	/**
	 * Target of the catch-all redirector; it equals the monitor path "/lv/monitor".
	 */
	private static final String DEFAULT_CONTEXT_PATH = CORE_APP_CONTEXT_PATH + "/monitor";

	private static final Logger LOG = LoggerFactory.getLogger(JettyService.class);

	/**
	 * Read once when the class loads, so changing the system property afterwards has no effect.
	 */
	private static final boolean lvauthDebug = Boolean.parseBoolean(Util.getSystemProperty(
			"liveview-security-auth-debug", "false"));

	/**
	 * Set only by setStateToStarted; while it is null, stop skips the resource cleanup.
	 */
	private LiveViewServer server;
	/**
	 * When this system property is "true", start does not register Jetty's stop-at-shutdown hook,
	 * and stopping is left to the caller.
	 */
	public static final String LIVEVIEW_DELEGATE_SHUTDOWN_LIFECYCLE =
			"liveview.delegate.shutdown.lifecycle";

	// enables logging of actual LiveView Administrator /Reader userid/passwords
	public static final boolean lvauthDebugCredentials = Boolean.parseBoolean(Util.getSystemProperty(
			"liveview-security-auth-debug-credentials", "false"));

	// just logs more
	private static final boolean lvauthDebugVerbose = Boolean.parseBoolean(Util.getSystemProperty(
			"liveview-security-auth-debug-verbose", "false"));

	/**
	 * The constructor replaces -1 with 10080; a jetty.port system property can still override it
	 * when the connector is built.
	 */
	private final int port;

	/**
	 * -1 means no SSL listener and no profile lookup.
	 */
	private final int sslPort;
	/**
	 * Stays true only with an SSL port, so the plain HTTP connector is never dropped when no SSL
	 * listener exists.
	 */
	private boolean sslOnly;
	/**
	 * Non-null exactly when sslPort > -1, because otherwise the constructor throws; start adds the
	 * HTTPS connector only when it is set.
	 */
	private SecureCommunicationServerConfig listenerSecureCommConfig;

	/**
	 * Applied as the idle timeout of every connector start creates.
	 */
	private final int maxIdleTime;
	/**
	 * Passed to LVUserWebAppsProvider when user web app folders exist.
	 */
	private final int webAppScanInterval;
	private Server jettyServer;

	/**
	 * sslHostName and internalClientHostName are accepted but not stored. With an SSL port, the
	 * constructor throws RuntimeException when neither a named profile nor the legacy
	 * liveview.keystore property is available.
	 */
	public JettyService(int maxIdleTime, int port, int sslPort, boolean sslOnly, String sslHostName,
			String internalClientHostName, ThreadPool threadPool, int webAppScanInterval) {

		/*
		 * Default port
		 */
		this.port = port == -1 ? 10080 : port;

		this.sslPort = sslPort;
		// Example: sslPort -1 with sslOnly true gives false, so start still builds the HTTP
		// connector.
		this.sslOnly = sslPort > -1 && sslOnly;
		this.maxIdleTime = maxIdleTime;
		jettyServer = new Server(threadPool);

		// Profile name first; the legacy path is tried only when no profile name is set.
		if (sslPort > -1) {
			String secureCommServerProfileName =
					Util.getSystemProperty(LIVEVIEW_SECURE_COMM_SERVER_PROFILE);
			try {
				if (secureCommServerProfileName != null) {
					listenerSecureCommConfig =
							SecureCommunicationConfigRegistry.getInstance()
									.getServerConfig(secureCommServerProfileName);
				} else {
					// Legacy configuration requires only liveview.keystore to be present; the
					// other legacy properties may be missing.
					if (LegacySecureCommunicationConfig.hasLegacyServerConfigurationProperties()) {
						listenerSecureCommConfig = new LegacySecureCommunicationServerConfig();
					} else {
						throw new Exception(
								"internal error: secure communication server profile \""
										+ secureCommServerProfileName
										+ "\" specified but does not exist and cannot be created from legacy system properties");
					}
				}
			} catch (Exception e) {
				// Registry failures and the missing-configuration case both surface as unchecked
				// exceptions, so the constructor declares none.
				throw new RuntimeException(e);
			}
		}

		this.webAppScanInterval = webAppScanInterval;

		// The values logged are the raw arguments, so an unset port shows as -1 rather than 10080.
		if (lvauthDebug) {
			LOG.info(String.format("port: %d, sslPort: %d, useSSL: %s, sslOnly: %s, lvauthDebug: %s, keystore: %s, truststore: %s",
					port, sslPort, listenerSecureCommConfig != null, sslOnly, lvauthDebug,
					listenerSecureCommConfig == null ? null
							: listenerSecureCommConfig.getKeyStore(),
							listenerSecureCommConfig == null ? null : listenerSecureCommConfig
									.getTrustStore()));
		}
		// if ports are not -1 then set the system properties here, otherwise let the configured commandLine be used
		if (port > -1) {
			// The defaulted 10080 is not written here; with -1 the property keeps any value it
			// already had.
			System.setProperty("liveview.port", port + "");
		}
		if (sslPort > -1) {
			System.setProperty("liveview.ssl.port", sslPort + "");
		}
		
	}

	/**
	 * Does not record the started state; setStateToStarted must be called separately for stop to
	 * release server resources.
	 */
	public void start() throws Exception {
		start(false);
	}
	
	private static void setLogLevel(final String logger, final LogLevel level) {
	    setLogLevel(LoggerFactory.getLogger(logger), level);
	}

	/**
	 * Any Throwable is logged as a warning and swallowed, so a failed level change never blocks
	 * startup.
	 */
	private static void setLogLevel(final Logger logger, final LogLevel level) {
        try {
            Operator.setLogLevel(logger, level);
        } catch (Throwable t) {
            LOG.warn("Could not turn down logging on " + logger.getName(), t);
        }
	}

	/**
	 * Only raises the auth package to DEBUG when auth debugging is on; otherwise levels are left
	 * unchanged.
	 */
	private static void setLogLevels() {
	    if (lvauthDebug) {
	        setLogLevel("com.melnodor.liveview.server.auth", LogLevel.DEBUG);
	    }
	}
	
	/**
	 * Order matters: the handler tree and connectors are fully set up before jettyServer.start.
	 * With setServerStarted true, the server bean is also looked up afterwards, so stop can
	 * release its resources.
	 */
	public void start(boolean setServerStarted) throws Exception {
		// Removing every root java.util.logging handler before installing the SLF4J bridge makes
		// JUL records go only through SLF4J instead of being printed twice.
		java.util.logging.Logger rootLogger = LogManager.getLogManager().getLogger("");
		Handler[] handlers = rootLogger.getHandlers();
		for (int i = 0; i < handlers.length; i++) {
			rootLogger.removeHandler(handlers[i]);
		}
		SLF4JBridgeHandler.install();
		
		Thread.currentThread().setName(getClass().getSimpleName());

		ContextHandlerCollection contexts = new ContextHandlerCollection();

		WebAppContext lvAppCtx = prepareLVApp();
		contexts.addHandler(lvAppCtx);

		WebAppContext lvMonitorAppCtx = prepareLVMonitorApp();
		contexts.addHandler(lvMonitorAppCtx);

		// If the class-path lookup finds nothing, webapps is null; only an error is logged and
		// startup continues without user app folders from the project.
		Resource webapps = Resource.newResource(JettyService.class.getResource("webapps"));
		boolean includeUserWebApps = Util.getBooleanSystemProperty("liveview.start.userwebapps", true);
		List<File> userWebAppsFolders = new LinkedList<File>();
		String lvProjectHome = Util.getSystemProperty("liveview.project.home");
		// These checks run only when assertions are enabled; without them, a null home reaches the
		// StringBuilder constructors below.
		assert(lvProjectHome != null): "liveview.project.home";
		assert(Paths.get(lvProjectHome).toFile().isDirectory()): lvProjectHome;
		
		if (webapps == null) {
			LOG.error("Could not find webapps resource");
		} else if (webapps instanceof FileResource) {
			LOG.info("webapps found as a file resource, so we must be in DEV MODE; hot deployment is enabled!!!");
			// DEV mode
			if (includeUserWebApps) {	
				StringBuilder path = new StringBuilder(lvProjectHome);
				path.append("/lv-user-webapps");
				File devProjLVUserWebAppsDir = new File(path.toString());
				if (devProjLVUserWebAppsDir.exists() && devProjLVUserWebAppsDir.isDirectory()) {
					LOG.info("Using {} in development mode for project specific web applications", devProjLVUserWebAppsDir.getCanonicalPath());
					userWebAppsFolders.add(devProjLVUserWebAppsDir);
				}
			}
		} else {
			// Packaged mode: the default is <home>/lv-user-webapps, e.g. "/opt/proj" gives
			// "/opt/proj/lv-user-webapps", and an empty home gives the relative "lv-user-webapps".
			// liveview.userwebapps.path replaces it entirely.
			StringBuilder projectWebappsPath = new StringBuilder(lvProjectHome);
			if (projectWebappsPath.length() != 0) {
				projectWebappsPath.append("/");
			}
			projectWebappsPath.append("lv-user-webapps");
			String thirdParty = Util.getSystemProperty("liveview.userwebapps.path", projectWebappsPath.toString());
			File prodProjLVUserWebAppsDir = new File(thirdParty);
			// The folder is used only when user apps are enabled and the path is an existing
			// directory; a missing folder is silently skipped.
			if (includeUserWebApps && prodProjLVUserWebAppsDir.exists() && prodProjLVUserWebAppsDir.isDirectory()) {
				LOG.info("Using {} for project specific web applications", prodProjLVUserWebAppsDir.getCanonicalPath());
				userWebAppsFolders.add(prodProjLVUserWebAppsDir);
			}
		}

		// check if we have the $STREAMBASE_HOME/liveview/server/lv-user-webapps
		String sbHome = System.getProperty("streambase.home");
		// A second, server-wide folder under the streambase.home directory, so the list ends up
		// with at most two folders.
		if (includeUserWebApps && sbHome != null) {
			File serverLVUserWebAppsDir = new File(sbHome, "liveview/server/lv-user-webapps");
			if (serverLVUserWebAppsDir.exists() && serverLVUserWebAppsDir.isDirectory()) {
				LOG.info("Using {} for server specific web applications", serverLVUserWebAppsDir.getCanonicalPath());
				userWebAppsFolders.add(serverLVUserWebAppsDir);
			}
		}

		DeploymentManager deployer = null;
		// A DeploymentManager is created only when some folder was found; it deploys into the same
		// contexts collection as the bundled apps.
		if (!userWebAppsFolders.isEmpty()) {
			deployer = new DeploymentManager();
			deployer.setContexts(contexts);
			deployer.addAppProvider(new LVUserWebAppsProvider(webAppScanInterval, userWebAppsFolders));
		}

		// Redirect requests for /lv-web/api to /lv/api
		MovedContextHandler jsAPISrcsMovedContextHandler = new MovedContextHandler(null,
		        "/lv-web/api", "/lv/api");
		// Permanent redirects answer with HTTP 301, so clients may cache the new location.
		jsAPISrcsMovedContextHandler.setPermanent(true);
		contexts.addHandler(jsAPISrcsMovedContextHandler);

		// Redirect requests for /lv-web to /lv/monitor
		MovedContextHandler lvMonitorMovedContextHandler = new MovedContextHandler(null,
				"/lv-web", MONITOR_APP_CONTEXT_PATH);
		lvMonitorMovedContextHandler.setPermanent(true);
		contexts.addHandler(lvMonitorMovedContextHandler);

		// Redirect default handler e.g. catch all redirector
		contexts.addHandler(DefaultURLSetting.getHandler(DEFAULT_CONTEXT_PATH));

		// The gzip handler wraps the whole collection, so compression covers the bundled apps,
		// user apps and redirects alike.
		GzipHandler gzh = new GzipHandler();
		gzh.setIncludedMethods("GET","POST");
		// A minimum size of 0 compresses every matching GET or POST response, however short.
		gzh.setMinGzipSize(0);
		// Sync flush pushes compressed bytes out on each flush, so streamed responses reach the
		// client without waiting for the deflater buffer to fill.
		gzh.setSyncFlush(true);
		// Jetty does not look for precompressed .gz files beside static resources.
		gzh.setCheckGzExists(false);
		gzh.addIncludedMimeTypes("text/html", "text/plain", "text/xml", "application/xml",
		        "application/json", "text/css", "application/javascript", "text/javascript",
		        "application/octet-stream");
		gzh.setHandler(contexts);
		jettyServer.setHandler(gzh);
		if (deployer != null) {
			// Registered as a bean, the deployer starts and stops together with the server.
			jettyServer.addBean(deployer);
		}

		// WebSocket support is configured only on the core /lv context, and before the server
		// starts.
		WebSocketServerContainerInitializer.configureContext(lvAppCtx);

		List<Connector> connectors = new LinkedList<Connector>();

		if (!sslOnly) {
			HttpConfiguration http_config = new HttpConfiguration();
			http_config.setSendServerVersion(false);
			if (LiveViewProperties.Server.LOG_FORWARDED_REQUESTS) {
				http_config.addCustomizer(new ForwardedRequestCustomizer());
			}
			// The secure port goes into the HTTP configuration only for a positive SSL port; 0 is
			// skipped here even though it counts as an SSL port elsewhere.
			if (sslPort > 0) {
				http_config.setSecurePort(sslPort);
			}
			ServerConnector connector = new ServerConnector(jettyServer,
					new ConnectionFactory[] { new HttpConnectionFactory(http_config) });
			// if the jetty.port is set then over-ride LiveView's port here
			connector.setPort(Integer.parseInt(System.getProperty("jetty.port", String.valueOf(port))));
			connector.setIdleTimeout(maxIdleTime);
			connectors.add(connector);
		}

		if (listenerSecureCommConfig != null) {
			SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
			// The SSL context is built from the profile, and its default parameters then set
			// client authentication, cipher suites and protocols, so Jetty applies the same
			// choices as the profile.
			SSLContext sslContext =
					SecureCommunicationContextFactory.createSSLContext(listenerSecureCommConfig);
			sslContextFactory.setSslContext(sslContext);
			SSLParameters contextParams = sslContext.getDefaultSSLParameters();
			sslContextFactory.setNeedClientAuth(contextParams.getNeedClientAuth());
			sslContextFactory.setIncludeCipherSuites(contextParams.getCipherSuites());
			// Setting the exclude list replaces the factory's built-in exclusions with this one
			// entry; the same is done for protocols below.
			sslContextFactory
					.setExcludeCipherSuites(new String[] { "zzzzzzzzz" });
			LOG.debug("Jetty SSL context factory included cipher suites are "
					+ Arrays.asList(sslContextFactory.getIncludeCipherSuites()));
			LOG.debug("Jetty SSL context factory excluded cipher suites are "
					+ Arrays.asList(sslContextFactory.getExcludeCipherSuites()));
			sslContextFactory.setIncludeProtocols(contextParams.getProtocols());
			sslContextFactory.setExcludeProtocols(new String[] { "zzzzzzzzz" });
			LOG.debug("Jetty SSL context factory included protocols are "
					+ Arrays.asList(sslContextFactory.getIncludeProtocols()));
			LOG.debug("Jetty SSL context factory excluded protocols are "
					+ Arrays.asList(sslContextFactory.getExcludeProtocols()));

			HttpConfiguration https_config = new HttpConfiguration();
			https_config.setSendServerVersion(false);
			// SecureRequestCustomizer marks requests on this connector as secure and exposes TLS
			// details to the web apps.
			https_config.addCustomizer(new SecureRequestCustomizer());
			if (LiveViewProperties.Server.LOG_FORWARDED_REQUESTS) {
				https_config.addCustomizer(new ForwardedRequestCustomizer());
			}

			// The TLS factory decrypts first and hands off to the factory named "http/1.1", which
			// is the HTTP factory that follows it.
			ServerConnector sslConnector = new ServerConnector(
					jettyServer,
					new ConnectionFactory[] {
							new SslConnectionFactory(sslContextFactory, "http/1.1"),
							new HttpConnectionFactory(https_config) });
			sslConnector.setPort(sslPort);
			sslConnector.setIdleTimeout(maxIdleTime);
			connectors.add(sslConnector);
		}

		if (connectors.isEmpty()) {
			throw new Exception("No valid LiveView listener ports have been set");
		}

		jettyServer.setConnectors(connectors.toArray(new Connector[0]));

		if (Boolean.parseBoolean(Util.getSystemProperty(
				LIVEVIEW_DELEGATE_SHUTDOWN_LIFECYCLE, "false"))) {
			LOG.debug("Shutdown lifecycle is delegated, no Jetty shutdown hooks registered");
		} else {
			jettyServer.setStopAtShutdown(true);
		}
		// Only the exact value "configure" inserts annotation scanning into the server-wide
		// default configuration list. The two bundled contexts set their own lists and do not use
		// this one.
		if(Util.getSystemProperty("liveview.webapp.jetty.annotations","false").equals("configure")) {
			Configuration.ClassList classlist = Configuration.ClassList.setServerDefault( jettyServer);
			classlist.addBefore(
					"org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
					new String[]{"org.eclipse.jetty.annotations.AnnotationConfiguration"});
		}
		
		try {
			// If startup fails, the failure is logged with the server URI, the server is stopped
			// to release whatever had started, and the cause is rethrown wrapped in a
			// StreamBaseException.
			jettyServer.start();
		} catch (Exception e) {
			URI uri = jettyServer.getURI();
			String message = String.format(
					"LiveView failed to start on %s : %s", uri.toString(), e.getMessage());
			LOG.error(message);

			jettyServer.stop();
			// rethrow
			throw new StreamBaseException(message, e);
		}
		if(!sslOnly) LOG.info("LiveView Web service listening on non-SSL port {}", port);
		if (listenerSecureCommConfig != null) {
			LOG.info("LiveView Web service listening on SSL port {}", sslPort);
		}

		// When true, the server bean is fetched only after Jetty is running, so it comes from the
		// already started application context.
		if (setServerStarted) {
			setStateToStarted();
		}
	}

	/**
	 * Extract items from a comma delimited string to an array.
	 * Returns empty array if input string is null.
	 */
	private static String[] fromCommaDelimitedString(String commaDelimitedString) {
		// Whitespace around commas is absorbed by the split pattern, e.g. "a , b" gives ["a",
		// "b"]; entries for which Util.isEmpty holds are dropped, and null gives an empty array.
		List<String> ret = new LinkedList<String>();
		if (commaDelimitedString != null) {
			for (String s : commaDelimitedString.split("\\s*,\\s*")) {
				if (!Util.isEmpty(s)) {
					ret.add(s);
				}
			}
		}
		return ret.toArray(new String[]{});
	}

	/**
	 * The WAR is served in place from its class-path URL without extraction. Only the WEB-INF and
	 * web.xml configurations run, and parent loader priority resolves classes from the server's
	 * class loader before the app's own.
	 */
	private WebAppContext prepareLVApp() {
		URL resource = JettyService.class.getResource("webapps/lv");
		assert resource != null : "Could not load resource webapps/lv";
		String lvAppURL = resource.toExternalForm();
		WebAppContext webAppCtx = new WebAppContext();
		webAppCtx.setContextPath(CORE_APP_CONTEXT_PATH);
		LOG.info(String.format(
				"Deploying LiveView core application in %s", lvAppURL));
		webAppCtx.setWar(lvAppURL);
		webAppCtx.setExtractWAR(false);
		webAppCtx.setConfigurationClasses(new String[] { WebInfConfiguration.class.getName(),
				WebXmlConfiguration.class.getName() });
		webAppCtx.setParentLoaderPriority(true);

		// Error pages are added only when the context's error handler is an ErrorPageErrorHandler.
		ErrorHandler eh = webAppCtx.getErrorHandler();
		if (eh instanceof ErrorPageErrorHandler) {
			ErrorPageErrorHandler errorHandler = (ErrorPageErrorHandler) eh;
			try {
				// look for and add entries for liveview.errorpage.exception.<classname>
				// or for liveview.errorpage.code.<code>

				Properties properties = System.getProperties();
				Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();
				for (Map.Entry<Object, Object> entry : entrySet) {
					String key = entry.getKey().toString();
					if (key.startsWith(LIVEVIEW_ERRORPAGE)) {
						String url = entry.getValue().toString();
						if (key.startsWith(LIVEVIEW_ERRORPAGE_EXCEPTION)) {
							// Example: "liveview.errorpage.exception.java.io.IOException" maps the
							// exception class java.io.IOException to the property's URL.
							key = key.substring(LIVEVIEW_ERRORPAGE_EXCEPTION.length());
							LOG.info("Setting error page for exception {} to be {}", key, url);
							errorHandler.addErrorPage(key, url);
						} else if (key.startsWith(LIVEVIEW_ERRORPAGE_CODE)) {
							// Example: "liveview.errorpage.code.404" becomes "404" because the +1
							// skips the dot that the prefix lacks.
							key = key.substring(LIVEVIEW_ERRORPAGE_CODE.length() + 1);
							// A non-numeric code throws here, and because the catch encloses the
							// whole loop, the remaining error-page properties are not processed.
							int code = Integer.parseInt(key);
							LOG.info("Setting error page for error code {} to be {}", key, url);
							errorHandler.addErrorPage(code, url);
						}
					}
				}
			} catch (Throwable th) {
				LOG.error("Problem setting error pages.", th);
			}
		}

		return webAppCtx;
	}

	/**
	 * Built like the core app, but with the /lv/monitor path and no error-page properties applied.
	 */
	private WebAppContext prepareLVMonitorApp() {
		String lvMonitorAppURL = JettyService.class.getResource("webapps/lv-monitor").toExternalForm();
		assert lvMonitorAppURL != null : "Could not load resource webapps/lv-monitor";
		WebAppContext webAppCtx = new WebAppContext();
		webAppCtx.setContextPath(MONITOR_APP_CONTEXT_PATH);
		LOG.info(String.format(
				"Deploying LiveView monitoring application in %s", lvMonitorAppURL));
		webAppCtx.setWar(lvMonitorAppURL);
		webAppCtx.setExtractWAR(false);
		webAppCtx.setConfigurationClasses(new String[] { WebInfConfiguration.class.getName(),
				WebXmlConfiguration.class.getName() });
		webAppCtx.setParentLoaderPriority(true);

		return webAppCtx;
	}

	/**
	 * Must be called after WebApplicationContext is created
	 * @throws Exception
	 */
	public void setStateToStarted() throws Exception {
		// Fetches the "liveViewServer" bean through the application context provider and keeps it
		// in the server field, so that stop can clear its resources later.
		server = (LiveViewServer)ApplicationContextProvider
				.getInstance().getApplicationContext().getBean("liveViewServer");
		server.invokedStartServer();
	}

	/**
	 * Server resources are cleared before Jetty stops; if setStateToStarted never ran, only Jetty
	 * is stopped.
	 */
	public void stop() throws Exception {
		if (server != null)
			server.clearLVServerResources(true);
		jettyServer.stop();
	}

	/**
	 * Adjusts log levels and optionally dumps state before building a fresh Spring context from
	 * JettyContext.xml on every call, then returns its JettyService bean.
	 */
	public static JettyService getService() {
	    setLogLevels();
		if (lvauthDebug) {
			dumpState();
		}
		return new ClassPathXmlApplicationContext("JettyContext.xml").getBean(JettyService.class);
	}

	/**
	 * Prints the class path only in verbose mode and the two password properties only with
	 * credential debugging on; the other listed properties are always printed.
	 */
	private static void dumpState() {
		if (lvauthDebugVerbose) {
			StringBuilder sb = new StringBuilder("LiveView service layer classpath:");
			String[] classpath = System.getProperty("java.class.path").split(File.pathSeparator);
			for (String s : classpath) {
				sb.append(String.format("\n    '%s'", s));
			}
			LOG.info(sb.toString());
		}
		LOG.info(String.format("current working directory: '%s'", new File(".").getAbsolutePath()));
		LOG.info(String.format("JettyContext.xml path: '%s'", getResourcePath("JettyContext.xml")));
		LOG.info(String.format("liveview.properties path: '%s'", getResourcePath("liveview.properties")));

		String[] propnames = {
			"liveview.project.home",
			"liveview.admin.username",
			"liveview.internal.username",
			"liveview.security.auth.filter",
			"liveview.security.auth.realm",
			"liveview.security.auth.properties.file",
			"liveview.security.auth.active.dir.url",
		};
		for (String propname : propnames) {
			LOG.info(String.format("%s: '%s'", propname, System.getProperty(propname)));
		}

		if (lvauthDebugCredentials) {
			propnames = new String[] {
					"liveview.admin.password",
					"liveview.internal.password",
			};
			for (String propname: propnames) {
				LOG.info(String.format("%s: '%s'", propname, System.getProperty(propname)));
			}
		}
	}

	/**
	 * Returns the resource's URI as a string, or the IOException message when it cannot be
	 * resolved, so the log line always shows a value.
	 */
	private static String getResourcePath(String resource) {
		String ret = null;
		try {
			ret = new ClassPathResource(resource).getURI().toString();
		} catch (IOException e) {
			ret = e.getMessage();
		}
		return ret;
	}

	/**
	 * For CLI feature of web layer only
	 * @param projectHome
	 * @param port
	 * @throws Exception
	 */
	public static void startJettyServer(String projectHome, int port) throws Exception {
		
		// Sets the web-layer-only flag, then overrides liveview.project.home and liveview.port
		// only when values are given (non-null and not -1), and starts with setServerStarted true
		// so the server bean is registered.
		LOG.info("Starting LiveView in Web-Layer-Only mode.");
		System.setProperty("liveview.web.layer.only", "true");
		
		if (projectHome != null) {
			System.setProperty("liveview.project.home", projectHome);
			LOG.info("Running LiveView Project at " + projectHome);
		}
		
		if (port != -1) {
			String portStr = Integer.toString(port);
			System.setProperty("liveview.port", portStr);
			LOG.info("Running LiveView on port " + portStr);
		}
		JettyService jetty = getService();
		jetty.start(true);
	}

	/**
	 * Configuration properties for secure communication points.  Properties of the legacy
	 * SSL listener are implemented in subclasses.
	 */
	private static abstract class LegacySecureCommunicationConfig {
		/**
		 * Suffixes appended to the prefix given to the constructor.
		 */
		private static final String KEYSTORE_PROP = ".keystore";
		private static final String KEYSTORE_PASSWORD_PROP = KEYSTORE_PROP + ".password";
		private static final String KEYSTORE_TYPE_PROP = KEYSTORE_PROP + ".type";
		private static final String KEY_PASSWORD_PROP = ".keymanager.password";
		private static final String TRUSTSTORE_PROP = ".truststore";
		private static final String TRUSTSTORE_PASSWORD_PROP = TRUSTSTORE_PROP + ".password";
		private static final String TRUSTSTORE_TYPE_PROP = TRUSTSTORE_PROP + ".type";

		private static final String REQUIRE_CLIENT_AUTH_PROP = ".require.client.authentication";

		/**
		 * Only liveview.keystore decides whether the legacy path can be used.
		 */
		static boolean hasLegacyServerConfigurationProperties() {
			return Util.getSystemProperty("liveview.keystore") != null;
		}

		protected String name;
		protected String keyStore;
		protected String keyStorePassword;
		protected String keyStoreType = "JKS";
		protected String keyPassword;
		protected String trustStore;
		protected String trustStorePassword;
		protected String trustStoreType = "JKS";

		protected boolean requireClientAuthentication;

		protected String[] excludedProtocolPatterns;
		protected String[] excludedCipherSuitePatterns;

		/**
		 * Per-store settings are read from prefix-based names, while the two exclusion lists
		 * always come from fixed liveview.* names.
		 */
		private LegacySecureCommunicationConfig(String prefix, String name) throws SecurityRuntimeException {

			this.name = name;

			keyStore = Util.getSystemProperty(prefix + KEYSTORE_PROP);
			keyStorePassword = Util.getSystemProperty(prefix + KEYSTORE_PASSWORD_PROP);
			keyStoreType = Util.getSystemProperty(prefix + KEYSTORE_TYPE_PROP);
			keyPassword = Util.getSystemProperty(prefix + KEY_PASSWORD_PROP);

			trustStore = Util.getSystemProperty(prefix + TRUSTSTORE_PROP);
			trustStorePassword = Util.getSystemProperty(prefix + TRUSTSTORE_PASSWORD_PROP);
			trustStoreType = Util.getSystemProperty(prefix + TRUSTSTORE_TYPE_PROP);

			// Unset or any value other than "true" (case ignored) means client authentication is
			// not required.
			requireClientAuthentication =
					Boolean.parseBoolean(Util.getSystemProperty(prefix + REQUIRE_CLIENT_AUTH_PROP, "false"));

				excludedProtocolPatterns = JettyService.fromCommaDelimitedString(
						Util.getSystemProperty("liveview.excluded.protocols"));

				excludedCipherSuitePatterns = JettyService.fromCommaDelimitedString(
						Util.getSystemProperty("liveview.excluded.cipher.suites"));
		}

		public String getName() {
			return name;
		}

		// trust store

		public String getTrustStore() {
			return trustStore;
		}

		public String getTrustStorePassword() {
			return trustStorePassword;
		}

		public String getTrustStoreType() {
			return trustStoreType;
		}

		// keystore

		public String getKeyStore() {
			return keyStore;
		}

		public String getKeyStorePassword() {
			return keyStorePassword;
		}

		public String getKeyStoreType() {
			return keyStoreType;
		}

		public String getKeyPassword() {
			return keyPassword;
		}

		// client authorization

		public boolean isRequireClientAuthentication() {
			return requireClientAuthentication;
		}

		/**
		 * No included list is configured through legacy properties; callers receive null.
		 */
		public String[] getIncludedCipherSuites() {
			return null;
		}

		public String[] getExcludedCipherSuitePatterns() {
			return excludedCipherSuitePatterns;
		}

		public String[] getIncludedProtocols() {
			return null;
		}

		public String[] getExcludedProtocolPatterns() {
			return excludedProtocolPatterns;
		}
	}

	/**
	 * This class mirrors the pre-unified configuration properties
	 */
	private static class LegacySecureCommunicationServerConfig extends LegacySecureCommunicationConfig
	implements SecureCommunicationServerConfig {

		private String[] userNameObjectIdentifierSearchPath;

		private Map<String, String> subjectNameElementToUserNameMapping = new HashMap<String, String>();

		private LegacySecureCommunicationServerConfig() throws SecurityRuntimeException {
			super(LIVEVIEW_SECURE_COMM_SERVER_PREFIX, "legacy-secure-comm-server-config");
			String searchPathStr =
					Util.getSystemProperty(
							"liveview.security.auth.X509.usernamelookupOIDs", "1.2.840.113549.1.9.1,2.5.4.3,full");
			// With the default, this yields three entries in the order given; the split pattern
			// trims whitespace around commas.
			userNameObjectIdentifierSearchPath = searchPathStr.split("\\s*,\\s*");

			// Holds a single entry, mapping one subject name element to one user name; both
			// default to "lvinternal".
			subjectNameElementToUserNameMapping.put(
					Util.getSystemProperty("liveview.security.auth.X509.internal.principal",
							"lvinternal"),
							Util.getSystemProperty("liveview.security.auth.X509.internal.user",
									"lvinternal"));

			// require client authentication and trust store not configured,
			// fall back to JSSE system property trust store
			if (requireClientAuthentication && trustStore == null) {
				trustStore = Util.getSystemProperty("javax.net.ssl.trustStore");
				trustStorePassword = Util.getSystemProperty("javax.net.ssl.trustStorePassword");
				// Unlike the other two, the type falls back to "JKS" when the JSSE property is
				// unset.
				trustStoreType = Util.getSystemProperty("javax.net.ssl.trustStoreType", "JKS");
			}
		}

		@Override
		public String[] getUserNameObjectIdentifierSearchPath() {
			return userNameObjectIdentifierSearchPath;
		}

		@Override
		public Map<String, String> getSubjectNameElementToUserNameMapping() {
			return subjectNameElementToUserNameMapping;
		}
	}
}
