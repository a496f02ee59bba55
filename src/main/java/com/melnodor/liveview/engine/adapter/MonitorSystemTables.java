/*
 * Output adapter that connects to a server through the client library, subscribes to a list of
 * system tables and writes their contents and changes as text lines into bzip2-compressed log
 * files, starting once any input tuple arrives. A background runnable owns the work: it waits for
 * the start flag set by processTuple, opens a log, reconnects and re-registers queries when the
 * connection is down, flushes, rolls the log on a time period, and periodically deletes old log
 * files by age and then by total size. The current stream is held in an AtomicReference that the
 * loop, shutdown and every TableLogger read each time they write, so a roll takes effect for all
 * writers at once. Shutdown clears the start flag, closes the connection and appends a final
 * marker before closing the log.
 */
package com.melnodor.liveview.engine.adapter;

import com.melnodor.liveview.client.AbstractQueryListener;
import com.melnodor.liveview.client.BeginSnapshotEvent;
import com.melnodor.liveview.client.EndSnapshotEvent;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.QueryClosedEvent;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.QueryExceptionEvent;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.client.TupleAddedEvent;
import com.melnodor.liveview.client.TupleRemovedEvent;
import com.melnodor.liveview.client.TupleUpdatedEvent;
import com.melnodor.liveview.internal.protocol.jaxb.VersionType;
import org.apache.tools.bzip2.CBZip2OutputStream;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

/**
 * An embedded LVClient that subscribes to various LV internal tables and saves them to compressed log files.
 */
public class MonitorSystemTables extends OutputAdapter implements Parameterizable, Runnable
{
	private Logger logger;
	public static final long serialVersionUID = 1404867160881L;
	private String MonitorPath;
	private String MonitorURI;
	private String ProxyServiceName = null;
	private String displayName = "Monitor System Tables";
	/**
	 * Format version written into each log header line.
	 */
	private String LOG_VERSION = "V1.6";
	/**
	 * Set by processTuple and cleared by shutdown; run opens a log and connects only while it is
	 * true, and exceptionRaised writes to the log only while it is true.
	 */
	private AtomicBoolean startMonitoring = new AtomicBoolean(false);

	/**
	 * connect uses the SSL port with the lvs scheme unless that port is left at its "-1" default,
	 * in which case it uses this plain port with the lv scheme.
	 */
	private String LV_PORT = Util.getSystemProperty("liveview.port", "10080");
	private String LV_SSL_PORT = Util.getSystemProperty("liveview.ssl.port", "-1");
	
	// These are defaulted to 24hr and 30 days respectively.
	private int LOG_ROLL_PERIOD_M = Util.getIntSystemProperty("liveview.lvtables.rolllog.min", 1440);

	/**
	 * Written into each header and incremented per opened log, so it counts the logs opened by
	 * this instance.
	 */
	private int logNumber = 1;
	/**
	 * Minutes between age and size trims of older log files.
	 */
	private int TRIM_CHECK_MIN = Util.getIntSystemProperty("liveview.lvmonitor.systemtables.trim.check.min", 60);
	/**
	 * Retention age in hours; the default 30*24 is 720 hours, and trimAge deletes older files.
	 */
	private long LOG_OLDEST_HOURS = Util.getLongSystemProperty("liveview.lvmonitor.systemtables.oldest.hours", 30l*24l);
	/**
	 * Cap in whole megabytes on the combined size of the older log files, which excludes the one
	 * being written; trimSize deletes oldest first until the total is at or under it.
	 */
	private int LOG_MAX_MB = Util.getIntSystemProperty("liveview.lvmonitor.systemtables.max.size.mb", 100); 
	private int RUN_SLEEP_MS = Util.getIntSystemProperty("liveview.lvmonitor.systemtables.run.sleep.ms", 10000);
	/**
	 * Target flush period in seconds; run converts it into a number of loop passes.
	 */
	private int FLUSH_INTERVAL_S = Util.getIntSystemProperty("liveview.lvmonitor.systemtables.flush.interval.sec", 60);
	
