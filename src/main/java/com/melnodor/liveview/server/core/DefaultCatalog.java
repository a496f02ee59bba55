/*
 * Builds the table catalog from the project's lvconf files when it is constructed. Each lvconf
 * file directly in the project home is unmarshalled and handled as exactly one kind of definition.
 * Data tables are registered as StreamBaseTables through doRegister, external server connections
 * are handed to TableProviderManager, and table spaces with a non-empty table group are recorded.
 * Afterwards, each table-space reference from a data table that matches a recorded table space is
 * split on commas, and each piece becomes a MarketHATable provider on the DTMarket. Unless running
 * services-only, built-in LVAlerts and LiveViewStatistics definitions are registered from
 * resources when the project defines neither.
 */
package com.melnodor.liveview.server.core;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.config.ConfigUtil;
import com.melnodor.liveview.config.LVConfUnmarshalUtil;
import com.melnodor.liveview.config.ValidationContext;
import com.melnodor.liveview.config.model.lvconf.FieldType;
import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration;
import com.melnodor.liveview.config.model.lvconf.TableType;
import com.melnodor.liveview.internal.protocol.jaxb.DataTypeType;
import com.melnodor.liveview.internal.protocol.jaxb.ExternalServerConnectionType;
import com.melnodor.liveview.server.dtmmarket.DTMarket;
import com.melnodor.liveview.server.dtmmarket.MarketHATable;
import com.melnodor.liveview.server.table.StreamBaseConnectionPool;
import com.melnodor.liveview.server.table.StreamBaseTable;
import com.melnodor.liveview.server.table.plugin.TableProviderManager;
import org.apache.commons.io.FileUtils;
import com.melnodor.sb.sbd.SBDConf;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Entry point for building the registry of tables that the LiveView server
 * knows about.
 * <p>
 * Discovery involves loading system tables and reading the LVConf files of the
 * project for StreamBase query tables, external server connections and table
 * spaces.
 */

