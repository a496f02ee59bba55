package com.melnodor.liveview.client.appenders;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.core.AppenderBase;

import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.client.TablePublisher;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Use this appender to transparently write log messages to a local or remote LiveView Server. The
 * appender will stream itself to a LiveView server, so developers can easily send data to a single
 * external server which hosts logs from many processes. Use this log appender on developer machines
 * to debug problems, or use it as a demo of the stability and resilience of the LiveView
 * architecture while stopping or starting external servers during testing.
 * 
 * This appender uses LiveView client library directly, and does not depend on JDBC.
 * <p>
 * The following system properties are relevant to this appender:
 * <ul>
 * <li><code>liveview.log.appender.lv.uri - host name used in the default connect URI. Overridden by 
 * liveview.log.appender.lvuri.override and setLVURI().</code>
 * <li><code>liveview.log.appender.lvuri.override - User may supply complete connect URI to be used. Overrides liveview.log.appender.lv.uri.</code>
 * <li><code>liveview.log.appender.buffersize - out bound buffer size, in number of records (default: 100).</code>
 * <li><code>liveview.log.appender.flushinterval.ms - out bound buffer flush interval in milliseconds (default: 50). Use zero to disable.</code>
 * <li><code>liveview.log.appender.inline.connectwait.ms - inline connect time in milliseconds (default: 3000, three seconds).</code>
 * <li><code>liveview.log.appender.reconnect.interval.ms - reconnect interval in milliseconds (default: 1000, one second).</code>
 * </ul>
 * 
 * System properties will be consulted by the appender as properties, unless overridden by the below methods in code 
 * and appender setter's exposed through the logback-classic.xml configuration 
 * (<code>setLVURI, setLVPublisherName, setFlushInterval, setInlineConnectWait, setConnectRetryInterval , setBufferSize, setDebug</code>).
 * 
 */
public class LiveViewAppender extends AppenderBase<ILoggingEvent> {
	
	// is overridden by the logback-classic.xml if not null
	protected  String lvURI = null;
	protected boolean debug = false;
	protected String debugFile = null;
	private PrintStream debugStream = null;

	// liveview connection
	private volatile LiveViewConnection lvClient; 

	// fields and publisher
	private Schema tableSchema;
	private TablePublisher tablePublisher;

	// attributes exposed through configuration file
	// one overridden by the config if not null
	private String tableName = "LVServerLog";
	private String appenderName = "Set Name in appender config";
	private String publisherName = "LogbackAppender"; 
	private static final boolean sslOnly = LiveViewProperties.Server.LIVEVIEW_SSL_ONLY ;
	private static final int sslPort = LiveViewProperties.Server.LIVEVIEW_SSL_PORT;
	private int bufferSize = Util.getIntSystemProperty("liveview.log.appender.buffersize", 100);
	private int flushInterval = Util.getIntSystemProperty("liveview.log.appender.flushinterval.ms", 50);
	
	// this is for the first connection attempt only, session failures are retried forever in the Reconnector.  
	//Set this to zero, to make appending asynchronous.
	private int inlineConnectWait = Util.getIntSystemProperty("liveview.log.appender.inline.connectwait.ms", 3000); 
	
	// Connect retry interval, for initial failures and retries on session drops
	private int connectRetryInterval = Util.getIntSystemProperty("liveview.log.appender.reconnect.interval.ms", 1000); 

	// target table field bindings
	private Field indexField = null;
	private Field tsField = null;
	private Field formatedMessage = null;
	private Field levelField = null;
	private Field nameField = null;
	private Field stackTrace = null;
	private Field exceptionCause = null;
	private Field threadName = null;
	private Field appendNameField = null;
	
	// background connect thread
	private Reconnector reconnector = null;

	private final AtomicBoolean shouldRun = new AtomicBoolean(true);
	/**
	 * Set after the Reconnector's first connect attempt, whether it succeeded or not; append()
	 * blocks only until then.
	 */
	private final AtomicBoolean reconnectorTriedOnce = new AtomicBoolean(false); // indicates reconnector has tried once - regardless of how it went

	private long index = 0;
	