	/**
	 * File name, not path, of the log being written; getSTfiles excludes it, so trimming never
	 * deletes the active log.
	 */
	private String currentLogFile = null;
	private static final boolean lvauthDebugCredentials = Boolean.parseBoolean(Util.getSystemProperty("liveview-security-auth-debug-credentials", "false")); 

	private LiveViewConnection lvconn = null;
	/**
	 * A null value means no log could be opened; every writer checks for null and then drops its
	 * line.
	 */
	private AtomicReference<PrintStream> printStream = new AtomicReference<PrintStream>();

	/**
	 * Default tables to subscribe to; init replaces them with the comma-separated
	 * liveview.lvtables.list property when that is set, without trimming spaces, so "A, B" yields
	 * the name " B".
	 */
	private String tableList[] = {"LiveViewStatistics", "LVSessionQueries", "LVTables", "LVSessions", 
		"LVSessionPublishers", "LVAlertRulesStatus", "LVNodeInfo"};
	private static final String requestedList = Util.getSystemProperty("liveview.lvtables.list");
	/**
	 * The first header is written before any connect, so it shows "NA"; after a failed connect
	 * this holds null until a later connect succeeds.
	 */
	private String lvVersion = "NA";
	
	/**
	 * One input port and no output ports; the empty monitor path resolves to the working directory
	 * when files are listed or created.
	 */
	public MonitorSystemTables()
	{
		logger = getLogger();
		setPortHints(1,0);
		setDisplayName(displayName);
		setShortDisplayName(getClass().getSimpleName());		
		setMonitorPath("");
	}



	@Override
	public void typecheck() throws TypecheckException
	{
		// Nothing to do
	}

	@Override
	public void init() throws StreamBaseException
	{
		super.init();
		
		if (requestedList != null) 		
			tableList = requestedList.split(",");
		
		registerRunnable(this, true); // Set mayBlock to true because we use sleep().
	}
	
	@Override
	public void shutdown()
	{
		// Clearing the flag first makes run leave its inner loop and keeps exceptionRaised from
		// writing while the connection below is being closed.
		startMonitoring.set(false);
		
		if (lvconn != null)
		{
			lvconn.close();
			lvconn = null;
		}
		
		// We were probably just writing to the file so just stick an EOF mark on it.
		PrintStream localPS = printStream.get();
		if (localPS != null)
		{
			localPS.println(Msg.format("# Shutdown {0}",new Date()));
			localPS.close();
			localPS = null;
		}
	}
	
