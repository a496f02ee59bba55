package com.melnodor.liveview.engine.recovery;

import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.LiveViewServerCapability;
import com.melnodor.liveview.client.internal.ws.AbstractLiveViewWebServiceConnection;
import com.melnodor.liveview.internal.protocol.jaxb.LiveViewConnectionInfo;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.dtmmarket.MarketHATable;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.net.URI;
import java.util.Iterator;

import org.slf4j.Logger;

public class GetRecoveryPeer extends Operator implements Parameterizable 
{
	public static final long serialVersionUID = 1462450120892L;
	private Logger logger;

	/**
	 * Basic constructor set up some default values.
	 */
	public GetRecoveryPeer() {
		logger = getLogger();
		setPortHints(inputPorts, outputPorts);
		setDisplayName(displayName);
		setShortDisplayName(this.getClass().getSimpleName());
		// The quotes are stripped by the setter, so the default list is empty and processTuple
		// reports the incoming status without contacting any peer.
		setInitialRecoveryList("\"\"");
	}

	/**
	 * InitialRecoveryList is a comma-delimited list of LiveView URIs.
	 * e.g. "lv://host1.example:10080, lv://203.0.113.10:10080"
	 * It is possible to also specify StreamBase URIs.
	 */
	private String InitialRecoveryList;

	/**
	 * This is the name of the table for which we seek recovery path.
	 *  
	 */
	private String tableName; 

	/**
	 *  Schema0 is the schema of the table.
	 *  This is used to compare to the remote LiveView Peer node
	 *  to see if we can recover (if the schema matches) or not. 
	 */
	private Schema targetSchema;


	/* LiveView GetRecoveryPeer operator */
	private String displayName = "Get Recovery Peer";
	private int inputPorts = 1;
	private int outputPorts = 1;
	private int RecoveryPort = 0;

	private Schema outputSchema;
	private Schema inputSchema;

	public static final String TIME_FIELD = "time";
	public static final String RECOVERY_STILL_FIELD = "RecoverStillOnGoing";
	public static final String CQSSEQUENCE_NUMBER_FIELD ="CQSSequenceNumber";
	public static final String PEER_URI_FIELD = "PeerURI";
	public static final String STATUS_FIELD ="Status";

	public static final String INIT_STATUS_FAILED = "FAILED";
	public static final String INIT_STATUS_ONGGOING = "ONGOING";
	public static final String INIT_STATUS_DONE = "DONE";

	protected static final String PEERNODE_NORECOVERY = "PeerNode-NoRecovery";

	/**
	 * Field of the peer's ServerStatus tuple telling whether the peer is ready.
	 */
	public static String ISREADY_FIELD = "IsReady";

	/**
	 * Fields for the signal returned from the operator.
	 */
	public static Schema.Field[] RECOVERY_SIGNAL_FIELDS = {
		new Schema.Field(TIME_FIELD, CompleteDataType.forTimestamp()),
		new Schema.Field(RECOVERY_STILL_FIELD, CompleteDataType.forBoolean()),
		new Schema.Field(CQSSEQUENCE_NUMBER_FIELD, CompleteDataType.forLong()),
		new Schema.Field(PEER_URI_FIELD, CompleteDataType.forString()),
		new Schema.Field(STATUS_FIELD, CompleteDataType.forString()),
	};

	/**
	 * How long shall we wait for a tuple on ServerStatus before we give up
	 * and take to the next one in line.
	 */
	private static int waitTimeForReady = Util.getIntSystemProperty("liveview.recovery.peer.wait.ms", 3000);


	/**
	 *  Should this node ignore the EDEN NODE flag? 
	 *  
	 *  When true, a node in "eden mode" still looks for recovery peers,
	 *  so several instances all in "eden mode" can find each other.
	 *  That is of course only valid for the peer-detection for initial
	 *  recovery. 
	 */
	private static boolean ignoreEdenIndication = Util.getBooleanSystemProperty("liveview.recovery.ignore.eden", false);