	/**
	 * Uses hostname for the appender and publisher names.
	 */
	public LiveViewAppender() {
		// A failed host-name lookup leaves the fixed default appender and publisher names in
		// place.
		try {
			String hn = InetAddress.getLocalHost().getHostName();
			appenderName = hn;
			publisherName = hn;
		} catch (Throwable t) {}
	}	

	/* default LiveView URI, based on liveview.port */
	private void setdefaultLVURI() {
		
		// a complete connect URI given as system property wins
		String overrideURL = System.getProperty("liveview.log.appender.lvuri.override");
		// A complete URI from liveview.log.appender.lvuri.override wins over every other property
		// read below.
		if(overrideURL != null) {
			lvURI =  overrideURL;
			return;
		}
		
		// use it, preset explicitly or calculated based on the default port
		// For example, to use remote server:
		// lvURI = "lv://remotehost:10080",
		// or to use ssl:
		// lvURI = "lvs://localhost:10080",
		String portString = System.getProperty("liveview.port");
		if(portString==null) {
			portString=Integer.toString(10080);
		}
		int port = 10080;
		// A liveview.port of "-1" keeps port 10080 instead of parsing it.
		if (!"-1".equals(portString)) {
			try {
				port = Integer.parseInt(portString) ;
			} catch (NumberFormatException nfe) {
				debugOut(String.format("Invalid liveview.port: %s", portString));
			}
		}			
		String protocol = (sslOnly ? "lvs" : "lv");
		
		// "localhost" will work when run on server, and "liveview.log.appender.lv.uri" to override the name
		String host = Util.getSystemProperty("liveview.log.appender.lv.uri", com.melnodor.liveview.client.internal.Util.getHostName()) ;
		// With SSL only, the SSL port is used and liveview.port is ignored. For example, no SSL
		// and no liveview.port gives ":10080".
		portString = sslOnly ? ":" +  sslPort : (port > -1 ? ":" + port : "");
		
		String username = Util.getSystemProperty("liveview.internal.username");
		String password = Util.getSystemProperty("liveview.internal.password");
		String credentials = "";
		
		// Credentials are added only when both username and password are non-empty. They are
		// URL-encoded so a ':' or '@' in them can't break the URI.
		if (!Util.isEmpty(username) && !Util.isEmpty(password)){
			try {
				username = URLEncoder.encode(username,"UTF-8");
				password = URLEncoder.encode(password,"UTF-8");
			} catch (UnsupportedEncodingException e1) {
				// If encoding fails, the raw values are still used to build the credentials.
				debugOut(String.format("Problem URLEncoding credentials of user: %s", username));
			}
			credentials = String.format("%s:%s@", username, password);
		}
		
		lvURI = String.format("%s://%s%s%s", protocol, credentials, host, portString);
	}
	
	/**
	 * Get the connect URI used by this appender.
	 * @return LiveView connect URI, null if not defaulted yet.
	 */
	public String getLVURI(){
		return lvURI;		
	}
	/**
	 * Set the LiveView connect URI to be used by the appender.
	 * 
	 * @param uri
	 */
	public void setLVURI(String uri){
		// A null URI is ignored, so the Reconnector still derives the default when none was set.
		if(uri != null)
			lvURI = uri;
	}

	/**
	 * Get the name of the target table.
	 * 
	 * @return the name of the target table.
	 */
	public String getTableName() {
		return tableName;
	}
	/**
	 * Set the name of the target table.
	 * @param name target table name.
	 */
	public void setTableName(String name) {
		this.tableName = name;
	}

	/**
	 * Get the appender name - used as the value of appendername field of the target table.
	 * @return the name of the appender
	 */
	public String getAppenderName() {
		return appenderName;
	}

	/**
	 * Set the name of the appender, must be set before used with the logback-classic.xml
	 *  - used as the value of appendername field of the target table.
	 * @param name name of the appender
	 */
	public void setAppenderName(String name) {
		this.appenderName = name;
	}
	
	/**
	 * Get the name of the publisher used to send messages to a LiveView table.
	 * @return publisher name
	 */
	public String getLVPublisherName (){
		return publisherName ;
	}
	
	/**
	 * Set name of the publisher - used as the key for publishing.
	 * @param name publisher name
	 */
	public void setLVPublisherName (String name){
		this.publisherName = name;
	}

	/**
	 * Get the outbound buffer flush interval in milliseconds.
	 * @return flush interval in ms;
	 */
	public int getFlushInterval() {
		return flushInterval;
	}