	@Override
	public void run()
	{
		// The outer loop lets logging start again after the flag is cleared while the runnable
		// still runs; each start opens a fresh log.
		while (shouldRun())
		{		
			// Wait until we're told to start logging.
			while (shouldRun() && !startMonitoring.get())
			{
				try 
				{
					Thread.sleep(1000l);
				} 
				catch (InterruptedException e){
					// Not a problem but just break out of the loop.
					return;
				}
			}

			// If opening fails the reference holds null and events are dropped until a later roll
			// opens a log.
			printStream.set(getNewLog());
			
			int count=0;
			// Converts the flush period into loop passes: with the defaults, 60 / max(1,
			// 10000/1000) = 6, and since the test is count++ > 6 the flush falls on every eighth
			// pass, about 80 s apart; the max avoids dividing by zero when the sleep is under one
			// second.
			int countLimit = FLUSH_INTERVAL_S / Math.max(1, RUN_SLEEP_MS/1000);
			// The roll timer starts when the log is opened, so with the default 1440 minutes the
			// first roll comes 24 hours later.
			long lastroll = System.currentTimeMillis();
			long lastTrimCheck = System.currentTimeMillis() - (TRIM_CHECK_MIN * 60 * 1000);  // Adjust so we check on startup
			while (shouldRun() && startMonitoring.get())
			{
				// Taken before connecting, so the elapsed time below measures how long the connect
				// attempt took.
				long lastConnectTime = System.currentTimeMillis();
				if (lvconn == null || !lvconn.isConnected())
				{
					// Auto reconnect 
					lvVersion = connect();
					if (lvconn == null) {
						// dont flood the application log, if normal retry is <750 then add 1s backoff.
						if ((System.currentTimeMillis() - lastConnectTime) < 750)
							Util.sleep(1000);
						// Skips flushing, rolling, trimming and the normal sleep, so retries are
						// paced only by the connect attempt and the backoff above.
						continue;
					}
					
					// Every table's query is registered on the new connection; a connection that
					// stays up is not queried again.
					setupQueries();
				}
				
				// Flush the file if it is getting big...
				if (count++ > countLimit) 
				{
					PrintStream localPS = printStream.get();
					if (localPS != null)
						localPS.flush();
					count = 0;
				}
				
				long now = System.currentTimeMillis();
				
				// Roll over the log file if the time is beyond log roll period
				if ((lastroll + (LOG_ROLL_PERIOD_M*60*1000)) < now)
				{
					lastroll = now;				
					// If the new log cannot be opened, null is swapped in and nothing is written
					// until the next roll.
					PrintStream newPS = getNewLog();
					// The new stream is installed before the old one gets its closing marker and
					// is closed, so writers that read the reference from here on get the new log.
					PrintStream oldPS = printStream.getAndSet(newPS);
					if (oldPS != null) 
					{
						oldPS.println(Msg.format("# Rolling at {0}",new Date()));
						oldPS.flush();
						oldPS.close();
					}
				}

				// Periodically we'll trim the oldest files based on our number of hours retention.
				if ((lastTrimCheck + (TRIM_CHECK_MIN*60*1000)) < now)
				{
					// Age trimming runs first, so the size cap is applied only to files that
					// survived retention.
					lastTrimCheck = now;
					trimAge();
					trimSize();
				}
				
				Util.sleep(RUN_SLEEP_MS);
			}
		}	
	}
	
	private void setupQueries() 
	{
		// For each table we're subscribed to...
		for (String table : tableList)
		{
			// Each table gets its own query asking for the current snapshot plus continuous
			// updates, capped at 30000 rows; predicate "true" selects every row.
			QueryConfig qc = new QueryConfig().setMaxResultSetSize(30000).setQueryType(LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS);
			
			if (ProxyServiceName == null)
			{
				qc.setTable(table).setPredicate("true");
			}
			else
			{
				// Through a proxy service the query goes to the ProxyQuery table with the real
				// select carried in the predicate, for example service=svc query=select * from
				// LVTables.
				qc.setTable("ProxyQuery")
				.setSelectExprs(new String[]{"continuous"})
				.setPredicate(String.format("service=%s query=select * from %s",ProxyServiceName,table));			
			}
			
			try {
				// TableLogger's constructor fetches the table and writes its schema line, so a
				// missing table throws here, is logged, and the remaining tables are still
				// registered.
				lvconn.registerQuery(qc, new TableLogger(table));
			} 
			catch (Exception e) {
	            logger.debug(null, e);
	            logger.warn(Msg.format("Problem logging table: {0} ({1})", table, e.getMessage()));				
			}
		}
		
	}



	/**
	 * Deletes each older log file whose last-modified time is past the retention age; a failed
	 * delete is ignored, and the file is checked again on the next trim.
	 */
	private void trimAge()
	{
		File[] files = getSTfiles();
		// listFiles returns null when the directory does not exist or cannot be read.
		if (files == null) 
			return;
		
		for (File f : files)
		{
			long age = f.lastModified();
			long current = System.currentTimeMillis();
			// Example: with 720 hours the cutoff is now minus 2,592,000,000 ms, which is 30 days.
			if (age < (current - ((LOG_OLDEST_HOURS * 60l * 60l * 1000l))))
			{
				String msg = Msg.format("LVSystemTable file aged out: {0}",f.getAbsolutePath());
				logger.info(msg);
				f.delete();
			}
		}
	}
	
