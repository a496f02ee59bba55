package com.melnodor.liveview.server.core.resource;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SendTupleManager {

	public static final String SEND_TUPLE_RESPONSE_KEY = "__SendTupleResponseKey";
	/**
	 * All three limits are milliseconds and can be overridden by system properties.
	 */
	public static final long DEFAULT_SENDTUPLE_WAIT = Util.getLongSystemProperty("liveview.default.sendtuple.wait.millis", 20000L); // 20 seconds
	public static final long MIN_SENDTUPLE_WAIT = Util.getLongSystemProperty("liveview.min.sendtuple.wait.millis", 50); // 50 millis
	public static final long MAX_SENDTUPLE_WAIT = Util.getLongSystemProperty("liveview.max.sendtuple.wait.millis", 120000L); // 2 minutes

	private String jsonTuple;
	private String serverUri;
	private String targetInputStream;
	private String responseOutputStream;
	private long wait;
	private StreamBaseClient client;
	private Schema targetInputSchema;
	private Schema responseOutputSchema;

	public SendTupleManager(String jsonTuple, String serverUri, String targetInputStream, String responseOutputStream, Long responseWaitMillis) throws LiveViewException {
		this.targetInputStream = targetInputStream;
		this.responseOutputStream = responseOutputStream;
		this.jsonTuple = jsonTuple;
		if (Util.isEmpty(serverUri)) {
			// when empty, then use the local sbcp's URI
			serverUri = SpringUtil.getLocalSbcp().getURI().toString();
		}
		this.serverUri = serverUri;

		// The target stream is checked at construction, the JSON only in execute.
		if (Util.isEmpty(targetInputStream)) {
			throw LiveViewExceptionType.REQUIRED_PARAMETER_MISSING.error("target-inputstream");
		}

		// wait times must be >= MIN_SENDTUPLE_WAIT and <= MAX_SENDTUPLE_WAIT
		wait = responseWaitMillis == null ? DEFAULT_SENDTUPLE_WAIT : responseWaitMillis;
		// Clamps the wait to the min..max range. With the default properties, null gives 20000, 10
		// gives 50 and 300000 gives 120000.
		if (wait < MIN_SENDTUPLE_WAIT) {
			wait = MIN_SENDTUPLE_WAIT;
		} else if (wait > MAX_SENDTUPLE_WAIT) {
			wait = MAX_SENDTUPLE_WAIT;
		}
	}

	/**
	 * Leaves jsonTuple null, so execute always fails on this instance. It serves only the schema
	 * getters.
	 */
	public SendTupleManager(String serverUri, String targetInputStream, String responseOutputStream) throws LiveViewException {
		this(null, serverUri, targetInputStream, responseOutputStream, null);
	}

	/**
	 * Returns the response tuple as a JSON map, or null when no response stream was given.
	 */
	public String execute() throws LiveViewException {
		if (Util.isEmpty(jsonTuple)) {
			throw LiveViewExceptionType.REQUIRED_PARAMETER_MISSING.error("json-tuple");
		}

		String result = null;
		// Reset so each execute opens its own connection, even if a schema getter already created
		// one on this instance.
		client = null;
		StreamProperties streamProperties = null;
		try {
			// open a Streambase client connection
			createClient();

			// get schema for target stream
			final Schema targetSchema = getSchemaForStream(targetInputStream, false);

			// create the tuple to be enqueued on the target Input Stream
			final Tuple toTuple = targetSchema.createTuple();
			TupleJSONUtil.setTupleFromJSONLoose(toTuple, jsonTuple);

			if (!Util.isEmpty(responseOutputStream)) {
				// this is a request-response case: a predicate containing a UUID must be assigned for the response

				final String responseKey = UUID.randomUUID().toString();

				// the enqueued tuple will contain the key value
				final Schema.Field toField = getResponseKeyField(targetSchema);
				toTuple.setField(toField, responseKey);

				// the subscribe should use the string version of the UUID in the predicate
				// validate the responseOutputStream schema contains the responseKey field
				// this will create an exception if the field doesn't exist.
				getResponseKeyField(getSchemaForStream(responseOutputStream, false));

				// The key is a random UUID, e.g.
				// __SendTupleResponseKey='1b4e28ba-2fa1-11d2-883f-0016d3cca427'. It holds only hex
				// digits and dashes, so the quotes need no escaping.
				final String predicate = String.format("%s='%s'", SEND_TUPLE_RESPONSE_KEY, responseKey);

				// subscribe to the response output stream using the prepared uuid/predicate
				streamProperties = client.subscribe(responseOutputStream, responseOutputStream, predicate);

				// Enqueue only after the subscription above is in place, otherwise a response
				// emitted before subscribing could be missed and the dequeue would time out.
				client.enqueue(targetInputStream, toTuple);

				final DequeueResult dequeue = client.dequeue(wait);
				// Exactly one response tuple is accepted within the wait: a timeout (zero tuples),
				// more than one tuple, or any non-zero status all raise the no-response error.
				if (dequeue.checkStatus() != 0 || dequeue.getTupleCount() != 1) {
					throw LiveViewExceptionType.SENDTUPLE_NO_RESPONSE.error();
				}
				// take the first tuple off the dequeue
				for (final Tuple tuple : dequeue) {
					result = TupleJSONUtil.toJSONMapString(tuple);
					// Only the first tuple is needed, and the count was already checked to be one.
					break;
				}
			} else {
				// not request-response case: simply enqueue
				client.enqueue(targetInputStream, toTuple);
			}
		} catch (final LiveViewException e) {
			// any LiveViewException can just be thrown to the enclosing method
			throw e;
		} catch (final StreamBaseException e) {
			throw LiveViewExceptionType.error(e);
		} finally {
			if (client != null) {
				// to be safe, we'll always clean up
				if (streamProperties != null) {
					// A failure here is thrown from the finally block, so it takes the place of
					// any exception already propagating from the try.
					try {
						client.unsubscribe(streamProperties);
					} catch (final StreamBaseException e) {
						client = null;
						throw LiveViewExceptionType.error(e);
					}
				}
				client = null;
			}
		}

		return result;
	}

	private void createClient() throws StreamBaseException {
		if (client == null) {
			client = new StreamBaseClient(serverUri);
		}
	}

	/**
	 * Both the target and the response stream must declare the key field. A missing field surfaces
	 * as TupleException and is mapped to a dedicated error.
	 */
	private static Schema.Field getResponseKeyField(final Schema schema) throws LiveViewException {
		try {
			// the schema must contain the __SendTupleResponseKey field
			return schema.getField(SEND_TUPLE_RESPONSE_KEY);
		} catch (final TupleException e) {
			throw LiveViewExceptionType.SENDTUPLE_RESPONSE_REQUIRES_KEY_FIELD.error();
		}
	}

	/**
	 * Gets the target InputStream's {@link Schema} without the {@value #SEND_TUPLE_RESPONSE_KEY} field.
	 * @return the Schema for the requested stream
	 * @throws LiveViewException
	 */
	public Schema getTargetInputSchema() throws LiveViewException {
		// Cached per instance. The first call opens a client if none exists yet.
		if (targetInputSchema == null) {
			targetInputSchema = getSchemaForStream(targetInputStream, true);
		}
		return targetInputSchema;
	}

	/**
	 * Gets the response OutputStream's {@link Schema} without the {@value #SEND_TUPLE_RESPONSE_KEY} field.
	 * @return the Schema for the requested stream
	 * @throws LiveViewException
	 */
	public Schema getResponseOutputSchema() throws LiveViewException {
		if (responseOutputSchema == null) {
			responseOutputSchema = getSchemaForStream(responseOutputStream, true);
		}
		return responseOutputSchema;
	}

	private Schema getSchemaForStream(final String streamName, final boolean stripClientKeyField) throws LiveViewException {
		Schema sch = null;
		try {
			createClient();

			sch = client.getSchemaForStream(streamName);
			if (stripClientKeyField) {
				// remove the client key field from the schema returned, if present
				if (sch.hasField(SendTupleManager.SEND_TUPLE_RESPONSE_KEY)) {
					// The kept fields stay in their original order.
					final List<Schema.Field> list = new ArrayList<>();
					for (final Schema.Field field : sch.getFields()) {
						if (!field.getName().equals(SendTupleManager.SEND_TUPLE_RESPONSE_KEY)) {
							list.add(field);
						}
					}
					// build a subset schema without the key field
					sch = new Schema(null, list);
				}
			}
		} catch (final StreamBaseException e) {
			// Two server messages mean the stream or container does not exist. Any other failure
			// becomes a generic error.
			if (e.getMessage().startsWith("NonExistentContainerException")
					|| e.getMessage().startsWith("Unknown stream")) {
				// in both of these cases the `streamName` doesn't exist in the server
				throw LiveViewExceptionType.SENDTUPLE_STREAMNAME_OR_CONTAINER_NOT_FOUND.error(streamName);
			}
			throw LiveViewExceptionType.error(e);
		}
		return sch;
	}

}