	/**
	 * Set the flush interval of the outbound buffer in milliseconds. Use zero to disable timed flush (wait for buffer.full or close).
	 * @param interval
	 */
	public void setFlushInterval(int interval) {
		this.flushInterval = interval;
	}

	/**
	 * Get the time the appender will block and wait for the first connection to LiveView (default: 3000ms).
	 * @return the time to block for the first connection attempt, in ms.
	 */
	public int getInlineConnectWait() {
		return inlineConnectWait;
	}

	/**
	 * Set the time the appender will block and wait for the first connection attempt, before giving up and dropping frames.
	 * Further attempts (i.e. in case the first fails, or the connection drops on a subsequent session) will be
	 * handled asynchronously, and will not cause threads using the appender to block.
	 * @param wait
	 */
	public void setInlineConnectWait(int wait) {
		this.inlineConnectWait = wait;
	}

	/**
	 * Get reconnection interval in milliseconds, defaults to 1 second.
	 * @return reconnection interval in milliseconds.
	 */
	public int getConnectRetryInterval() {
		return connectRetryInterval;
	}

	/**
	 * Set connect retry interval in milliseconds.
	 * @param interval - reconnection interval in milliseconds.
	 */
	public void setConnectRetryInterval(int interval) {
		this.connectRetryInterval = interval;
	}

	/**
	 * Get the current buffer size.
	 * @return the current buffer size in number of records.
	 */
	public int getBufferSize() {
		return bufferSize;
	}

	/**
	 * Set the current buffer size (defaults to 100, or liveview.log.appender.buffersize property).
	 * @param size the current buffer size in number of records.
	 */
	public void setBufferSize(int size) {
		this.bufferSize = size;
	}
	
	/** 
	 * Get the debug state configuration.  Debug prints appender actions to the System.out unless and
	 * until {@code setDebugFile} is specified, then debug information is directed to the file specified.
	 * @return boolean, true enables debug. 
	 */
	public boolean getDebug() { 
		return this.debug; 
	}
	/** 
	 * Set the debug output on/off. A debug output file can be also specified by setting debug file.
	 * @param enabled boolean, true activates debug.
	 */
	public void setDebug(boolean  enabled) { 
		this.debug = enabled; 
	}
	
	/** 
	 * Get the file name to which the debug messages will be written. (Debugging parameter).
	 * @return the name of the debug output file.
	 */
	public String getDebugFile() { 
		return this.debugFile; 
	}
	
	/** 
	 * Set the file name to which the debug messages will be written. (Debugging parameter).
	 * @param file is the name of the debug output file.
	 */
	public void setDebugFile(String file) { 
		this.debugFile = file; 
	}
	
	/**
	 * Logback interface for appender instantiation.
	 * Using debug output in the start can help verify the correctness of the configuration
	 * before the appender is used.
	 */
	@Override
	public void start() {
		
		// The debug file is opened before the Reconnector starts, so its first debug line can go
		// to the file. If the open fails, output falls back to System.out.
		if (!Util.isEmpty(debugFile)) {
			try {
				debugStream  = new PrintStream(debugFile);
			} catch (FileNotFoundException fnfe) {
				debugOut(Msg.format("Couldn't open debug file: {0}",  debugFile));
			}
		}		
		
		// The daemon flag keeps this thread from holding the JVM open at exit.
		reconnector = new Reconnector();
		reconnector.setDaemon(true);
		reconnector.start();

		// Marked started only after the Reconnector is running, so events passed to append()
		// always have a connect attempt under way.
		super.start();
	}
	
