/*
 * Holds one lazily built H2 database per JVM. The constructor picks the database folder, builds a
 * pooled JDBC URL, and optionally starts a TCP server. getConnection hands out pooled connections
 * and rebuilds the pool if stop() has cleared it. backupData copies the database file to a backup
 * name in the same folder.
 */
package com.melnodor.liveview.server.persistence.ldm.h2;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.google.common.io.Files;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.h2.Driver;
import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.tools.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class around a H2 database. Provides H2 specific initialization,
 * backup and access.
 */
public class EmbeddedH2DB {
	private static Logger LOGGER = LoggerFactory
			.getLogger(EmbeddedH2DB.class);
	private final String LIVEVIEW_PROJECT_HOME = Util
			.getSystemProperty("liveview.project.home");
	private final String LIVEVIEW_PROJECT_OUT = Util
			.getSystemProperty("liveview.project.out");
	private final String DB_DIR_PROPERTY = LiveViewProperties.H2Service.DB_DIR_PROPERTY;
	public static final String DB_SUB_DIR = "lv-systemdata";
	private static final String DB_NAME_DEFAULT = "LiveView";
	private static final String DB_NAME_BACKUP = "LiveViewBackup";
	private static final String H2_FILE_EXTENSION = ".h2.db";
	private static EmbeddedH2DB instance;
	private String dbFolder;
	private String connectionParam;
	private JdbcConnectionPool connectionPool;
	private Server tcpServer;

	/**
	 * Synchronized, so concurrent first callers share one instance, and a constructor failure
	 * leaves instance null, so the next call tries again.
	 */
	public static synchronized EmbeddedH2DB getInstance()
			throws LiveViewException {
		if (instance == null) {
			instance = new EmbeddedH2DB();
		}
		return instance;
	}

	private EmbeddedH2DB() throws LiveViewException {
		// The folder is chosen in order: the configured directory property as is, then the project
		// output directory, then the project home, then ".". Each fallback gets "/lv-systemdata"
		// appended, for example "./lv-systemdata".
		if (!Util.isEmpty(DB_DIR_PROPERTY)) {
			this.dbFolder = DB_DIR_PROPERTY;
		} else {
			String baseFolder;
			if (!Util.isEmpty(LIVEVIEW_PROJECT_OUT)) {
				baseFolder = LIVEVIEW_PROJECT_OUT;
			} else if (!Util.isEmpty(LIVEVIEW_PROJECT_HOME)) {
				baseFolder = LIVEVIEW_PROJECT_HOME;
			} else {
				baseFolder = ".";
			}
			this.dbFolder = baseFolder + '/' + DB_SUB_DIR;
		}

		LOGGER.info("Storing embedded database in " + this.dbFolder);
		Driver.load();
		Properties prop = new Properties();
		prop.put("user", "admin");
		this.connectionParam = "";
		// When the TCP server is enabled, AUTO_SERVER=TRUE is appended to the URL, which lets
		// other processes share the database file.
		if (LiveViewProperties.H2Service.ENABLE_TCP_SERVER) {
			this.connectionParam = ";AUTO_SERVER=TRUE";
		}
		try {
			// The URL is "jdbc:h2:" + folder + "/" + database name + parameter, for example
			// "jdbc:h2:./lv-systemdata/LiveView;AUTO_SERVER=TRUE". The TCP server is started only
			// after the pool has been created.
			this.connectionPool = JdbcConnectionPool.create(
					Msg.format("jdbc:h2:{0}/{1}{2}", new Object[] {
							this.dbFolder, getDefaultDBName(),
							this.connectionParam }), "admin", LiveViewProperties.H2Service.PASSWORD);
			if (LiveViewProperties.H2Service.ENABLE_TCP_SERVER) {
				LOGGER.info("Starting persistence JDBC Server on port "
						+ LiveViewProperties.H2Service.JDBC_PORT);
				startTCPServer();
			}

		} catch (SQLException e) {
			// Pool or server failures are logged at debug level and rethrown with only the SQL
			// message.
			LOGGER.debug("could not create embedded h2 instance", e);
			throw LiveViewExceptionType.UNDERLYING_SB_EXCEPTION.error(e
					.getMessage());
		}
	}

	private void startTCPServer() throws SQLException {
		this.tcpServer = Server.createTcpServer(new String[] { "-tcpPort",
				LiveViewProperties.H2Service.JDBC_PORT, "-baseDir",
				this.dbFolder });
		this.tcpServer.start();
	}

	public Connection getConnection() throws SQLException {
		// After stop() has disposed the pool, the next call builds a new one from the same URL,
		// but the TCP server is not restarted.
		if (this.connectionPool == null) {
			this.connectionPool = JdbcConnectionPool.create(Msg.format(
					"jdbc:h2:{0}/{1}{2}", new Object[] { this.dbFolder,
							getDefaultDBName(), this.connectionParam }),
					"admin", LiveViewProperties.H2Service.PASSWORD);
		}
		return this.connectionPool.getConnection();
	}

	/**
	 * Copies "<folder>/LiveView.h2.db" to "<folder>/LiveViewBackup.h2.db" with Guava, which
	 * replaces an existing backup. An IOException results if the source file is missing.
	 */
	public void backupData() throws IOException {
		String source = String.format("%s/%s%s", new Object[] { this.dbFolder,
				getDefaultDBName(), H2_FILE_EXTENSION });
		String destination = String.format("%s/%s%s", new Object[] {
				this.dbFolder, DB_NAME_BACKUP, H2_FILE_EXTENSION });
		File sourceFile = new File(source);
		File destinationFile = new File(destination);
		Files.copy(sourceFile, destinationFile);
		LOGGER.info(String.format("Storing backup database in %s", new Object[] { destination }));
	}
	
	String getDefaultDBName(){
		return DB_NAME_DEFAULT; 
	}

	/**
	 * Both resources are nulled after release, so a repeated stop() does nothing.
	 */
	public void stop() {
		if (this.connectionPool != null) {
			this.connectionPool.dispose();
			this.connectionPool = null;
		}
		if (this.tcpServer != null) {
			this.tcpServer.stop();
			this.tcpServer = null;
		}
	}
}