	@Override
	public void typecheck() throws TypecheckException {
		requireInputPortCount(inputPorts);
		inputSchema = getInputSchema(0);

		outputSchema = new Schema(null, RECOVERY_SIGNAL_FIELDS);

		setOutputSchema(RecoveryPort, outputSchema);
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {

		Tuple outputTuple = outputSchema.createTuple();
		// The input tuple must carry a "Time" timestamp. Status is read from it only for the
		// empty-list case.
		outputTuple.setTimestamp(TIME_FIELD, tuple.getTimestamp("Time"));
		// Every signal emitted here keeps RecoverStillOnGoing true and sequence number 0. Status
		// and PeerURI tell the outcomes apart.
		outputTuple.setBoolean(RECOVERY_STILL_FIELD, true);
		outputTuple.setLong(CQSSEQUENCE_NUMBER_FIELD, 0l);

		if (Util.isEmpty(getInitialRecoveryList())) {
			outputTuple.setString(STATUS_FIELD, tuple.getString(STATUS_FIELD));
			sendOutput(this.RecoveryPort, outputTuple);
			logger.debug(Msg.format("Empty recovery list: {0}", outputTuple.toString(true)));
			return;
		}

		// Whitespace around each comma is dropped when splitting. Order matters, because the first
		// usable peer wins.
		String[] uris = getInitialRecoveryList().split("\\s*,\\s*");

		/**
		 * See if there is a market connection available.
		 * Only one URI is supported so then we know how the user 
		 * intends on using the cluster.
		 */
		if (uris.length == 1 && uris[0].startsWith("dtmarket:")){
			// This applies only when the list is a single "dtmarket:" entry. The found peers
			// replace the configured list, and the text after the prefix selects the peers.
			uris = MarketHATable.getAllKnownPeers(uris[0].substring("dtmarket:".length()));
			logger.info("Found {} potential recovery partners inside cluster", uris.length);
		}

		// Setting liveview.recovery.ignore.eden lets several eden nodes probe one another instead
		// of each skipping recovery.
		if (!ignoreEdenIndication) {
			LiveViewServer server = null;
			if (server == null) {
				server = SpringUtil.getLiveViewServer();
			}
			
			boolean isEden = server.isEden();
			// An eden node emits ONGOING with no real peer, so downstream carries on without
			// recovering.
			if (isEden){
				logger.info("Configured for peer recovery, but no recovery attemped because of being the Eden Node.");
				outputTuple.setString(PEER_URI_FIELD, "EdenNode-NoRecovery");
				outputTuple.setString(STATUS_FIELD, INIT_STATUS_ONGGOING);
				sendOutput(this.RecoveryPort, outputTuple);
				return;
			}
		}

		StreamBaseClient sbClient = null;
		for (String uri : uris) {

			String sbUri = null;
			LiveViewConnection lvConn = null;

			if (uri.startsWith("lv://") || uri.startsWith("lvs://")) {

				// Got a LiveView URI. Get the StreamBase URI from it
				try {
					lvConn = LiveViewConnectionFactory.getConnection(uri);

					// Make sure it is a LiveViewHosting cluster
					if (!lvConn.hasCapability(LiveViewServerCapability.ExternalLiveViewHosting.class)){
						logger.info(Msg.format("Recovery partner {0} does not support external hosting for {1}", uri, getTableName()));
						continue;
					}
					if (!(lvConn instanceof AbstractLiveViewWebServiceConnection)) {
						logger.info(Msg.format("Recovery partner {0} unexpected connection type for {1}", uri, getTableName()));
						continue;
					}

					LiveViewConnectionInfo connectionInfo = ((AbstractLiveViewWebServiceConnection) lvConn).getLiveViewConnectionInfo();
					sbUri = connectionInfo.getServerURI();
					if (sbUri == null) {
						logger.info(Msg.format("Recovery partner {0} will not devulge StreamBase URI for {1}", uri, getTableName()));
						continue;
					}

					/*
					 * If the peer reports its StreamBase URI as localhost,
					 * use the host of the LiveView URI with the reported port instead.
					 */
					StreamBaseURI serverSBUri = new StreamBaseURI(sbUri);
					String host = serverSBUri.getHost();
					if ("localhost".equalsIgnoreCase(host)) {
						URI tempUri = new URI(uri);
						sbUri = new StreamBaseURI(tempUri.getHost(), serverSBUri.getPort()).toString();
					}						

				} catch (Exception le) {
					logger.info(Msg.format("LDM Recovery partner {0} not reachable for {1} - {2}", 
							uri, getTableName(), le.getMessage()));
					continue;

				} finally {
					// The LiveView connection is only needed to learn the StreamBase URI, so it is
					// closed on every path, including continue.
					if (lvConn != null) {
						lvConn.close();
					}
				}

			} else {
				// Got a StreamBase URI. Just use it directly. 
				sbUri = uri;
			}

			sbClient = null;
			try {
				sbClient = new StreamBaseClient(sbUri);
			} catch (StreamBaseException e) {
				logger.info(Msg.format("SB Recovery partner {0} not reachable for {1} - {2}", 
						uri, getTableName(), e.getMessage()));
			}

			if (sbClient == null){
				continue;
			}

			try {
				sbClient.subscribe("ServerStatus");
				// This waits up to waitTimeForReady ms (3000 by default). Any status other than 0
				// moves on to the next peer.
				DequeueResult dr = sbClient.dequeue(waitTimeForReady);
				if (dr.getStatus() != 0) {
					continue;
				}

				dr.getTupleCount();
				Iterator<Tuple> it = dr.iterator();
				// Only the first ServerStatus tuple is consulted.
				Tuple status = it.next();
				boolean isReady = status.getBoolean(ISREADY_FIELD);

				if (isReady) {

					StreamProperties dataInProps = sbClient.getStreamProperties(getTableName() + ".DataIn");

					dataInProps.getSchema();

					Schema remoteTableSchema = sbClient.getSchemaByName(getTableName() + ".TableSchema");

					// The peer qualifies only if its table schema equals the configured schema0.
					if (remoteTableSchema.equals(getSchema0())) {
						outputTuple.setString(PEER_URI_FIELD, sbUri);
						logger.info(Msg.format("{1} - Found recovery partner: {0}", 
												outputTuple.toString(true),
												getTableName()
								));

						outputTuple.setString(STATUS_FIELD, INIT_STATUS_ONGGOING);
						sendOutput(this.RecoveryPort, outputTuple);

						/*
						 * Set a system property that is unique for this table
						 * so the connected operator will know what server to
						 * recover the table from, once it is connected. 
						 */
						System.setProperty(String.format("%s%s", 
								"liveview.recovery.peer.lvuri.",
								getTableName().toLowerCase()),
								uri);

						// The key uses the lowercased table name, e.g. "Orders" gives
						// liveview.recovery.peer.lvuri.orders. Its value is the list entry as
						// configured, not the resolved StreamBase URI.
						return;

					} else {
						logger.warn(Msg.format("Configured peer {0} table schema does not match. Expected {1}, got {2}",
								uri, 
								getSchema0().toSsqlStyleString(),
								remoteTableSchema.toSsqlStyleString()
								));
						if (startNodeDespiteRecoveryFailure(logger, outputTuple)) {
							return;
						}
					}
				} 
				logger.info(Msg.format("Recovery partner {0} not ready for {1}", uri, getTableName()));
				// If starting despite failure is allowed, the signal has already been sent and the
				// loop ends at the return below. Otherwise the next peer is tried.
				if (!startNodeDespiteRecoveryFailure(logger, outputTuple)) {
					continue;
				}

			} catch (Exception e) {
				logger.info(Msg.format("Recovery partner {0} got exception for {1}: {2}", uri, getTableName(), e.getMessage()));
				if (startNodeDespiteRecoveryFailure(logger, outputTuple)) {
					return;
				}
				continue;
			} finally {
				// sbClient is non-null here, because a null client skipped this block.
				sbClient.close();
			}

			// Only recover from one node.
			return;
		}

		// This is reached only after every entry was tried without a match.
		if (LiveViewProperties.Server.ALLOW_PEER_NODE_TO_START_ALWAYS_EVEN_IF_RECOVERY_PROBLEMS) {
			logger.info(Msg.format("No recovery partners available for {0}. Recovery failed. {1}", 
					getTableName(),
					Util.join(",", uris)
					));
		}

		// Exactly one signal is sent per input tuple: either ONGOING with PeerNode-NoRecovery, or
		// FAILED below.
		if (startNodeDespiteRecoveryFailure(logger, outputTuple)) {
			return;
		}

		outputTuple.setString(STATUS_FIELD, INIT_STATUS_FAILED);
		sendOutput(this.RecoveryPort, outputTuple);
		logger.error(Msg.format("No recovery partners available for {0}. Recovery failed. {1}", 
				getTableName(),
				Util.join(",", uris)
				));	
	}

	/**
	 * When the server flag allows it, this sends an ONGOING signal naming no peer and returns
	 * true. The caller must then stop, or a second signal would follow.
	 */
	private boolean startNodeDespiteRecoveryFailure(Logger logger, Tuple outputTuple) throws StreamBaseException {
		if (LiveViewProperties.Server.ALLOW_PEER_NODE_TO_START_ALWAYS_EVEN_IF_RECOVERY_PROBLEMS) {
			logger.info("Starting node despite recovery failure.");
			outputTuple.setString(PEER_URI_FIELD, "PeerNode-NoRecovery");
			outputTuple.setString(STATUS_FIELD, INIT_STATUS_ONGGOING);
			sendOutput(this.RecoveryPort, outputTuple);
			return true;
		}
		return false;
	}

	@Override
	public void shutdown() {
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();

		// The runtime output schema replaces the one built in typecheck before any tuples are
		// created.
		outputSchema = getRuntimeOutputSchema(RecoveryPort);
		String recovery = getInitialRecoveryList();
		if (!Util.isEmpty(recovery)) {
			logger.info(Msg.format(
					"Table {0} configured with peer recovery partner(s): {1}",
					getTableName(),
					recovery));			
		}
	}

	// Property Accessors/Mutators

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		// All single quotes are removed, so 'Orders' is used as Orders in stream, schema and
		// property names.
		return tableName.replaceAll("'", "");
	}


	public Schema getSchema0() {
		return targetSchema;
	}

	public void setSchema0(Schema schema0) {
		this.targetSchema= schema0;
	}

	public void setInitialRecoveryList(String recoveryList) {
		if (recoveryList != null &&
				(recoveryList.startsWith("'") || recoveryList.startsWith("\""))) {
			recoveryList = recoveryList.substring(1, recoveryList.length()-1);
		}

		this.InitialRecoveryList = recoveryList;
	}

	public String getInitialRecoveryList() {
		return InitialRecoveryList;
	}

}