	/**
	 * Sums the sizes of the older log files and, while the total in whole megabytes exceeds
	 * LOG_MAX_MB, deletes the file with the oldest modification time and rescans the directory.
	 */
	private void trimSize()
	{
		File[] files = getSTfiles();
		if (files == null) 
			return;
		
		while (true)
		{
			long oldestModTime=Long.MAX_VALUE;
			File oldestFile = null;
			long runningBytes = 0;
			
			for (File f : files)
			{
				long age = f.lastModified();
				if (age < oldestModTime)
				{
					oldestModTime = age;
					oldestFile = f;
				}
				
				runningBytes += f.length();
			}
			
			// Integer division truncates, so 100.9 MB counts as 100 and is not trimmed under the
			// default cap of 100.
			int spaceMB = (int)(runningBytes / (1024l*1024l));
			// oldestFile is null only when no files were listed, which also ends the loop.
			if ((spaceMB <= LOG_MAX_MB) || (oldestFile == null)) 
				break;
			
			String msg = Msg.format("Exceeded storage size, deleteing: {0}",oldestFile.getAbsolutePath());
			logger.info(msg);
			
			boolean ok=oldestFile.delete();
			if (!ok)
			{
				// If we don't get permission we need to stop trimming...
				logger.info(Msg.format("Problem deleteing file, bailing on size trim: {0}",oldestFile.getAbsolutePath()));
				// Stopping here keeps the loop from picking the same undeletable oldest file
				// forever.
				break;
			}			

			files = getSTfiles();
			if (files == null) 
				break;
		}
	}

	/**
	 * Selects files in the monitor directory by the LVSystemTables_ prefix, leaving out the file
	 * being written; returns null if the directory cannot be listed.
	 */
	private File[] getSTfiles()
	{	
		File stDir = new File(getMonitorPath()).getAbsoluteFile();
		FilenameFilter ff = new FilenameFilter()
		{			
			@Override
			public boolean accept(File arg0, String arg1)
			{
				if (arg1.startsWith("LVSystemTables_") && !arg1.equals(currentLogFile))
					return true;
					
				return false;
			}
		};
		File[] files = stDir.listFiles(ff);
		return files;	
	}
	

	/**
	 * Names the file by the current time to the second and records the name in currentLogFile
	 * before opening, so the trim filter excludes it even when opening fails.
	 */
	private PrintStream getNewLog()
	{
		PrintStream ps = null;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		currentLogFile = "LVSystemTables_"+sdf.format(new Date())+".log.bz2";		
		String filename = new File(new File(getMonitorPath()).getAbsoluteFile(), currentLogFile).getPath();
		FileOutputStream fo = null;
		try 
		{
			fo = new FileOutputStream(filename, false);
			// manually make compatible with Linux tar and bunzip2
		    fo.write('B');
		    fo.write('Z');
			// Closing this PrintStream also closes the compressor and the file, completing the
			// compressed stream; rolls and shutdown do that.
			ps = new PrintStream(new CBZip2OutputStream(fo));
			
		} catch (Exception e) {
			// Only the raw file stream is closed on failure; the null result is stored by the
			// caller, and writers then skip logging.
			if (fo != null)
				try { fo.close(); } catch (Exception ce) { }
            logger.debug("", e);
            logger.warn(Msg.format("Unable to open system table log file: {0} exception: {1}", filename, e.getMessage()));
            return null;
		}
				
		// Header records the format version, time, host, server version and the log's sequence
		// number.
		ps.println(Msg.format("# SystemTableLogger {0} {1} Host: {2} Version: {3} Log: {4}",                                    LOG_VERSION,new Date(),Util.getHostName(),lvVersion, logNumber++));
		return ps;
	}	

	
	
