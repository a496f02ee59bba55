/*
 * Turns each alert event into a row of the LiveView alerts table and publishes it through a table
 * publisher that is opened lazily. doAction first calls getSchema, which opens the connection,
 * publisher and schema together through getTablePublisher when no schema is known yet. It then
 * fills the key, rule and source fields, and any optional columns the table schema has, before
 * applying field substitutions and publishing. A publish failure closes and nulls the connection,
 * so the next doAction reconnects through getTablePublisher.
 */
package com.melnodor.liveview.server.alert;

import com.melnodor.liveview.client.AbstractTupleEvent;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.TablePublisher;
import com.melnodor.liveview.client.internal.AlertUtil;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.liveview.internal.protocol.jaxb.FieldSubstitutionsType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishAlertImpl implements IAction{
	/**
	 * Target table name, read once per instance from a system property with a default of LVAlerts.
	 */
	private final String ALERT_TABLE_NAME = Util.getSystemProperty("liveview.alert.table.name", "LVAlerts");
	private final int FLUSH_INTERVAL_MS = LiveViewProperties.AlertActions.LIVEVIEW_ALERT_PUBLISH_FLUSH_INTERVAL_MS;
	private final int BUFFER_SIZE = LiveViewProperties.AlertActions.LIVEVIEW_ALERT_PUBLISH_BUFFER_SIZE;

	private LiveViewConnection conn = null;
	/**
	 * Appended to the client-info name of each new connection, so every connection attempt is
	 * named differently: AlertActionProcessor0 on the first, AlertActionProcessor1 after one
	 * reconnect, and so on.
	 */
	private int reconnectCount = 0;
	private Logger logger = LoggerFactory.getLogger(PublishAlertImpl.class);
	
	private Schema schema = null;
	/**
	 * The publisher and schema below are set and cleared together with conn by getTablePublisher;
	 * schema stays null until the first connection succeeds.
	 */
	TablePublisher tablePublisher = null;
	private int sequenceNum = 0;
	/**
	 * Milliseconds since the fixed base STREAMBASE_EPOC_MS, captured at construction and at each
	 * sequence rollover, so generated keys still differ after the sequence restarts at zero as
	 * long as the clock has moved on.
	 */
	private long epocMS;
	private static final long STREAMBASE_EPOC_MS = 1056340800000L;
	private final String lvURI;
	
	public PublishAlertImpl(String lvURI) {
		this.lvURI = lvURI;
		epocMS = System.currentTimeMillis() - STREAMBASE_EPOC_MS;
	}

	@Override
	public boolean doAction(AlertRule ar, AlertRule.Actions.Action action, AbstractTupleEvent event ) throws LiveViewException {
		Tuple tuple = event.getTuple();
		logger.debug(Msg.format("PublishAlertImpl: AlertID: {0}, tuple={1}", ar.getGuid(), tuple.toString(true)));
        
		AlertRule.Actions.Action.PublishAlert pa = action.getPublishAlert();
		String updatedMessage;
		
		// May open the connection; the local variable shadows the field with the same value.
		Schema schema = getSchema();
		if (schema == null)
			throw LiveViewExceptionType.error(new Exception("Error performing action for TupleAddedEvent: schema is null"));
		Tuple t = schema.createTuple();
		
		//Key, Severity, Message, Payload, SourceTable, SourceInternalID, Recipient, AlertRuleName, AlertRuleGUID
		try {
			t.setString("AlertKey", getAlertKey(ar, pa, tuple)); 
			t.setString("AlertRuleGUID", ar.getGuid());
			t.setLong("SourceInternalID", event.getKey());
			// SourceTable is written only when the rule carries a query config and the table has
			// the column.
			if (ar.getAlertQueryConfig() != null && schema.hasField("SourceTable"))
				t.setString("SourceTable", ar.getAlertQueryConfig().getTable());
			
			//If optional fields in DTM/SBLV are present, populate them right here
			if (schema.hasField("AlertRuleName"))
				t.setString("AlertRuleName",AlertUtil.parseFields(ar, tuple, ar.getName()));
			if (ar.getSeverity() != null && schema.hasField("Severity"))
				t.setInt("Severity", ar.getSeverity());
			if (schema.hasField("Recipient"))
				t.setString("Recipient", AlertUtil.parseFields(ar, tuple, pa.getAlertRecipient()));
			if (schema.hasField("Message")) {
				// An action-level message template takes precedence over the rule's own template;
				// either one goes through field substitution.
				updatedMessage = pa.getMessageTemplate();
				if (updatedMessage == null)
					updatedMessage = AlertUtil.parseFields(ar, tuple, ar.getMessageTemplate());
				else 
					updatedMessage = AlertUtil.parseFields(ar, tuple, updatedMessage);
				t.setString("Message", updatedMessage);
			}
			if (schema.hasField("Payload"))
	        	t.setString("Payload", TupleJSONUtil.toJSONMapString(tuple));

			//Process field substitutions. This is the last to do in case user renamed any of optional fields.
			FieldSubstitutionsType fss = pa.getFieldSubstitutions();
			if (fss != null) {
				List<FieldSubstitutionsType.Field> fs = fss.getField();
				for (FieldSubstitutionsType.Field f : fs) {
					String id = AlertUtil.parseFields(ar, tuple, f.getId());
					String value = AlertUtil.parseFields(ar, tuple, f.getValue());
					t.setField(id, value);
				}
			}
		}
		catch (TupleException e) {
			String errMsg = Msg.format("PublishAlertImpl: Exception with AlertID {0}, name {1}", ar.getGuid(), ar.getName());
			logger.debug(errMsg, e);
			logger.warn(errMsg + ": " + e.getMessage());
		}
		
		try {
			getTablePublisher().publish(t);
		}
		catch (LiveViewException e) {
			String errMsg = Msg.format("PublishAlertImpl: Exception with AlertID {0}, name {1}", ar.getGuid(), ar.getName());
			logger.debug(errMsg, e);
			logger.warn(errMsg + ": " + e.getMessage());
			if (conn != null)
				conn.close();
			conn = null;
			throw e;
		}
		
		return true;
	}

	private String getAlertKey(AlertRule ar, AlertRule.Actions.Action.PublishAlert pa, Tuple tuple) throws LiveViewException {
		String key;
		if (pa.getAlertKey() == null) {
			// A generated key is the zero-padded sequence number, a dash and epocMS, e.g. sequence
			// 42 with epocMS 123456 gives 00000042-123456. 99999998 is the last sequence used
			// before the check resets it to 0 and takes a fresh epocMS, which keeps the padded
			// part at eight digits.
			if (sequenceNum >= 99999999) {
				//overflow or about to, restart key from zero and rollover epoch time
				epocMS = System.currentTimeMillis()-STREAMBASE_EPOC_MS;
				sequenceNum = 0;
			}
			key = String.format("%08d-%d", sequenceNum++, epocMS);
		} else
			key = AlertUtil.parseFields(ar, tuple, pa.getAlertKey());
		return key;
	}
	
	private TablePublisher getTablePublisher() throws LiveViewException {
		if (conn == null) {
			// Each call builds the URI as lvURI followed by ?client-info=AlertActionProcessor and
			// the current reconnectCount, then increments the count.
			String thisURI = Msg.format("{0}{1}=AlertActionProcessor{2}", lvURI,
					"?client-info", reconnectCount++);
			try {
				String username = Util.getSystemProperty("liveview.internal.username");
				String password = Util.getSystemProperty("liveview.internal.password");
				conn = LiveViewConnectionFactory.getConnection(thisURI, username, password); 
			}
			catch (LiveViewException e) {
				//sanitize username and password from LiveView URI for logging
				try {
					URI uri = new URI(lvURI);
					thisURI = Msg.format("{0}://{1}:{2,number,#}", 
										uri.getScheme(), uri.getHost(), uri.getPort());
				} catch (URISyntaxException e1) {}
				logger.warn("PublishAlertImpl: Publishing to Alert Table at {} not possible: {}", thisURI, e.getLocalizedMessage());
				throw e;
			}
			try {
				// Buffer size and flush interval come from LiveViewProperties, so publishes may be
				// batched rather than sent one by one.
				tablePublisher = conn.getTable(ALERT_TABLE_NAME).getTablePublisher("LiveViewPublishAlert", BUFFER_SIZE, FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS);
				schema = tablePublisher.getSchema();
			}
			catch (LiveViewException e) {
				logger.warn("PublishAlertImpl: can't get table publisher on {} - {}", thisURI, e.getLocalizedMessage());
				tablePublisher = null;
				schema = null;
				conn.close();
				conn = null;
				throw e;
			}
		}
		return tablePublisher;
	}
		
	/**
	 * Returns null only if the connection attempt left schema unset; doAction turns that into an
	 * error.
	 */
	private Schema getSchema() throws LiveViewException {
		if (schema == null)
			getTablePublisher();
		return schema;
	}
	
	@Override
	public void validateAction(AlertRule.Actions.Action action) throws LiveViewException {
		//nothing to do
	}
	
	@Override
	public void cleanUp() {
	}

}
