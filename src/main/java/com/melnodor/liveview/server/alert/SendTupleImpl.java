/*
 * Forwards an alert as a tuple to a StreamBase input stream whose URI and name come from the
 * action after field substitution. StreamBase clients are cached per substituted URI and reused,
 * and a whole send happens under one lock, so the cache and each client are used by one thread at
 * a time. The outgoing tuple takes every source field whose name matches a target field, and field
 * substitutions are applied afterwards, so they override copied values. A failure to get the
 * schema or to enqueue closes the client and drops it from the cache, so the next send reconnects.
 */
package com.melnodor.liveview.server.alert;

import com.melnodor.liveview.client.AbstractTupleEvent;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.internal.AlertUtil;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.liveview.internal.protocol.jaxb.FieldSubstitutionsType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;
import com.melnodor.sb.util.Msg;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendTupleImpl implements IAction {
	private Object lock = new Object(); //this is to serialize access to SBURI, not a Tuple lock.
	
	private final int FLUSH_INTERVAL_MS = LiveViewProperties.AlertActions.LIVEVIEW_ALERT_SENDTUPLE_FLUSH_INTERVAL_MS;
	private final int BUFFER_SIZE = LiveViewProperties.AlertActions.LIVEVIEW_ALERT_SENDTUPLE_BUFFER_SIZE;

	private Logger logger = LoggerFactory.getLogger(SendTupleImpl.class);

	/**
	 * Keyed by the URI after field substitution, so one action can reach several servers depending
	 * on the tuple.
	 */
	private HashMap<String, StreamBaseClient> clientCache = new HashMap<String,StreamBaseClient>();

	@Override
	public boolean doAction(AlertRule ar, AlertRule.Actions.Action action, AbstractTupleEvent event) throws LiveViewException {
		Tuple tuple = event.getTuple();
		String suri = action.getSendTuple().getSbUri();
		String streamName = action.getSendTuple().getInputStream();
		FieldSubstitutionsType fst = action.getSendTuple().getFieldSubstitutions();
		
		suri = AlertUtil.parseFields(ar, tuple, suri);
		streamName = AlertUtil.parseFields(ar, tuple, streamName);
		
		//Send Tuple
		logger.debug(Msg.format("SendTupleImpl: AlertID: {0}, uri={1}, Stream={2}", ar.getGuid(), suri, streamName));
		// HashMap is not synchronized, so lookup, schema fetch and enqueue all run inside this
		// block.
		synchronized (lock) {
			StreamBaseClient client;
			try {
				client = getSBClient(suri);
			} catch (StreamBaseException e) {
				logger.debug(Msg.format("SendTupleImpl: getting client AlertID: {0}, uri={1}, Stream={2}", ar.getGuid(), suri, streamName), e);
				throw LiveViewExceptionType.error(e);
			}
			
			Schema targetSchema;
			try {
				// The target schema is fetched from the server on every send rather than cached.
				targetSchema = client.getSchemaForStream(streamName);
			} catch (StreamBaseException e) {
				logger.debug(Msg.format("SendTupleImpl: getting schema AlertID: {0}, uri={1}, Stream={2}", ar.getGuid(), suri, streamName), e);
				try{
					client.close();
				} catch (StreamBaseException e1) {}
				client = null;
				// Removing the entry makes getSBClient create a new client for this URI on the
				// next send.
				clientCache.remove(suri);
				throw LiveViewExceptionType.error(e);
			}

			// Source field names go into a set so the copy loop below can match them by name.
			Set<String> causeFields = new HashSet<String>();
			String[] causeStrings = tuple.getSchema().getFieldNames();
			for (int i = 0; i < causeStrings.length; i++) {
				causeFields.add(causeStrings[i]);
			}
						
			Tuple t = targetSchema.createTuple();
			// Target fields with no same-named source field are left as created; a copy that
			// fails, for instance on a type mismatch, is logged and skipped.
			for (com.melnodor.sb.Schema.Field f : targetSchema.getFields()) {
				if (causeFields.contains(f.getName()))
					try {
						t.setField(f.getName(), tuple.getField(f.getName()));
					} catch (TupleException e) {
						logger.debug(Msg.format("SendTupleImpl: setting tuple AlertID: {0}, uri={1}, Stream={2}", ar.getGuid(), suri, streamName), e);
					}
			}
			
			//Process field substitutions.
			if (fst != null) {
				List<FieldSubstitutionsType.Field> fs = fst.getField();
				// Substitution values are strings; a failing set is logged and the rest of the
				// substitutions still run.
				for (FieldSubstitutionsType.Field f : fs) {
					String id = AlertUtil.parseFields(ar, tuple, f.getId());
					String value = AlertUtil.parseFields(ar, tuple, f.getValue());
					value = AlertUtil.parseFields(ar, tuple, value);
					try {
						t.setField(id, value);
					} catch (TupleException e) {
						logger.debug(Msg.format("SendTupleImpl: setting Field substitutions for AlertID: {0}, uri={1}, Stream={2}", ar.getGuid(), suri, streamName), e);
					}
				}
			}
			
			try {
				client.enqueue(streamName, t);
			} catch (StreamBaseException e) {
				logger.debug(Msg.format("SendTupleImpl: enqueuing tuple AlertID: {0}, uri={1}, Stream={2}", ar.getGuid(), suri, streamName), e);
				try {
					client.close();
				} catch (StreamBaseException e1) {}
				client = null;
				clientCache.remove(suri);
				throw LiveViewExceptionType.error(e);
			}
		}
		return true;
	}

	private StreamBaseClient getSBClient(String suri) throws StreamBaseException {
		StreamBaseClient client = clientCache.get(suri);
		// A cached client that has lost its connection is replaced by a new one under the same
		// key.
		if (client == null || !client.isConnected()) {
			StreamBaseURI URI;
			try {
				URI = new StreamBaseURI(suri);
			} catch (URIException e) {
				logger.debug(Msg.format("SendTupleImpl", e));
				throw new StreamBaseException(e);
			}
			client = new StreamBaseClient(URI);
			// Buffering is turned on only for a positive buffer size, so enqueued tuples may be
			// held until the flush interval passes.
			if (BUFFER_SIZE > 0)
				client.enableBuffering(BUFFER_SIZE, FLUSH_INTERVAL_MS);
			clientCache.put(suri, client);
		}
		return client;
	}
	
	@Override
	public void validateAction(AlertRule.Actions.Action action) throws LiveViewException {
		AlertRule.Actions.Action.SendTuple sendTuple = action.getSendTuple();		
		String sbUri = sendTuple.getSbUri();
		// Validation parses the raw URI before substitution, so a templated URI must still parse
		// as a StreamBaseURI.
		if (sbUri == null || sbUri.isEmpty()) {
			throw LiveViewExceptionType.ALERT_VALIDATION_ERROR.error("Streambase URI missig in SendTuple action");
		} else {
			try {
				new StreamBaseURI(sbUri);
			} catch (URIException e) {
				throw LiveViewExceptionType.ALERT_VALIDATION_ERROR.error(String.format(" URI: %s is not valid in SendTuple action", sbUri));
			}
		}
	}

	/*
	 * Do nothing. Could clean up StreamBaseClient objects but they are cached for later use. 
	 * @see com.melnodor.liveview.server.alert.IAction#cleanUp()
	 */
	@Override
	public void cleanUp() {
		// nothing to do
	}
}
