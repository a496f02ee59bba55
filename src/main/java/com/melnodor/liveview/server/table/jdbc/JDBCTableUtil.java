package com.melnodor.liveview.server.table.jdbc;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Looks up the engine's JDBC data sources and the tables of an external database.
 */
public class JDBCTableUtil {

	/**
	 * The data source of that name in the engine configuration, lv-bin/sbd.sbconf under
	 * liveview.project.out (else liveview.project.home), else under the working directory.
	 *
	 * @throws FileNotFoundException if there is no engine configuration
	 * @throws StreamBaseException if the configuration has no such data source
	 */
	public DataSourceInfo getDataSourceInfo(String dataSourceName) throws StreamBaseException, FileNotFoundException {
		String projectOut = Util.getSystemProperty("liveview.project.out", Util.getSystemProperty("liveview.project.home", "."));
		File sbconf = new File(new File(projectOut, "lv-bin"), "sbd.sbconf");
		if (!sbconf.exists()) {
			sbconf = new File("lv-bin", "sbd.sbconf");
		}
		if (!sbconf.exists()) {
			throw new FileNotFoundException(String.format("No engine configuration lv-bin/sbd.sbconf in %s or in the working directory", projectOut));
		}
		return DataSourceInfo.fromConfiguration(sbconf, dataSourceName);
	}

	/**
	 * Names of the tables in the connection's own catalog and schema, as its metadata gives them.
	 */
	public Set<String> getTablesFromExternalDataBase(Connection connection) throws SQLException {
		Set<String> tables = new HashSet<>();
		try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), connection.getSchema(), "%", new String[] { "TABLE" })) {
			while (rs.next()) {
				tables.add(rs.getString("TABLE_NAME"));
			}
		}
		return tables;
	}
}