	/**
	 * Handles the append to the table.
	 */
	@Override
	protected void append(ILoggingEvent event) {
		
		if (event == null){
			return;
		}
		
		// Only the first connect attempt makes callers wait. Later outages drop events without
		// blocking.
		if (reconnectorTriedOnce.get() == false) {
			// This polls every 100 ms, so 3000 gives 30 polls. Any value under 100 gives zero
			// polls and no wait.
			int waitCount = inlineConnectWait/100;
			while (reconnectorTriedOnce.get() == false && waitCount-- > 0) {  // 100 ms polls for reconnectorTriedOnce, max wait inlineConnectWait
				try {
					Thread.sleep(100); // only runs until the initial reconnector attempt, not retries
				} catch (InterruptedException e) {
					// An interrupt ends the wait early, and the event is then published or dropped
					// as the connection state allows.
					break;
				}
			}
		}
		
		if (lvClient != null) {
			try {
				Tuple t = tableSchema.createTuple();
				// The index counts published rows across reconnects and only advances when a long
				// field is bound.
				if (indexField != null) t.setLong(indexField, index++);
				if (tsField != null) {
					t.setTimestamp(tsField, Timestamp.msecs(0, event.getTimeStamp()));
				}
				
				String FormatedMessageString = null;
				if (formatedMessage != null) {
					FormatedMessageString = event.getFormattedMessage();
					t.setString(formatedMessage, FormatedMessageString);
				}
				
				if (nameField != null) t.setString(nameField, event.getLoggerName());
				if (appendNameField != null) t.setString(appendNameField, getAppenderName());
				if (threadName != null) t.setString(threadName, event.getThreadName());
				if (levelField != null) t.setString(levelField, event.getLevel().toString());
				if (exceptionCause != null && event.getThrowableProxy() != null ) {
					
					IThrowableProxy tp = event.getThrowableProxy ();
					IThrowableProxy cause = tp.getCause();
					IThrowableProxy thisException = null;
					
					// The throwable's own frames are used, or else its cause's frames when it has
					// none. Nothing is written when neither has frames.
					if (tp.getStackTraceElementProxyArray() == null) {
						if (cause != null && cause.getStackTraceElementProxyArray() != null) { // no own stack trace, use the cause's
							thisException = cause;
						}
					} else {
						thisException = tp;
					}
					
					if (thisException != null) {
						StackTraceElementProxy[] stp =  thisException.getStackTraceElementProxyArray();
						StringBuilder msg = new StringBuilder();
						// Frames are joined with no separator between them.
						for (StackTraceElementProxy s : stp) {
							msg.append(s.toString());
						}
						t.setString(exceptionCause, msg.toString());
					}
				}
				if (stackTrace != null) {
					StackTraceElement[] stackTraceArray = event.getCallerData();
					if (stackTraceArray != null) {
						StringBuilder sb = new StringBuilder();
						for (StackTraceElement ste : stackTraceArray) {
							// Each caller frame becomes one line, such as "a.B.m(B.java:12)"
							// followed by a newline.
							sb.append(ste.getClassName()).append(".").append(ste.getMethodName()).append("(").append(ste.getFileName()).append(":").append(Integer.toString(ste.getLineNumber())).append(")").append("\n");
						}
						t.setString(stackTrace, sb.toString());
					}
				}
				tablePublisher.publish(t);
			} catch (Exception e) {
				debugOut("LiveViewAppender.append - Got exception: " + e.getMessage());
				try{
					lvClient.close();
				} catch (Exception e2) {
				}
				// Setting lvClient to null is what makes the Reconnector loop connect again. The
				// failed event is not retried.
				lvClient = null;// schedule reconnect, discard frame
			}
		}
		else {
			// With no connection, events are dropped and only shown in debug output.
			debugOut(Msg.format("Dropped message: {0} {1}", event.getLoggerName(), event.getFormattedMessage()));
		}
	}
	
	/**
	 * Implements the logback interface to stop this appender.
	 */
	@Override
	public void stop() {
		
		if(!isStarted())
			return;
		// The Reconnector sees this flag only after its current sleep, and stop() doesn't wait for
		// that thread.
		synchronized (shouldRun) {
			shouldRun.set(false);
		}
		started = false;
		if (lvClient != null) {
			tablePublisher.close(); // sends the rows still buffered
			lvClient.close();
		}
		if(debugStream != null) {
			debugStream.close();
			debugStream = null;
		}
	}

	/**
	 * A (Background Thread) that does the connect to the server.
	 * Can connect to a local or a remote liveview server using an ssl (lvs) or a standard (lv) liveview connect.
	 * Using the liveview.log.appender.lvuri.override system property the connect URI can be overridden.
	 *
	 */
	class Reconnector extends Thread {
		
		private boolean useDefault = false;
		
		public Reconnector() {
		}
		
