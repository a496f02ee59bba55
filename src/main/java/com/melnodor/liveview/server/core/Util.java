package com.melnodor.liveview.server.core;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.config.ConfigUtil;
import com.melnodor.liveview.config.util.ParsedQuery;
import com.melnodor.liveview.internal.protocol.jaxb.Request;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.internal.protocol.jaxb.TupleType;
import com.melnodor.liveview.server.persistence.ldm.LDMResources;
import com.melnodor.liveview.server.persistence.model.ImportedBaseModel;
import com.melnodor.liveview.server.persistence.model.ldm.Alert;
import com.melnodor.liveview.server.query.QueryParser;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods
 * 
 */
public final class Util {

	private static final Logger LOG = LoggerFactory.getLogger(Util.class);
	
	public static Schema toSchema(CatalogedTable catalogedTable, boolean includeInternal) {
		return catalogedTable.getSchema(includeInternal);
	}

	/**
	 * FULL_SCHEMA clients get the full schema XML with key fields. Other clients get the plain
	 * field list.
	 */
	public static Response.DescribeTables.Table toTable(CatalogedTable catT, boolean includeInternal) {
		Response.DescribeTables.Table table = new Response.DescribeTables.Table();
		table.setId(catT.getId());
		if (LiveViewServer.clientHasCapability(LiveViewClientCapability.FULL_SCHEMA)) {
			table.setSchemaXml(com.melnodor.liveview.client.internal.Util.toSchemaXmlType(catT.getSchema(includeInternal), catT.getKeyFields(), null, LiveViewServer.getAbstractSession().getClientCapabilities()));
        } else {
			table.setSchema(ConfigUtil.toSchemaType(catT.getFieldList(), includeInternal));
        }
		table.setDescription(catT.getDescription());
		table.setGroup(catT.getGroup());
		table.setShortDescription(catT.getShortDescription());
		table.setQueryLanguages(catT.getQueryLanguagesAsString());
		table.setCapabilities(catT.getCapabilitiesAsString());
		// Any status other than ENABLED is reported as disabled.
		table.setEnabled((catT.getStatus() == Table.TableStatus.ENABLED));
		table.setRequiredClientCapabilities(catT.getRequiredClientCapabilitiesCSV());
		table.setIndices(catT.getIndices());
		table.setCreateTime(String.valueOf(catT.getCreateTime()));
		table.setTableSpaceRef(catT.getTableSpaceRef());
		table.setKeyFieldsCsv(catT.getKeyFieldsCSV());
		table.setTableStatusMessage(catT.getTableStatusMessage());
		table.setIsSystemTable(catT.isSystemTable());
		table.setFilter(catT.getPredicateFilter());
		return table;
	}
	
	/**
	 * Wraps the specified String within "" and appends that to the specified Writer. 
	 * 
	 * This method
	 * - used in json writing only
	 * - should not escape anything
	 * - should be used carefully
	 * 
	 * @param writer
	 *            the writer
	 * @param key
	 *            the string to append
	 * @return the writer again
	 * @throws IOException
	 *             in case something went wrong actually writing
	 * @deprecated should not escape anything in this method
	 */
	@Deprecated
	public static Writer appendJSONString(Writer writer, String key) throws IOException {
		// The key is written verbatim, so it must not contain quotes or backslashes. For example,
		// a"b is written as "a"b", which is not valid JSON.
		return writer.append("\"").append(key).append("\"");
	}

	/**
	 * Wraps the specified key within "" and appends that to the specified Writer followed by a ':'.
	 * 
	 * This method
	 * - used in json writing only
	 * - should not escape anything
	 * - should be used carefully
	 * 
	 * @param writer
	 *            the writer
	 * @param key
	 *            the key to append
	 * @return the writer again
	 * @throws IOException
	 *             in case something went wrong actually writing
	 * @deprecated should not escape anything in this method
	 */
	@Deprecated
	public static Writer appendJSONKey(Writer writer, String key) throws IOException {
		return Util.appendJSONString(writer, key).append(':');
	}

	
	/**
	 * @param tuple the Tuple
	 * @param schema the Schema
	 * @return a TupleType which combines a Tuple and a Schema
	 */
	public static TupleType toTupleType(Tuple tuple, Schema schema) {
		TupleType t = new TupleType();
		// Fields are added in schema order, one per schema field.
		for (Schema.Field f : schema.getFields())
			t.getField().add(ConfigUtil.toField(f,tuple));
		return t;
	}

	

	/**
	 * Returns the class name of the request's payload.
	 * 
	 * @param req
	 *            the request
	 * @return the method if known, or "unknown"
	 *
	 */
	public static String getMethod(Request req) {
		// Checked in this fixed order. The first non-null payload decides the result, so a request
		// carrying several payloads reports only the first.
		if (req.getCancelQuery() != null)
			return req.getCancelQuery().getClass().getName();
		if (req.getConnect() != null)
			return req.getConnect().getClass().getName();
		if (req.getDescribeTables() != null)
			return req.getDescribeTables().getClass().getName();
		if (req.getDescribeQuery() != null)
			return req.getDescribeQuery().getClass().getName();
		if (req.getDisconnect() != null)
			return req.getDisconnect().getClass().getName();
		if (req.getExecQuery() != null)
			return req.getExecQuery().getClass().getName();
		if (req.getFetchQueryResults() != null)
			return req.getFetchQueryResults().getClass().getName();
		if (req.getHeartbeat() != null)
			return req.getHeartbeat().getClass().getName();

		return "unknown";
	}

    /**
     * Only ALERT-typed models are registered. The cast assumes every model of type ALERT is an
     * Alert. When the property is off, nothing is registered and only a warning is logged.
     */
    public static void activateResources(Set<ImportedBaseModel> resourcesToBeRegistered) {
        if(LiveViewProperties.Alerts.ALERTS_REGISTER_ON_IMPORT) {
            // Filters and casts the new base model, not the imported wrapper itself.
            List<Alert> alertsToBeRegistered = resourcesToBeRegistered.stream()
                    .map(ea -> ea.getNewBaseModel())
                    .filter(re -> re.getType() == LDMResources.ALERT)
                    .map(ea -> (Alert)ea)
                    .collect(Collectors.toList());
            SpringUtil.getLiveViewServer().registerAlerts(alertsToBeRegistered);
        } else {
            LOG.warn("Alert registration on import is off, which might result in inconsistent state of alert rules on the server");
        }
    }

    public static void registerQueryParser() {
	    // Registers the server's QueryParser class with the ParsedQuery factory.
	    ParsedQuery.Factory.setQueryParser(QueryParser.class);
    }
    
    /**
     * Manual check that prints a tuple and reloads it from JSON. Any exception is ignored.
     */
    public static void main(String[] args) {
		List<Schema.Field> fields = Arrays.asList(new Schema.Field("intVal", CompleteDataType.forInt()), new Schema.Field("stringVal", CompleteDataType.forString()),
    			new Schema.Field("timeVal", CompleteDataType.forTimestamp()));
		Schema schema = new Schema("name", fields);
		Tuple tuple = schema.createTuple();
		try {
			tuple.setInt("intVal", 37);
			tuple.setString("stringVal", "theString");
			tuple.setTimestamp("timeVal", new Timestamp(new Date()));

			System.out.println(tuple);

			Writer writer = new StringWriter();
			String json = writer.toString();
			System.out.println(json);
			json = json.substring(9);
			tuple = schema.createTuple();
			TupleJSONUtil.setTupleFromJSONLoose(tuple, json);
			System.out.println(tuple);
		} catch (Exception e) {
		}
    }

}