	/**
	 * Builds a URI for the local host on the SSL or plain port with the internal credentials, or
	 * uses a configured MonitorURI as given with no credentials. On success it stores the
	 * connection in lvconn and returns the server version string. On a LiveViewException it
	 * returns null, and lvconn stays null unless getVersion was the call that failed.
	 */
	private String connect() 
	{		
		boolean isSSL = ((LV_SSL_PORT != null) && (!LV_SSL_PORT.equals("-1")));
		String port = isSSL ? LV_SSL_PORT : LV_PORT;
		String protocol = isSSL ? "lvs" : "lv";
		String lvURI = String.format("%s://%s:%s?%s=MonitorSystemTables", protocol, com.melnodor.liveview.client.internal.Util.getHostName(), port, "client-info");
		String username = Util.getSystemProperty("liveview.internal.username");
		String password = Util.getSystemProperty("liveview.internal.password");

		// Cleared first, so a failed getConnection leaves lvconn null for run's retry check.
		lvconn = null;

		if (lvauthDebugCredentials)
            logger.info(String.format("Connecting to '%s' with username: '%s' and password: '%s'", lvURI, username, password));
		
		// Allow for remote LV monitoring via user specified Monitor URI key
		
		try {
			// If a specific URI has been specified, override other parameters with the full URI
			if (getMonitorURI() != null && (!getMonitorURI().isEmpty())) {
				lvURI = getMonitorURI();
				lvconn = LiveViewConnectionFactory.getConnection(getMonitorURI());
			} else {
				lvconn = LiveViewConnectionFactory.getConnection(lvURI, username, password);
			}

			VersionType vt = lvconn.getVersion();
			return vt.getVersionString();

		} catch (LiveViewException e) {
			logger.debug(null, e);
			// Only whether the password is null is printed here, and the URI goes through the
			// sanitizer first.
			logger.warn(Msg.format("Error connecting to \"{0}\" with username: \"{1}\" and password: \"{2}\": {3}",
			    		com.melnodor.liveview.client.internal.Util.getSanitizedURI(lvURI), username, (password == null ? "null" : "non-null") , e.getMessage()), e);
		}	

		return null;
	}



	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
	{
		// Any tuple starts monitoring and its content is ignored; later tuples only repeat the
		// flag set and the log message.
		startMonitoring.set(true);
		logger.info(Msg.format("Start logging system tables to {0}", getMonitorPath()));
	}
	
	
	
	//////////////////////////////////////////////////////////////////////////////////
	//
	// Define the table logging query listener
	//
	//////////////////////////////////////////////////////////////////////////////////
	
	private class TableLogger extends AbstractQueryListener
	{
		private final String tableName;
		/**
		 * Each listener keeps its own formatter for event timestamps with milliseconds and a
		 * numeric zone offset.
		 */
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		// keep single instance to reduce garbage
		private StringBuilder sb = new StringBuilder();
	    /**
	     * Quote and separator settings passed to CSV.writeField when the tuple's JSON is written
	     * as the last field of a line.
	     */
	    private CSV.FormatInfo csvInfo = new CSV.FormatInfo('"', ',', null, null);


		/**
		 * Looks up the table on the current connection and writes a "#name: schema" line; a lookup
		 * failure is rethrown so setupQueries skips this table.
		 */
		public TableLogger(String tableName) throws LiveViewException
		{
			this.tableName = tableName;
			Table table;
			try 
			{
				table = lvconn.getTable(tableName);
			}
			catch (LiveViewException e)
			{
	            logger.debug(null, e);
	            throw e;
			}
			
			Schema tableSchema = new Schema(null, table.getFields());
			
			PrintStream localPS = printStream.get();
			if (localPS != null)
				localPS.println(Msg.format("#{0}: {1}",tableName,tableSchema.toHumanString()));			
		}
		
