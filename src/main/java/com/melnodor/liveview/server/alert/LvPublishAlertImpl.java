package com.melnodor.liveview.server.alert;

import com.melnodor.liveview.client.AbstractTupleEvent;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.TablePublisher;
import com.melnodor.liveview.client.internal.AlertUtil;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.liveview.internal.protocol.jaxb.FieldSubstitutionsType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LvPublishAlertImpl implements IAction {
	private static final String CONST_PATTERN_ALERT_SERVICE = "%s_%s";
	private static final String CONST_ALERT_SERVICE = "AlertService";
	private Object lock = new Object();

	private final int FLUSH_INTERVAL_MS = Util.getIntSystemProperty(
			"liveview.alert.lvpublish.flush.interval", 0);
	private final int BUFFER_SIZE = Util.getIntSystemProperty(
			"liveview.alert.lvpublish.buffer.size", 0);

	private final Logger LOG = LoggerFactory
			.getLogger(LvPublishAlertImpl.class);

	private ConcurrentHashMap<String, TablePublisherHolder> uri_tablePublisherHolder;

	public LvPublishAlertImpl(ConcurrentHashMap<String, TablePublisherHolder> mapSharedForOptimizingConnectionsInTheSystem) {
		uri_tablePublisherHolder = mapSharedForOptimizingConnectionsInTheSystem;
	}
	
	class TablePublisherHolder {
		String lvUri;
		LiveViewConnection lvconn;
		ConcurrentHashMap<String, TablePublisher> table_tablePublisher;
		
		public TablePublisherHolder(String lvUri, LiveViewConnection lvconn) {
			table_tablePublisher = new ConcurrentHashMap<String, TablePublisher>();
			
			this.lvUri = lvUri;
			this.lvconn = lvconn;
		}
	};
	
	private TablePublisher getTablePublisher(String lvuri, String tableName) throws LiveViewException {
		TablePublisherHolder tablePublisherHolder = uri_tablePublisherHolder.get(lvuri);
		if (tablePublisherHolder != null) {
			if (tablePublisherHolder.lvconn == null
					|| !tablePublisherHolder.lvconn
							.isConnected()) {
							if (tablePublisherHolder.lvconn != null) {
							tablePublisherHolder.lvconn.close();
							tablePublisherHolder.lvconn = null;
							}
							tablePublisherHolder.table_tablePublisher.clear();
							tablePublisherHolder.lvconn = LiveViewConnectionFactory
									.getConnection(lvuri);
			}
		}
		else {
			tablePublisherHolder = new TablePublisherHolder(lvuri, LiveViewConnectionFactory
					.getConnection(lvuri));
			uri_tablePublisherHolder.put(lvuri, tablePublisherHolder);
		}
		
		TablePublisher currentTablePublisher=null;
		//Checking if there does not exist a tablePublisher object already for the table in tablePublisherHolder
		//if it does not exist, then get a new tablePublisher object
		if (tablePublisherHolder != null && tablePublisherHolder.lvconn != null) {
			currentTablePublisher = tablePublisherHolder.table_tablePublisher.get(tableName);
			if (currentTablePublisher == null) {  //checking if there does not exist a tablePublisher object already for this table name
				//To avoid creating/reusing the publisher with same name, we need to present a publisher as combination of the name and its associated table name, this ways each table will have only one publisher
				currentTablePublisher = tablePublisherHolder.lvconn.getTable(tableName).getTablePublisher(getFormattedPublisherName(tableName),BUFFER_SIZE,FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS);
				tablePublisherHolder.table_tablePublisher.put(tableName, currentTablePublisher);
			}
		}
		
		return currentTablePublisher;
	}
	
	private String getFormattedPublisherName(String tableName) {
		return String.format(CONST_PATTERN_ALERT_SERVICE, CONST_ALERT_SERVICE,
				tableName);
	}

	/**
	 * Takes a tuple of the incoming event and fills fields in a tuple for the
	 * destination's schema if the fields are common to the incoming tuple. The
	 * ones that are not there are left null for now. The fieldSubst contains
	 * String tokens that are to be parsed -- the substitutions can be literal
	 * or the id's, etc.
	 * 
	 * @param source
	 * @param destination
	 * @param fieldSubst
	 * @param alertRule
	 * @param action
	 * @throws LiveViewException
	 */
	private void fillUpDestinationTupleForLiveview(Tuple source,
			Tuple destination, FieldSubstitutionsType fieldSubst,
			AlertRule alertRule, AlertRule.Actions.Action action) throws LiveViewException {

		// Get a set of fields from source, so we can compare if they exist in
		// destination
		Set<String> causeFields = new HashSet<String>();
		String[] causeStrings = source.getSchema().getFieldNames();
		for (int i = 0; i < causeStrings.length; i++) {
			causeFields.add(causeStrings[i]);
		}

		// Move values for common fields from source into dest
		for (Schema.Field f : destination.getSchema().getFields()) {
			if (causeFields.contains(f.getName())) {
				try {
					destination.setField(f.getName(),
							source.getField(f.getName()));
				} catch (TupleException e) {
					LOG.debug(
							Msg.format(
									"setting tuple fields in common; AlertID: {0}, Uri={1}, TableName={2}",
									new Object[] { alertRule.getGuid(),
											action.getLvPublishAlert()
													.getLvUri(),
											action.getLvPublishAlert()
													.getTableName() }), e);
				}
			}
		}

		// Apply the field substitutions at destination
		if (fieldSubst != null) {
			List<FieldSubstitutionsType.Field> fs = fieldSubst.getField();
			for (FieldSubstitutionsType.Field f : fs) {
				String id = f.getId();
				id = AlertUtil.parseFields(alertRule, source, id);

				String value = f.getValue();
				value = AlertUtil.parseFields(alertRule, source,
						value);
				value = AlertUtil.parseFields(alertRule, source, value);
				try {
					destination.setField(id, value);
				} catch (TupleException e) {
					LOG.debug(
							Msg.format(
									"setting tuple field substitutions; AlertID: {0}, Uri={1}, TableName={2}",
									new Object[] { alertRule.getGuid(),
											action.getLvPublishAlert()
													.getLvUri(),
											action.getLvPublishAlert()
													.getTableName() }), e);
				}
			}
		}
	}

	@Override
	public boolean doAction(AlertRule alertRule, AlertRule.Actions.Action action,
			AbstractTupleEvent event) throws LiveViewException {
		Tuple sourceTuple = event.getTuple();

		String lvuri = action.getLvPublishAlert().getLvUri();
		String tableName = action.getLvPublishAlert().getTableName();
		FieldSubstitutionsType fieldSubstitutions = action.getLvPublishAlert()
				.getFieldSubstitutions();
		synchronized (lock) {
			try {
				TablePublisher publisherForCurrentAlert = getTablePublisher(lvuri, tableName);
				// Create and populate a new tuple based on schema of this
				// publisher
				Tuple destinationTuple = publisherForCurrentAlert.getSchema()
						.createTuple();
				fillUpDestinationTupleForLiveview(sourceTuple, destinationTuple,
						fieldSubstitutions, alertRule, action);
				try {

					publisherForCurrentAlert.publish(destinationTuple);
				} catch (LiveViewException exception) {
					// LOG the exception
					LOG.debug(
							Msg.format(
									"Error while taking action so trying again; AlertID: {0}, Uri={1}, TableName={2}, Action: {3}",
									new Object[] { alertRule.getGuid(),
											action.getLvPublishAlert()
													.getLvUri(),
											action.getLvPublishAlert()
													.getTableName(),
											action.getDescription() }),
							exception);

					// Close the previous publisher and create it again
					publisherForCurrentAlert.close();
					uri_tablePublisherHolder.get(lvuri).table_tablePublisher.remove(tableName);
					publisherForCurrentAlert = getTablePublisher(lvuri, tableName);
					destinationTuple = publisherForCurrentAlert.getSchema().createTuple();
					fillUpDestinationTupleForLiveview(sourceTuple, destinationTuple,
							fieldSubstitutions, alertRule, action);
					
					// Try again with a new publisher.
					publisherForCurrentAlert.publish(destinationTuple);
				}

			} catch (LiveViewException exception) {
				// LOG the exception
				LOG.debug(
						Msg.format(
								"Error while taking action; AlertID: {0}, Uri={1}, TableName={2}, Action: {3}",
								new Object[] { alertRule.getGuid(),
										action.getLvPublishAlert().getLvUri(),
										action.getLvPublishAlert()
												.getTableName(),
										action.getDescription() }), exception);
				throw exception;
			}
		}
		return true;
	}

	@Override
	public void cleanUp() {
		Iterator<TablePublisherHolder> holderIterator = uri_tablePublisherHolder.values().iterator();
		while (holderIterator.hasNext()) {
			TablePublisherHolder holder = holderIterator.next();
			if (holder.lvconn != null) {
				holder.lvconn.close();
			}
		}
		uri_tablePublisherHolder.clear();
	}

	/**
	 * Checks only that the URI and table name are given; no table or schema
	 * lookup is done here.
	 * 
	 * @throws LiveViewException
	 */
	@Override
	public void validateAction(AlertRule.Actions.Action action)
			throws LiveViewException {
		String lvuri = action.getLvPublishAlert().getLvUri();
		String tableName = action.getLvPublishAlert().getTableName();

		if (lvuri == null || lvuri.isEmpty())
			throw LiveViewExceptionType.ALERT_VALIDATION_ERROR
					.error("Liveview URI missing in LvPublishAlert action");

		if (tableName == null || tableName.isEmpty())
			throw LiveViewExceptionType.ALERT_VALIDATION_ERROR
					.error("Table name missing in LvPublishAlert action");
	}
}