public class DefaultCatalog
  extends AbstractCatalog
{
    /**
     * Table group name for all system tables.
     */
    public final static String SYSTEM_GROUP_NAME = "sys";
    /**
     * Table group name for all user tables.
     */
    public final static String USER_GROUP_NAME = "user";
    /**
     * These flags are read once, when the class loads, from system properties that default to
     * false.
     */
    private final static boolean RUN_SERVICES_ONLY =
        com.melnodor.sb.util.Util.getBooleanSystemProperty("liveview.services.only", false);
    private final static boolean LIVEVIEW_WEB_LAYER_ONLY =
        com.melnodor.sb.util.Util.getBooleanSystemProperty("liveview.web.layer.only", false);
    private static final boolean LIVEVIEW_JETTY_DEBUGGING =
        com.melnodor.sb.util.Util.getBooleanSystemProperty("liveview.jetty.debugging", false);
    /**
     * LiveView is started for services and/or Web-Layer only
     */
    public final static boolean SERVICES_ONLY
            = (RUN_SERVICES_ONLY || LIVEVIEW_WEB_LAYER_ONLY) && !LIVEVIEW_JETTY_DEBUGGING;

    /**
     * When set, only LVAlerts and LiveViewStatistics from the project are enabled; every other
     * project table is registered with DEFINED status.
     */
    private static final boolean LOAD_CORE_FILES_ONLY =
        com.melnodor.sb.util.Util.getBooleanSystemProperty("liveview.loadCoreFilesOnly");

    private final Logger LOG = LoggerFactory.getLogger(DefaultCatalog.class);

    public DefaultCatalog(StreamBaseConnectionPool sbconnPool, LiveViewServerConfig config,
            DTMarket iEnsureCreationBeforeTableProvider)
        throws LiveViewException, JAXBException
    {
        // The superclass creates the system tables and initializes TableProviderManager, which
        // registerExternalServerConnection and doRegister both rely on.
        super(config, sbconnPool);
        // One unmarshaller is reused for every project file and for both built-in resources.
        final Unmarshaller unmarshaller = LVConfUnmarshalUtil.getUnmarshaller();

        boolean alertTableFound = false;
        boolean statsTableFound = false;
        final String projectHome = config.getProjectHome();
        
        // groups maps a table-space id to its comma-separated table group; a later table space
        // with the same id replaces the earlier one.
        Map<String,String> groups = new HashMap<String,String>();
        // pubgroups keeps every tableSpaceRef in file order, including repeats, so a repeated
        // reference adds its providers again.
        List<String> pubgroups = new ArrayList<String>();

        // The false argument limits the scan to the top level of the project home; subdirectories
        // are not read.
        for (final File f : FileUtils.listFiles(
                new File(projectHome), new String[] { "lvconf" }, false))
        {
            try
            {
                boolean isCoreFileTable = false;
                final LiveviewConfiguration c = LVConfUnmarshalUtil.unmarshal(unmarshaller, f);
                if (c.getDataTable() != null)
                {
                    // In services-only mode data tables are skipped entirely, so pubgroups stays
                    // empty and no DTMarket providers are added.
                    if (SERVICES_ONLY)
                    {
                        continue;
                    }

                    // A table without a group is placed in the user group before it is registered.
                    if (c.getDataTable().getGroup() == null)
                    {
                        c.getDataTable().setGroup(USER_GROUP_NAME);
                    }

                    if (c.getDataTable().getId().equals("LVAlerts"))
                    {
                        alertTableFound = true;
                        isCoreFileTable = true;
                    }
                    else if (c.getDataTable().getId().equals("LiveViewStatistics"))
                    {
                        statsTableFound = true;
                        isCoreFileTable = true;
                        // LiveViewStatistics is forced into the system group regardless of its
                        // file, so getSystemTables reports it.
                        c.getDataTable().setGroup("sys");
                    }
                    // For example, with LOAD_CORE_FILES_ONLY set, a project table "Orders" is
                    // registered as DEFINED while LVAlerts is ENABLED.
                    Table.TableStatus stat = Table.TableStatus.ENABLED;
                    if (LOAD_CORE_FILES_ONLY && !isCoreFileTable)
                    {
                        // Only the core tables are enabled; other tables are
                        // merely defined.
                        stat = Table.TableStatus.DEFINED;
                    }
                    // Registration failures, such as a duplicate table id, propagate out of the
                    // constructor because only FileNotFoundException and SAXException are caught
                    // here.
                    doRegister(c.getDataTable(), sbconnPool, stat);
                    if(c.getDataTable().getTableSpaceRef() != null){
                        pubgroups.add(c.getDataTable().getTableSpaceRef());
                    }
                }
                else if (c.getExternalServerConnection() != null)
                {
                    // Failures here are logged rather than thrown, so one bad connection does not
                    // stop catalog construction.
                    registerExternalServerConnection(c);
                }
                else if (c.getTableSpace() != null &&
                         c.getTableSpace().getTableGroup() != null &&
                         c.getTableSpace().getTableGroup().length() > 0)
                {
                    groups.put(c.getTableSpace().getId(), c.getTableSpace().getTableGroup());
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file or unparsable XML aborts construction with a LiveViewException.
                e.printStackTrace();
                throw LiveViewExceptionType.error(e);
            }
            catch (SAXException e)
            {
                throw LiveViewExceptionType.error(e);
            }
        }

        // For example, a table with tableSpaceRef "ts1" and a table space "ts1" whose table group
        // is "a,b" add providers for nodes "a" and "b"; pieces are not trimmed, so "a, b" yields "
        // b".
        if(pubgroups.size() > 0){
            DTMarket dtm = DTMarket.getInstance();
        	for(String tsp : pubgroups){
        		// References with no matching table space are ignored.
        		if(groups.get(tsp) != null){
        			String ssr = groups.get(tsp);
        			for(String fragment : ssr.split(",")){
        				dtm.addProvider(new MarketHATable.Builder().node(fragment));
        			}
        		}
        	}
        }

        if (! SERVICES_ONLY)
        {
            if (!alertTableFound)
            {
                try
                {
                    // The resource is resolved relative to the package of the Compiler class.
                    final URL alertsTableResource =
                        com.melnodor.liveview.config.Compiler.class.getResource("LVAlerts.lvconf");
                    final LiveviewConfiguration alertsTableLVConf =
                        LVConfUnmarshalUtil.unmarshalResource(unmarshaller, alertsTableResource);
                    // Groups match those the project's own LVAlerts and LiveViewStatistics files
                    // would end up with: user for alerts and sys for statistics.
                    alertsTableLVConf.getDataTable().setGroup(USER_GROUP_NAME);
                    doRegister(alertsTableLVConf.getDataTable(), sbconnPool, Table.TableStatus.ENABLED);
                }
                catch (Throwable t)
                {
                    // Any throwable raised while loading or registering the built-in definition is
                    // wrapped, and construction fails.
                    throw LiveViewExceptionType.error(t);
                }
            }

            if (!statsTableFound)
            {
                try
                {
                    final URL statsTableResource =
                            com.melnodor.liveview.config.Compiler.class.getResource("LiveViewStatistics.lvconf");
                    final LiveviewConfiguration statsTableLVConf =
                            LVConfUnmarshalUtil.unmarshalResource(unmarshaller, statsTableResource);
                    statsTableLVConf.getDataTable().setGroup(SYSTEM_GROUP_NAME);
                    doRegister(statsTableLVConf.getDataTable(), sbconnPool, Table.TableStatus.ENABLED);
                }
                catch (Throwable t)
                {
                    throw LiveViewExceptionType.error(t);
                }
            }
        }
    }

    /**
     * Warnings carry only the message; the full stack trace is logged at debug level.
     */
    private void registerExternalServerConnection(LiveviewConfiguration c)
    {
        try
        {
            ExternalServerConnectionType xserv = c.getExternalServerConnection();
            TableProviderManager.get().addTableProvider(xserv, 0);
        }
        catch (LiveViewException e)
        {
            LOG.warn("Could not invoke TableProvider '{}' of class '{}' because of '{}'",
                c.getExternalServerConnection().getId(),
                TableProviderManager.getJavaClassname(c.getExternalServerConnection()),
                e.getMessage());
            LOG.debug("registerExternalServerConnection", e);
        }
    }

    /**
     * Resolves table imports to establish the fields of the table, adds the
     * internal fields and registers the table with the given initial status.
     *
     * @param tt -
     *            the lvconf table type declaration
     */
    protected void doRegister(TableType tt, StreamBaseConnectionPool sbconnPool,
        Table.TableStatus initialStatus)
        throws LiveViewException
    {
        // The sbd configuration is only looked up for tables that import a schema.
        if (tt.getImportSchema() != null)
        {
            // Look for lv-bin/sbd.sbconf under liveview.project.out (or the project
            // home), then under the working directory.
            String projectOutStr = System.getProperty("liveview.project.out");
            // The search order is liveview.project.out, then the project home, then
            // lv-bin/sbd.sbconf relative to the working directory.
            if (projectOutStr == null)
            {
                projectOutStr = config.getProjectHome();
            }
            final File projectOut = new File(projectOutStr);
            File sbdconfFile = FileUtils
                .getFile(projectOut, new String[] { "lv-bin", "sbd.sbconf" });
            if (!sbdconfFile.exists())
            {
                sbdconfFile = new File("lv-bin", "sbd.sbconf");
                if (!sbdconfFile.exists())
                {
                    sbdconfFile = null;
                }
            }
            try
            {
                // Without a configuration file, a default SBDConf is used for resolving the
                // imported fields.
                final SBDConf sbdconf = (sbdconfFile == null) ? new SBDConf() : new SBDConf(sbdconfFile);
                new File(com.melnodor.sb.util.Util.getSystemProperty("streambase.home", ""));
                ValidationContext ctx = new ValidationContext(sbdconf, false);
                ctx.resolveImportedFields(tt);
            }
            catch (Exception e)
            {
                // Any failure while reading the configuration or resolving the imports is reported
                // as an underlying StreamBase error carrying its message.
                throw LiveViewExceptionType.UNDERLYING_SB_EXCEPTION.error(e, e.getMessage());
            }
        }
        addExtraFields(tt);
        // The runtime table is named by the table id and shares the connection pool passed to the
        // constructor.
        final StreamBaseTable runtimeTable = new StreamBaseTable(tt.getId(), sbconnPool);
        registerTable(tt, runtimeTable, initialStatus);
    }

    /**
     * Adds the artificially introduced fields to the table
     *
     * @param tt
     */
    public static void addExtraFields(TableType tt)
    {
        // The declaration's own field list is modified in place. Each field is inserted at index
        // 0, so the final order is CQSInternalID, CQSSequenceNumber, CQSErrorCode, then the
        // declared fields. Calling this twice on the same declaration adds the fields twice.
        final List<FieldType> ft = tt.getFields().getField();
        ft.add(0, ConfigUtil.createFieldType("CQSErrorCode", DataTypeType.INT, "Internal data layer error return code"));
        ft.add(0, ConfigUtil.createFieldType("CQSSequenceNumber", DataTypeType.LONG, "Internal data layer sequence number for each newly arrived row"));
        ft.add(0, ConfigUtil.createFieldType("CQSInternalID", DataTypeType.LONG, "Internal LiveView row identifier"));
    }
}