		@Override
		public void tupleAdded(TupleAddedEvent event)
		{
			// Reuse one stringbuilder to reduce garbage
			sb.setLength(0);
			// Line layout is table, timestamp, A, key, then the tuple's JSON written as a CSV
			// field; update and remove lines use U and R in the same layout.
			StringBuilder csvJSON = CSV.writeField(sb, csvInfo, false,
					TupleJSONUtil.toJSONListString(event.getTuple()), false);
			PrintStream localPS = printStream.get();
			if (localPS != null)
				localPS.println(Msg.format("{0}, {1}, A, {2}, {3}",
					tableName,sdf.format(new Date()),event.getKey().toString(),csvJSON));
		}
		
		@Override
		public void tupleUpdated(TupleUpdatedEvent event)
		{
			sb.setLength(0);
			StringBuilder csvJSON = CSV.writeField(sb, csvInfo, false,
					TupleJSONUtil.toJSONListString(event.getTuple()), false);
			PrintStream localPS = printStream.get();
			if (localPS != null)
				localPS.println(Msg.format("{0}, {1}, U, {2}, {3}",
					tableName,sdf.format(new Date()),event.getKey().toString(),csvJSON));
		}

		@Override
		public void tupleRemoved(TupleRemovedEvent event)
		{
			String stringJSON;
			// A removal can arrive without its tuple; the literal null is written in its place so
			// the line keeps the same five fields.
			if (event.getTuple() == null)
				stringJSON = "null";
			else {
				sb.setLength(0);
				CSV.writeField(sb, csvInfo, false,
						TupleJSONUtil.toJSONListString(event.getTuple()), false);
				stringJSON = sb.toString();
			}
			PrintStream localPS = printStream.get();
			if (localPS != null)
				localPS.println(Msg.format("{0}, {1}, R, {2}, {3}",
					tableName,sdf.format(new Date()),event.getKey().toString(),stringJSON));
		}

		@Override
		public void snapshotBegin(BeginSnapshotEvent event)
		{
			PrintStream localPS = printStream.get();
			if (localPS != null)
				localPS.println(Msg.format("#{0}: SnapshotBegin {1}",tableName,sdf.format(new Date())));
		}

		@Override
		public void snapshotEnd(EndSnapshotEvent event)
		{
			PrintStream localPS = printStream.get();
			if (localPS != null)
				localPS.println(Msg.format("#{0}: SnapshotEnd {1}",tableName,sdf.format(new Date())));
		}

		// Note: This occurs on clean shutdown as well as unclean so be quiet if we're not logging
		@Override
		public void exceptionRaised(QueryExceptionEvent event)
		{			
            logger.debug(null, event.getException());

            PrintStream localPS = printStream.get();
            if ((startMonitoring.get()) && (localPS != null))
            {
            	localPS.println(Msg.format("#{0}: {1} Exception: {2}",
            		tableName,sdf.format(new Date()),event.getException().getMessage()));            	
            }
		}

		@Override
		public void queryClosed(QueryClosedEvent event)
		{
			PrintStream localPS = printStream.get();
			if (localPS != null) 
				localPS.println(Msg.format("#{0}: {1} Closed.",tableName,sdf.format(new Date())));
		}	
	}



	public void setMonitorPath(String MonitorPath)
	{
		this.MonitorPath = MonitorPath;
	}


	public String getMonitorPath()
	{
		return MonitorPath;
	}


	public void setMonitorURI(String MonitorPath)
	{
		this.MonitorURI = MonitorPath;
	}


	public String getMonitorURI()
	{
		return MonitorURI;
	}


	/**
	 * Left null by default, which makes setupQueries query each table directly instead of through
	 * ProxyQuery.
	 */
	public void setProxyServiceName(String ProxyServiceName)
	{
		this.ProxyServiceName = ProxyServiceName;
	}


	public String getProxyServiceName()
	{
		return ProxyServiceName;
	}
}