		@Override
		public void run() {
			// no connect URI was configured, so use the default one
			if (lvURI == null) { 
				// useDefault makes every failed attempt rebuild the URI, so system property
				// changes take effect on the next try.
				useDefault = true;
				setdefaultLVURI();
			}
			debugOut(String.format("LiveViewAppender sending data to: %s Table: %s using default: %s",uriForLog(),tableName, useDefault));
			
			// The loop sleeps connectRetryInterval even while connected, so a dropped connection
			// is noticed within one interval.
			while (shouldRun.get()) {
				if (lvClient == null) {
					LiveViewConnection conn = null;
					try {
						conn = LiveViewConnectionFactory.getConnection(lvURI);
						Table table = conn.getTable(tableName);
						tableSchema = new Schema(null, table.getFields());
						// Buffer size and flush interval are read only when the publisher is
						// created. Setter calls made after that apply on the next connect.
						tablePublisher = table.getTablePublisher(publisherName, bufferSize, flushInterval, TimeUnit.MILLISECONDS);
						
						// Fields bind by type and name. The first long becomes the index and the
						// first timestamp becomes the time. Strings match their names
						// case-insensitively.
						for (Field f : tableSchema) {
							if (f.getCompleteDataType().equals(CompleteDataType.forLong()) && indexField == null) {
								indexField = f;
							}
							if (f.getCompleteDataType().equals(CompleteDataType.forTimestamp()) && tsField == null) {
								tsField = f;
							}
							if (f.getCompleteDataType().equals(CompleteDataType.forString())) {
								// This one matches any name containing "loggername" and has no
								// null check, so the last such field wins.
								if (f.getName().toLowerCase().contains("loggername")){
									nameField = f;
									
								} else if (f.getName().toLowerCase().equals("appendername") && appendNameField == null) {
									appendNameField = f;
									
								} else if (f.getName().toLowerCase().equals("exception") && exceptionCause == null) {
									exceptionCause = f;
									
								} else if (f.getName().toLowerCase().equals("stacktrace") && stackTrace == null) {
									stackTrace = f;
									
								} else if (f.getName().toLowerCase().equals("threadname") && threadName == null) {
									threadName = f;
									
								} else if (f.getName().toLowerCase().equals("level") && levelField == null) {
									levelField = f;
									
								} else if (formatedMessage == null && (f.getName().toLowerCase().equals("message") || f.getName().toLowerCase().equals("text"))) {
									formatedMessage = f;
								}
							}
						}
						boolean kept;
						synchronized (shouldRun) {
							kept = shouldRun.get();
							if (kept) {
								lvClient = conn;
							}
						}
						if (!kept) {
							conn.close();
						}
						debugOut("LiveViewAppender.reconnector - Connected to: " + uriForLog());
					} catch (Exception e) {
						debugOut("LiveViewAppender.reconnector - got exception: " + e.getMessage());
						// Bindings are cleared on failure so append() writes no field from a
						// schema that didn't load.
						tsField = null;
						
						formatedMessage = null;
						indexField = null;
						nameField = null;

						appendNameField = null;
						levelField = null;
						
						exceptionCause = null;
						stackTrace = null;
						threadName = null;
						
						if (conn != null) {
							try {
								conn.close();
							}
							catch (Exception e1) {} // assuming broken session
							lvClient = null;
						}
						if(useDefault)
						setdefaultLVURI();
					}
					// Set after the first attempt whether it succeeded or failed, which releases
					// threads waiting in append().
					reconnectorTriedOnce.set(true);
				}
				Util.sleep(connectRetryInterval );
			}
		}
	}

	// -------------- LvAppender utilities ------------------
	
	/*
	 * Connect URI without user credentials, for debug output.
	 */
	private String uriForLog() {
		return lvURI == null ? null : lvURI.replaceFirst("//[^/@]*@", "//");
	}
	
	/*
	 * Print debug message to System.out, or to the debug file if one is open, if the appender debug flag is set to true.
	 */

	private void debugOut(String message) {
		
		// Nothing is printed, not even to System.out, unless debug is enabled.
		if(debug) {
			String tsL = Msg.format("{0} {1}", new Timestamp(new Date()), message);

			if (debugStream != null) {
				debugStream.println(tsL);
			} else {
				System.out.println(tsL);
			}
		}
	}
}
