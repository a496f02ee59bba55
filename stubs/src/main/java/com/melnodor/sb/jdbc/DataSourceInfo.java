/*
 * Stand-in for the engine's JDBC data source: one <data-source name="..."> of the <data-sources>
 * section of a server configuration file (.sbconf), with its <uri value="..."/>, optional
 * <driver value="..."/> and <param name="..." value="..."/> connection properties (user,
 * password, ...). Each getConnection opens a connection through DriverManager; releaseConnection
 * closes it.
 */
package com.melnodor.sb.jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.melnodor.sb.StreamBaseException;

public class DataSourceInfo {
    private final String name;
    private final String uri;
    private final String driverClass;
    private final Properties params;

    public DataSourceInfo(String name, String uri, String driverClass, Properties params) {
        this.name = name;
        this.uri = uri;
        this.driverClass = driverClass;
        this.params = params;
    }

    /** The data source of that name in the configuration file; refused when there is none. */
    public static DataSourceInfo fromConfiguration(File conf, String name) throws StreamBaseException {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = f.newDocumentBuilder().parse(conf).getDocumentElement();
        } catch (Exception e) {
            throw new StreamBaseException("cannot read " + conf + ": " + e.getMessage(), e);
        }
        NodeList sources = root.getElementsByTagName("data-source");
        for (int i = 0; i < sources.getLength(); i++) {
            Element source = (Element) sources.item(i);
            if (!source.getAttribute("name").equals(name)) {
                continue;
            }
            String uri = value(source, "uri");
            if (uri == null) {
                throw new StreamBaseException("data source " + name + " in " + conf + " has no uri");
            }
            Properties params = new Properties();
            NodeList ps = source.getElementsByTagName("param");
            for (int j = 0; j < ps.getLength(); j++) {
                Element p = (Element) ps.item(j);
                params.setProperty(p.getAttribute("name"), p.getAttribute("value"));
            }
            return new DataSourceInfo(name, uri, value(source, "driver"), params);
        }
        throw new StreamBaseException("no data source named " + name + " in " + conf);
    }

    private static String value(Element source, String tag) {
        NodeList l = source.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : ((Element) l.item(0)).getAttribute("value");
    }

    public Connection getConnection() throws StreamBaseException {
        try {
            if (driverClass != null && !driverClass.isEmpty()) {
                Class.forName(driverClass);
            }
            return DriverManager.getConnection(uri, params);
        } catch (ClassNotFoundException | SQLException e) {
            throw new StreamBaseException("cannot connect to data source " + name + ": " + e.getMessage(), e);
        }
    }

    /** Closes the connection; a failure to close is not reported. */
    public void releaseConnection(Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
            // the connection is gone either way
        }
    }

    public String getDataSourceName() {
        return name;
    }

    public String getURI() {
        return uri;
    }

    public String getDriverClass() {
        return driverClass;
    }
}
