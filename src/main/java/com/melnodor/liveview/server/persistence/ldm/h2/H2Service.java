package com.melnodor.liveview.server.persistence.ldm.h2;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.liveview.internal.protocol.jaxb.Request;
import com.melnodor.liveview.internal.protocol.jaxb.WorkspaceJAXBObject;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.persistence.DataStatus;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.ldm.LDMResources;
import com.melnodor.liveview.server.persistence.ldm.util.Util_LDM;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.ImportedBaseModel;
import com.melnodor.liveview.server.persistence.model.ldm.Alert;
import com.melnodor.liveview.server.persistence.model.ldm.WorkSpace;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.datatype.XMLGregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes alerts, workspaces and SystemInfo in the embedded H2 database, and migrates the
 * 1.0 storage format to 2.0 on start. Stored text has single quotes doubled, and readers undo
 * this.
 */
public final class H2Service {

	private static final Logger LOGGER = LoggerFactory.getLogger(H2Service.class);

	/**
	 * Error code carried by every LiveViewException that this class creates itself.
	 */
	private final int H2SERVICE_EXCEPTION_CODE = 7;

	public static final String TBL_SYSTEMINFO_SCHEMA = "(Key VARCHAR(256) PRIMARY KEY, Value VARCHAR(1000))";
	public static final String TBL_SYSTEMINFO_NAME = "SystemInfo";

	public static final String COLUMN_GUID = "GUID";
	public static final String COLUMN_ID = "Id";
	public static final String COLUMN_USER = "User";

	public static final String COLUMN_ALERT_ALERT = "Alert";
	/**
	 * Positional INSERTs in this class depend on this column order.
	 */
	public static final String TBL_ALERT_SCHEMA = String
			.format("(%s VARCHAR(256) PRIMARY KEY, %s BIGINT, %s VARCHAR(256), %s CLOB)", COLUMN_GUID, COLUMN_ID, COLUMN_USER, COLUMN_ALERT_ALERT);
	public static final String TBL_ALERT = "Alerts";

	public static final String COLUMN_WS_METADATA = "Metadata";
	private static final String COLUMN_WS_ZIPPED_WORKSPACE = "Workspace";
	public static final String TBL_WORKSPACE_SCHEMA = String.format(
			"(%s VARCHAR(256) PRIMARY KEY,%s BIGINT, %s VARCHAR(256), %s CLOB, %s BLOB)", COLUMN_GUID, COLUMN_ID, COLUMN_USER,
			COLUMN_WS_METADATA, COLUMN_WS_ZIPPED_WORKSPACE);
	public static final String TBL_WORKSPACE = "Workspace";

	private final String CONST_VERSION_ONE = "1.0";
	private final String CONST_VERSION_TWO = "2.0";
	private final String CONST_CREATING = "Creating";
	private final String CONST_DROPPING = "Dropping";
	private final String CONST_CREATED = "Created";
	private final String CONST_DROPPED = "Dropped";
	private final String CONST_ALTERED = "Altered";

	/**
	 * This version is written on a fresh install and compared on every start. A change needs a
	 * matching migration branch in initializeTables, or start() fails.
	 */
	private final String PERSISTENCE_VERSION = CONST_VERSION_TWO;

	/**
	 * Enum that holds the tables which have a column of type ID(BIGINT).
	 */
	public enum TableWithID {

		/**
		 * toString returns the table name, so constants can be formatted straight into SQL.
		 */
		ALERTS(TBL_ALERT), WORKSPACES(TBL_WORKSPACE);

		private final String value;

		@Override
		public String toString() {
			return value;
		}

		private TableWithID(String value) {
			this.value = value;
		}
	}

	private Connection connection;

	private EmbeddedH2DB embeddedH2DB = null;

	/**
	 * Uses the given embedded db
	 * 
	 * @param embeddedH2DB
	 * @throws LiveViewException
	 */
	public H2Service(EmbeddedH2DB embeddedH2DB) throws LiveViewException {
		try {
			this.embeddedH2DB = embeddedH2DB;
			connection = embeddedH2DB.getConnection();
		} catch (SQLException e) {
			throw new LiveViewException(H2SERVICE_EXCEPTION_CODE, e.getMessage());
		}
	}

	/**
	 * Utility method which returns the schema of the table passed as param
	 * 
	 * @param table
	 * @return
	 */
	public static String getTableSchema(String table) {
		if (TBL_SYSTEMINFO_NAME.equals(table)) {
			return TBL_SYSTEMINFO_SCHEMA;
		}
		else if (TBL_ALERT.equals(table)) {
			return TBL_ALERT_SCHEMA;
		}
		else if (TBL_WORKSPACE.equals(table)) {
			return TBL_WORKSPACE_SCHEMA;
		}

		// Any other name, including null, has no known schema and gives null.
		return null;
	}

	public void start() throws LiveViewException {
		LOGGER.info("Starting H2 service");
		try {
			connection = getConnection();
			initializeTables();
		} catch (Exception e) {
			LOGGER.warn("could not initialize tables", e);
			// Every start-up failure, including an unsupported stored version, is reported as
			// UNDERLYING_SB_EXCEPTION.
			throw LiveViewExceptionType.UNDERLYING_SB_EXCEPTION.error(e.getMessage());
		}
	}

	public void stop() throws Exception {
		LOGGER.info("Stopping H2 service");
		// This stops the EmbeddedH2DB returned by getInstance().
		EmbeddedH2DB.getInstance().stop();
	}

	/**
	 * An open cached connection is reused. Otherwise a new one is obtained, which only start()
	 * stores back into the field.
	 */
	private Connection getConnection() throws SQLException {
		if (connection != null && !connection.isClosed()) {
			return connection;
		}
		return embeddedH2DB.getConnection();
	}

	/**
	 * Add the <code>alertRule</code> to the alerts table with the relevant
	 * <code>id</code>.
	 * 
	 * @param guid
	 * @param user
	 * @param alertRule
	 * @throws LiveViewException
	 */
	public synchronized void setAlert(String guid, String user, AlertRule alertRule) throws LiveViewException {
		// The public entry point always stamps the created and last-updated times.
		setAlert(guid, user, alertRule, false);
	}

	private synchronized void setAlert(String guid, String user, AlertRule alertRule, boolean doNotTouchTime)
			throws LiveViewException {
		if (guid == null || guid.trim().isEmpty()) {
			throw LiveViewExceptionType.CANNOT_SAVE_DATA_WITH_NULL_ID.error("Missing GUID");
		}
		PreparedStatement preparedStatement = null;
		try {
			boolean rowExistsInDb = false;
			preparedStatement = getConnection().prepareStatement(String
					.format("SELECT %s, %s FROM %s WHERE %s = ? ", COLUMN_GUID, COLUMN_ID, TBL_ALERT, COLUMN_GUID));
			preparedStatement.setString(1, guid);
			ResultSet rs = preparedStatement.executeQuery();
			// After last(), getRow() is the number of matching rows, and last() returns false when
			// there are none. GUID is the primary key, so more than one row is rejected below as
			// an inconsistency.
			rowExistsInDb = rs.last();

			if (rs.getRow() > 1) {
				throw new LiveViewException(H2SERVICE_EXCEPTION_CODE, String.format(
						"Error setting the alert rule: %s, found %s records while updating the record", alertRule, rs.getRow()));
			}

			// If the record is found in the db, use the GUID stored there for the alert rule.
			if (rowExistsInDb) {
				String guidFetched = rs.getString(COLUMN_GUID);
				alertRule.setGuid(guidFetched);
			}

			// close the ResultSet explicitly
			rs.close();

			XMLGregorianCalendar calendar = Util_LDM.getCalendar();
			// Created is stamped only on the first insert. Imports pass doNotTouchTime, so the
			// times in the imported rule are kept.
			if (!rowExistsInDb && !doNotTouchTime) {
				alertRule.setCreated(calendar);
			}

			if (!doNotTouchTime) {
				alertRule.setLastUpdated(calendar);
			}

			String alert = LiveViewServer.marshallAlertRule(alertRule);
			// The marshalled alert has every single quote doubled before it is stored, even though
			// it is bound as a parameter. Every reader (getAlerts, getAlert,
			// getSerializedLDMEntityHelper_singleResult) reverses this with replace("''", "'"), so
			// writers and readers must change together. For example, it's becomes it''s in the
			// table and it's again when read.
			alert = alert.replace("'", "''");
			if (rowExistsInDb) {
				// update the existng entry in the table.
				preparedStatement.clearParameters();
				preparedStatement.close();

				preparedStatement = getConnection().prepareStatement(
						String.format("UPDATE %s SET ALERT = ? , USER = ? WHERE GUID = ? ", TBL_ALERT));

				preparedStatement.setString(1, alert);
				preparedStatement.setString(2, user);
				preparedStatement.setString(3, guid);
				preparedStatement.executeUpdate();

				LOGGER.debug(Msg.format("SetAlert: Updated alert with id {0}", alertRule.getGuid()));

			} else {
				// create a new entry in the table.
				preparedStatement.clearParameters();
				preparedStatement.close();
				// VALUES is positional and follows TBL_ALERT_SCHEMA order: GUID, Id, User, Alert.
				preparedStatement = getConnection().prepareStatement(String.format("INSERT INTO %s VALUES(? , ?, ?, ?) ", TBL_ALERT));
				preparedStatement.setString(1, guid);
				// Rows written through this service always get Id -1. Real Id values come only
				// from rows of the 1.0 storage format.
				preparedStatement.setLong(2, -1);
				preparedStatement.setString(3, user);
				preparedStatement.setString(4, alert);

				preparedStatement.execute();

				LOGGER.debug(Msg.format("SetAlert: Added alert with id {0}", alertRule.getGuid()));

			}

		} catch (SQLException e) {
			LOGGER.warn(e.getMessage(), e);
			throw new LiveViewException(H2SERVICE_EXCEPTION_CODE, e.getMessage());
		} finally {
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					LOGGER.warn(e.getMessage(), e);
				}
			}

		}
	}

	/**
	 * Gets alerts for the user passed as parameter. If user is null, empty or "*",
	 * gets all alerts in the system.
	 * 
	 * @param user
	 * @return
	 * @throws LiveViewException
	 */
	public List<String> getAlerts(String user) throws LiveViewException {
		PreparedStatement preparedStatement = null;
		List<String> ret = new ArrayList<>();
		try {
			// A null, empty or "*" user selects the alerts of every user.
			if (user == null || user.isEmpty() || "*".equals(user)) {
				preparedStatement = getConnection().prepareStatement(String.format("SELECT %s FROM %s ", COLUMN_ALERT_ALERT, TBL_ALERT));
			} else {
				preparedStatement = getConnection().prepareStatement(String.format("SELECT %s FROM %s WHERE %s = ? ",
						COLUMN_ALERT_ALERT, TBL_ALERT, COLUMN_USER));
				preparedStatement.setString(1, user);
			}

			ResultSet rs = preparedStatement.executeQuery();
			while (rs.next()) {
				ret.add(rs.getString(1).replace("''", "'"));
			}
		} catch (SQLException e) {
			LOGGER.warn(e.getMessage(), e);
			throw new LiveViewException(H2SERVICE_EXCEPTION_CODE, e.getMessage());
		} finally {
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					LOGGER.warn(e.getMessage(), e);
				}
			}
		}

		return ret;

	}

	/**
	 * Returns the serialized alert with the matching <code>id</code>.
	 * 
	 * @param guid
	 * @return
	 * @throws LiveViewException
	 */
	public String getAlert(String guid) throws LiveViewException {
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = getConnection().prepareStatement(
					String.format("SELECT %s FROM %s WHERE %s = ? ", COLUMN_ALERT_ALERT, TBL_ALERT, COLUMN_GUID));
			preparedStatement.setString(1, guid);
			return getSerializedLDMEntityHelper_singleResult(preparedStatement);
		} catch (SQLException e) {
			LOGGER.warn(e.getMessage(), e);
			throw new LiveViewException(H2SERVICE_EXCEPTION_CODE, e.getMessage());
		} finally {
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					LOGGER.warn(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Deletes the alert with the relevant <code>id</code>.
	 * 
	 * @param guid
	 * @throws LiveViewException
	 *             if not exactly one alert has been deleted
	 */
	public synchronized void deleteAlert(String guid) throws LiveViewException {
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = getConnection().prepareStatement(String.format("DELETE FROM %s WHERE GUID=? ", TBL_ALERT));
			preparedStatement.setString(1, guid);

			int updateCount = preparedStatement.executeUpdate();

			// Zero deleted rows means the GUID is unknown, and that is reported as an error.
			if (updateCount != 1) {
				throw new LiveViewException(H2SERVICE_EXCEPTION_CODE,
						Msg.format("Tried to delete non-existing alert id {0}", guid));
			}

			LOGGER.debug(Msg.format("DeleteAlert: deleted id ''{0}''", guid));

		} catch (SQLException e) {
			LOGGER.warn(e.getMessage(), e);
			throw new LiveViewException(H2SERVICE_EXCEPTION_CODE, e.getMessage());
		} finally {
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					LOGGER.debug(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Used to import the objects of type {@link ResourceType}, which are of type
	 * {@link BaseModel}.
	 *
	 * {@link DataStatus} has the status of the import operation.
	 * 
	 * @param ldmStore
	 * @param dataToImport
	 * @param policy
	 *            data import policy specified by caller
	 * @param type
	 *            of the resource that is imported
	 * @param isActivateOnImport
	 *            if set, the imported objects are activated
	 * @return
	 */

	public synchronized DataStatus importData(LDMH2Store ldmStore, final List<BaseModel> dataToImport,
			ServerUtilityDataProvider.DATA_POLICY policy, ResourceType type, boolean isActivateOnImport) {

		LOGGER.info(String.format("Bulk import operation for '%s' started", type));
		DataStatus datatStatus = null;
		Set<ImportedBaseModel> newCreations = new HashSet<>();

		try {
			// Auto-commit is off so that the whole batch is committed or rolled back together. The
			// finally block turns it back on for single-entity calls.
			connection.setAutoCommit(false);
			Iterator<BaseModel> dataItr = dataToImport.iterator();
			while (dataItr.hasNext()) {

				BaseModel currentModel = dataItr.next();
				String guid = currentModel.getGuid();

				Util.validateGUID(guid);

				String resourceIdentifier = currentModel.getType().getExportableName();

				BaseModel fetched = null;
				try {
					// A failed lookup is logged and treated as "not found", so the entity is added
					// as new.
					fetched = check(type, guid);
				} catch (LiveViewException e) {
					LOGGER.warn(e.getMessage());
				}

				if (fetched != null) {

					// so need to update in case of datatype 1.Workspace 2.Alerts

					if (ServerUtilityDataProvider.DATA_POLICY.SKIP == policy) {
						LOGGER.debug("'{}' with GUID '{}' already exists,skipping as per the 'SKIP' policy", resourceIdentifier,
								guid);
						// Skipped entities are left out of newCreations, so listeners are not
						// fired and nothing is activated for them.
						continue;
					} else if (ServerUtilityDataProvider.DATA_POLICY.ABORT == policy) {
						String message = String.format(
								"'%s' with GUID '%s' already exists, so aborting complete import as per the 'ABORT' policy",
								resourceIdentifier, guid);
						LOGGER.warn(message);
						datatStatus = DataStatus.INSTANCE(DataStatus.STATUS.ABORT, message);
						// The ABORT status is set before throwing, so the catch block below keeps
						// it instead of replacing it with a generic ERROR status.
						throw LiveViewExceptionType.IMPORT_DATA_FAILURE_ABORT_POLICY.error(message);
					}
					// Can do the OVERRIDE
					else {
						LOGGER.debug("Overriding existing entity for '{}' with GUID '{}' as per the 'OVERRIDE' policy",
								resourceIdentifier, guid);
						// OVERRIDE records both the stored entity and the imported one, marked as
						// UPDATE, for the listeners.
						newCreations.add(new ImportedBaseModel(fetched, creatSaveHelperForImport(currentModel, true),
								ImportedBaseModel.STATE.UPDATE));
						continue;
					}
				}
				/*
				 * In case the entry is not found add to db
				 */
				else {

					LOGGER.debug("Importing the entity '{}' with GUID '{}' ", resourceIdentifier, guid);
					newCreations.add(new ImportedBaseModel(null, creatSaveHelperForImport(currentModel, false),
							ImportedBaseModel.STATE.ADD));
					LOGGER.debug("Imported the entity '{}' with GUID '{}' ", resourceIdentifier, guid);
				} // end of success scenario
			}

			connection.commit();
			LOGGER.info("Bulk import operation for '{}' completed with success", type);
			datatStatus = DataStatus.SUCCESS_INSTANCE();
			// newCreations will be not processed in case of commit failure (SQLException)
		} catch (SQLException | LiveViewException e) {
			String message = String.format("Importing data for '%s' failed. Cause: '%s' ", type, e.getMessage());
			LOGGER.info(message);
			// A status is only assigned here if none was set earlier. This preserves ABORT from
			// the policy check.
			if (datatStatus == null) {
				datatStatus = DataStatus.INSTANCE(DataStatus.STATUS.ERROR, message);
			}
			try {
				// The rollback undoes every row written in this batch, including entities imported
				// before the failing one.
				connection.rollback();
			} catch (SQLException e1) {
				LOGGER.warn(e1.getMessage());
			}
			LOGGER.info("Bulk import operation for '{}' failed", type);
		} finally {
			try {
				connection.setAutoCommit(true);
			} catch (SQLException e) {
				LOGGER.warn(e.getMessage());
			}
		}

		// currentDB should change before updating the server cache and notifying the
		// listeners
		if (datatStatus.getStatus() == DataStatus.STATUS.SUCCESS) {

			// ldmStore may be null. In that case no listeners are fired, but activation below
			// still runs.
			if (ldmStore != null) {
				ldmStore.handleFire(newCreations);
			}

			if (isActivateOnImport) {
				com.melnodor.liveview.server.core.Util.activateResources(newCreations);
			}
		}

		return datatStatus;
	}

	/**
	 * Returns the relevant object persisted in the db.
	 * 
	 * @param type
	 *            which is queried in the db for fetching the relevant object
	 *            identified by GUID
	 * 
	 * @param guid
	 * @return
	 * @throws LiveViewException
	 */
	private BaseModel check(ResourceType type, String guid) throws LiveViewException {

		String serializedAlertRule = null;
		if (type == LDMResources.ALERT) {
			serializedAlertRule = getAlert(guid);
			if (serializedAlertRule != null) {
				return new Alert(LiveViewServer.unMarshallAlertRule(serializedAlertRule));
			}
		} else if (type == LDMResources.WORKSPACE) {
			String serializedWorkSpace = getWorkspace(guid);
			if (serializedWorkSpace != null) {
				return new WorkSpace(LiveViewServer.unMarshallWorkSpace(serializedWorkSpace), null);
			}
		}
		return null;
	}

	/**
	 * Saves the <code>model</code> in the db. Workspaces are updated if
	 * <code>save</code> is true, otherwise added.
	 * 
	 * @param model
	 * @param save
	 * @throws LiveViewException
	 */
	private BaseModel creatSaveHelperForImport(BaseModel model, boolean save) throws LiveViewException {

		ResourceType type = model.getType();
		String guid = model.getGuid();

		if (type == LDMResources.ALERT) {

			AlertRule alertRule = ((Alert) model).getAlertRule();
			// The model's GUID is copied into the rule. Passing doNotTouchTime=true keeps the
			// created and last-updated times carried by the imported rule.
			alertRule.setGuid(guid);
			setAlert(guid, alertRule.getOwner(), alertRule, true);

		} else if (type == LDMResources.WORKSPACE) {

			WorkSpace workSpaceModel = (WorkSpace) model;
			WorkspaceJAXBObject workspaceJAXBObject = workSpaceModel.getWorkSpaceMetadata();

			// When save is true, the existing row with this GUID is overwritten: metadata, user
			// and blob. Otherwise a new row is inserted, and that fails if the GUID is already
			// present.
			if (save) {
				updateWorkspace(workspaceJAXBObject.getGuid(), workspaceJAXBObject.getCreator(),
						workSpaceModel.getSerializedJaxBWorkSpace(), workSpaceModel.getZippedWorkSpace());
			} else {
				addWorkspace(workspaceJAXBObject.getGuid(), workspaceJAXBObject.getCreator(),
						workSpaceModel.getSerializedJaxBWorkSpace(), workSpaceModel.getZippedWorkSpace());
			}

		}
		return model;
	}

	/** Workspace methods **/

	/**
	 * Store a workspace with the relevant <code>guid</code>, <code>user</code> and
	 * <code>workspace</code> in the db.
	 * 
	 * @param guid
	 * @param user
	 * @param metadata
	 * @param zippedWorkspaceInputStream
	 * @throws LiveViewException
	 */
	public synchronized void addWorkspace(String guid, String user, String metadata, InputStream zippedWorkspaceInputStream)
			throws LiveViewException {
		PreparedStatement prepStmt = null;
		// Metadata gets the same quote doubling as alerts, which getWorkspaces and getWorkspace
		// undo when reading. A null metadata throws NullPointerException here, before any SQL
		// runs.
		metadata = metadata.replace("'", "''");

		try {
			// VALUES is positional and follows TBL_WORKSPACE_SCHEMA order: GUID, Id, User,
			// Metadata, Workspace.
			prepStmt = getConnection().prepareStatement(String.format("INSERT INTO %s VALUES(?, ?, ?, ?, ?)", TBL_WORKSPACE));

			prepStmt.setString(1, guid);
			prepStmt.setLong(2, -1);
			prepStmt.setString(3, user);
			prepStmt.setClob(4, new StringReader(metadata));
			prepStmt.setBlob(5, zippedWorkspaceInputStream);

			prepStmt.executeUpdate();

			LOGGER.debug(Msg.format("AddWorkspace: Added workspace with id {0}", guid));

		} catch (SQLException e) {
			LOGGER.warn(e.getMessage(), e);
			throw new LiveViewException(H2SERVICE_EXCEPTION_CODE, e.getMessage());
		} finally {
			if (prepStmt != null) {
				try {
					prepStmt.close();
				} catch (SQLException e) {
					LOGGER.debug(e.getMessage(), e);
				}
			}
		}

	}

	/**
	 * Updates the workspace with <code>guid</code> and <code>user</code> in the db
	 * 
	 * @param guid
	 * @param user
	 * @param metadata
	 * @throws LiveViewException
	 */
	public synchronized void updateWorkspace(String guid, String user, String metadata) throws LiveViewException {
		PreparedStatement preparedStatement = null;
		metadata = metadata.replace("'", "''");

		try {
			preparedStatement = getConnection().prepareStatement(
					String.format("UPDATE %s SET METADATA=? WHERE GUID=? AND USER=? ", TBL_WORKSPACE));
			preparedStatement.setClob(1, new StringReader(metadata));
			preparedStatement.setString(2, guid);
			preparedStatement.setString(3, user);

			int rowUpdateCount = preparedStatement.executeUpdate();
			if (rowUpdateCount != 1) {
				throw new LiveViewException(H2SERVICE_EXCEPTION_CODE,
						Msg.format("Tried to update non-existing workspace id {0}", guid));
			}

			LOGGER.debug(Msg.format("UpdateWorkspace: Updated workspace with id {0}", guid));
		} catch (SQLException e) {
			LOGGER.warn(e.getMessage(), e);
			throw new LiveViewException(H2SERVICE_EXCEPTION_CODE, e.getMessage());
		} finally {
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					LOGGER.debug(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Updates the workspace with the <code>guid</code>, <code>user</code> and
	 * <code>workspace</code>.
	 * 
	 * @param guid
	 * @param user
	 * @param zippedWorkspaceInputStream
	 * @throws LiveViewException
	 */
	private synchronized void updateWorkspace(String guid, String user, String metadata,
			InputStream zippedWorkspaceInputStream) throws LiveViewException {
		PreparedStatement preparedStatement = null;
		metadata = metadata.replace("'", "''");

		try {
			preparedStatement = getConnection()
					.prepareStatement(String.format("UPDATE %s SET METADATA=?, USER=?, WORKSPACE=?  WHERE GUID=?", TBL_WORKSPACE));
			preparedStatement.setClob(1, new StringReader(metadata));
			preparedStatement.setString(2, user);
			preparedStatement.setBlob(3, zippedWorkspaceInputStream);
			preparedStatement.setString(4, guid);

			// Unlike the public overload, this one does not check the row count, so an unknown
			// GUID silently updates nothing.
			preparedStatement.executeUpdate();

			LOGGER.debug(Msg.format("UpdateWorkspace: Updated workspace with id {0}", guid));
		} catch (SQLException e) {
			LOGGER.warn(e.getMessage(), e);
			throw new LiveViewException(H2SERVICE_EXCEPTION_CODE, e.getMessage());
		} finally {
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					LOGGER.debug(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Gets all the workspaces for <code>user</code>. Gets all workspaces irrespective of <code>user</code> if <code>user</code> is null, empty or "*"
	 * 
	 * @param user
	 * @return
	 * @throws LiveViewException
	 */
	public List<String> getWorkspaces(String user) throws LiveViewException {

		PreparedStatement preparedStatement = null;
		List<String> ret = new ArrayList<>();
		try {
			// A null, empty or "*" user selects the workspaces of every user.
			if (user == null || user.isEmpty() || "*".equals(user)) {
				preparedStatement = getConnection().prepareStatement(String.format("SELECT %s FROM %s ", COLUMN_WS_METADATA, TBL_WORKSPACE));
			} else {
				preparedStatement = getConnection().prepareStatement(
						String.format("SELECT %s FROM %s WHERE %s = ? ", COLUMN_WS_METADATA, TBL_WORKSPACE, COLUMN_USER));
				preparedStatement.setString(1, user);
			}

			ResultSet rs = preparedStatement.executeQuery();
			while (rs.next()) {
				ret.add(rs.getString(1).replace("''", "'"));
			}
		} catch (SQLException e) {
			LOGGER.warn(e.getMessage(), e);
			throw new LiveViewException(H2SERVICE_EXCEPTION_CODE, e.getMessage());
		} finally {
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					LOGGER.warn(e.getMessage(), e);
				}
			}
		}

		return ret;
	}

	/**
	 * Returns the serialized workspace identified by the <code>guid</code>.
	 * 
	 * @param guid
	 * @return
	 * @throws LiveViewException
	 */
	public String getWorkspace(String guid) throws LiveViewException {
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = getConnection().prepareStatement(
					String.format("SELECT %s FROM %s WHERE %s = ? ", COLUMN_WS_METADATA, TBL_WORKSPACE, COLUMN_GUID));
			preparedStatement.setString(1, guid);
			return getSerializedLDMEntityHelper_singleResult(preparedStatement);
		} catch (SQLException e) {
			LOGGER.warn(e.getMessage(), e);
			throw new LiveViewException(H2SERVICE_EXCEPTION_CODE, e.getMessage());
		} finally {
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					LOGGER.debug(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Returns the zipped workspace which is identified by the <code>guid</code>.
	 * 
	 * @param guid
	 * @return
	 * @throws LiveViewException
	 */

	public InputStream getZippedWorkspace(String guid) throws LiveViewException {

		// quotes in the guid are doubled so it stays inside the SQL string literal
		String escapedGuid = String.valueOf(guid).replace("'", "''");
		// In the Msg.format pattern, '' gives one literal quote, so the GUID ends up quoted. For
		// example, a'b is escaped to a''b and gives WHERE GUID='a''b'. A null guid becomes the
		// text "null" through String.valueOf.
		return getZippedWorkspaceHelper(
				Msg.format("SELECT {0} FROM {1} WHERE {2}=''{3}'' ", COLUMN_WS_ZIPPED_WORKSPACE, TBL_WORKSPACE, COLUMN_GUID, escapedGuid));
	}

	/**
	 * Deletes the workspace identified by the <code>guid</code>.
	 * 
	 * @param guid
	 * @throws LiveViewException
	 *             if not exactly one workspace has been deleted
	 */
	public synchronized void deleteWorkspace(String guid) throws LiveViewException {
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = getConnection().prepareStatement(String.format("DELETE FROM %s WHERE GUID=? ", TBL_WORKSPACE));
			preparedStatement.setString(1, guid);

			int updateCount = preparedStatement.executeUpdate();

			// Zero deleted rows means the GUID is unknown, and that is reported as an error.
			if (updateCount != 1) {
				throw new LiveViewException(H2SERVICE_EXCEPTION_CODE,
						Msg.format("Tried to delete non-existing workspace id {0}", guid));
			}

			LOGGER.debug(Msg.format("DeleteWorkspace: deleted id ''{0}''", guid));
		} catch (SQLException e) {
			LOGGER.warn(e.getMessage(), e);
			throw new LiveViewException(H2SERVICE_EXCEPTION_CODE, e.getMessage());
		} finally {
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					LOGGER.debug(e.getMessage(), e);
				}
			}
		}
	}

	/****** main driver methods. *****/
	private void initializeTables() throws StreamBaseException {
		try (Statement statement = getConnection().createStatement()) {

			boolean newInstall = false;

			try {
				LOGGER.debug(String.format("%s H2 table %s", CONST_CREATING, TBL_SYSTEMINFO_NAME));
				statement.execute(String.format("CREATE TABLE %s %s", TBL_SYSTEMINFO_NAME, TBL_SYSTEMINFO_SCHEMA));

				// This is reached only if CREATE TABLE succeeded. An existing SystemInfo table
				// throws first, so the database is treated as an existing install.
				newInstall = true;
				LOGGER.debug(String.format("%s H2 table %s", CONST_CREATED, TBL_SYSTEMINFO_NAME));

			} catch (SQLException e) {
				// the table already exists, so this is not a new install
			}

			boolean tablesInitialized = false;
			if (newInstall) {
				String date = new Date().toString();
				statement.execute(String.format("INSERT INTO %s VALUES('Created','%s')", TBL_SYSTEMINFO_NAME, date));
				statement.execute(
						String.format("INSERT INTO %s VALUES('PersistenceVersion','%s')", TBL_SYSTEMINFO_NAME, PERSISTENCE_VERSION));

				// store the StreamBase version
				statement.execute(String.format("INSERT INTO %s VALUES('InitialStreamBaseVersion','%s')", TBL_SYSTEMINFO_NAME,
						Version.VERSION_STRING));

				// store the version of LiveView with which we started the db
				statement.execute(String.format("INSERT INTO %s VALUES('InitialLiveViewVersion', '%s')", TBL_SYSTEMINFO_NAME,
						Util.getVersionString()));
				LOGGER.debug(String.format("Current h2 db persistence version set to %s", PERSISTENCE_VERSION));
			} else {
				String dbVersion;
				try {
					// get persistence version from SystemInfo
					statement.executeQuery(String.format("SELECT VALUE FROM %s WHERE Key='PersistenceVersion'", TBL_SYSTEMINFO_NAME));
					ResultSet rs = statement.getResultSet();
					// If the PersistenceVersion row is missing, reading it fails. The catch below
					// turns that into a StreamBaseException, which makes start() fail.
					rs.first();
					dbVersion = rs.getString(1);
				} catch (Throwable t) {
					throw new StreamBaseException("H2Service: Problem getting persistence version from SystemInfo table");

				}

				// make sure current version is same as the version stated in SystemInfo
				if (!PERSISTENCE_VERSION.equals(dbVersion)) {
					// the only version upgrade migration supported is 1.0 --> 2.0
					if (dbVersion.equalsIgnoreCase(CONST_VERSION_ONE) && PERSISTENCE_VERSION.equalsIgnoreCase(CONST_VERSION_TWO)) {
						LOGGER.debug(String.format("Existing h2 db version is %s, upgrading the h2 db to %s", CONST_VERSION_ONE,
								CONST_VERSION_TWO));
						// A backup is taken before the migration, which drops and renames tables.
						backupDatabase();
						upgradeDatabase();
						// The upgrade has already created both tables in the new schema, so the
						// create step below is skipped.
						tablesInitialized = true;

					} else {
						throw new StreamBaseException(
								Msg.format("H2Service: this persistence version is {0}, but the storage is {1}",
										PERSISTENCE_VERSION, dbVersion));
					}
				}
			}

			// This runs on a new install and when the version matches. Create errors are swallowed
			// inside the helpers, so existing tables are kept as they are.
			if (!tablesInitialized) {
				createAlertsTable();
				createWorkspacesTable();
			}

			LOGGER.debug("Initialized LiveView H2 tables");
		} catch (SQLException e) {
			// A SQLException here is logged and rethrown, so start() fails.
			LOGGER.warn(e.getMessage(), e);
			throw new StreamBaseException(e.getMessage());
		}
	}

	/**
	 * Drops the table and display a warning if any exception occurs
	 * @param tableName of the table that needs to be dropped
	 * @throws SQLException
	 */
	private void droptable(String tableName) throws SQLException {
		Statement statement = getConnection().createStatement();
		try {
			LOGGER.debug(String.format("%s H2 table %s", CONST_DROPPING, tableName));
			// A failed drop is only logged. Upgrade steps that call this continue regardless.
			statement.execute(String.format("DROP TABLE %s", tableName));
			LOGGER.debug(String.format("%s H2 table %s", CONST_DROPPED, tableName));
		} catch (SQLException e) {
			LOGGER.warn(String.format("Exception while dropping H2 table %s: %s", tableName, e.getMessage()));
		} finally {
			statement.close();
		}
	}

	/**
	 * Creates alerts table, if it exits, then it is an no-op.
	 * @throws SQLException
	 */
	private void createAlertsTable() throws SQLException {
		Statement statement = getConnection().createStatement();
		try {
			LOGGER.debug(String.format("%s H2 table %s", CONST_CREATING, TBL_ALERT));
			// Any failure is taken to mean the table already exists, and the existing table is
			// used unchanged.
			statement.execute(String.format("CREATE TABLE %s %s", TBL_ALERT, TBL_ALERT_SCHEMA));
			LOGGER.debug(String.format("%s H2 table %s", CONST_CREATED, TBL_ALERT));
		} catch (SQLException e) {
			LOGGER.debug(String.format("Exception '%s' while creating %s, so using the existing %s table", e.getMessage(), TBL_ALERT,
					TBL_ALERT));
		} finally {
			statement.close();
		}

	}

	/**
	 * Creates workspaces table, if it exits, then it is an no-op.
	 * @throws SQLException
	 */
	private void createWorkspacesTable() throws SQLException {
		Statement statement = getConnection().createStatement();
		try {
			LOGGER.debug(String.format("%s H2 table %s", CONST_CREATING, TBL_WORKSPACE));
			// Any failure is taken to mean the table already exists, and the existing table is
			// used unchanged.
			statement.execute(String.format("CREATE TABLE %s %s", TBL_WORKSPACE, TBL_WORKSPACE_SCHEMA));
			LOGGER.debug(String.format("%s H2 table %s", CONST_CREATED, TBL_WORKSPACE));
		} catch (SQLException e) {
			LOGGER.debug(String.format("Exception '%s' while creating %s, so using the existing %s table", e.getMessage(), TBL_WORKSPACE,
					TBL_WORKSPACE));
		} finally {
			statement.close();
		}
	}

	/**
	 * Backs up the current h2 database
	 * @throws LiveViewException
	 */
	private void backupDatabase() throws LiveViewException {
		try {
			embeddedH2DB.backupData();
		} catch (IOException exception) {
			throw LiveViewExceptionType.STORAGE_EXCEPTION.error(exception.getMessage());
		}
	}

	/**
	 * Upgrades the database to current version
	 * @throws LiveViewException
	 */
	private void upgradeDatabase() throws LiveViewException {
		// need to do ordered migration hence calling them in below order
		LOGGER.info("Migrating H2 Db to be compatible with the LDM server");
		// Alerts are migrated first, then workspaces. The version row is written last, so it reads
		// 2.0 only when both migrations returned without throwing.
		upgradeAlerts();
		upgradeWorkspaces();
		upgradeVersion(CONST_VERSION_TWO);
	}

	/**
	 * Publishes alerts record after dropping the existing ones
	 * @throws LiveViewException if the storage operation fails
	 */
	private void upgradeAlerts() throws LiveViewException {

		try {

			// All alerts are read before the table is dropped and recreated with the new schema.
			// In the old table each row holds a serialized Request rather than a bare AlertRule.
			List<String> serializedRequests = getAlerts("*");
			droptable(TBL_ALERT);
			createAlertsTable();
			// Each migrated alert is given a fresh random GUID. Because it goes through the public
			// setAlert, its created and last-updated times are set to now.
			publishAlertsFromSerializedRequests(serializedRequests);

		} catch (SQLException e) {
			throw LiveViewExceptionType.STORAGE_EXCEPTION.error(e.getMessage());
		}
	}

	
	/**
	 * creates a temp table with old workspaces table and publishes old workspaces to the new workspace table.
	 * @throws LiveViewException if the storage operation fails
	 */
	private void upgradeWorkspaces() throws LiveViewException {

		String TBL_TEMP_WORKSPACE = "temp_workspace";

		try {
			// Old rows are read keyed by their legacy Id before the table is renamed. The renamed
			// copy keeps the zipped blobs readable by that Id while the new table is filled, and
			// it is dropped afterwards.
			Map<Long, String> serializedRequests = getWorkspacesforUpgrade("*");
			alterTableName(TBL_WORKSPACE, TBL_TEMP_WORKSPACE);
			createWorkspacesTable();
			publishWorkspacesFromSerializedRequests(serializedRequests, TBL_TEMP_WORKSPACE);
			droptable(TBL_TEMP_WORKSPACE);
		} catch (SQLException e) {
			throw LiveViewExceptionType.STORAGE_EXCEPTION.error(e.getMessage());
		}
	}

	/**
	 * Upgrades version table to the current version
	 * @param version
	 * @throws LiveViewException
	 */
	private void upgradeVersion(String version) throws LiveViewException {
		try (Statement statement = getConnection().createStatement()) {
			String sql = String.format("UPDATE %s SET VALUE='%s' where key='PersistenceVersion' ", TBL_SYSTEMINFO_NAME, version);

			statement.execute(sql);
			LOGGER.info(String.format("Upgraded H2 db to %s", version));
		} catch (SQLException e) {
			LOGGER.warn(String.format("H2 db update failed '%s' ", e.getMessage()), e);
			throw new LiveViewException(H2SERVICE_EXCEPTION_CODE, e.getMessage());
		}
	}

	/**
	 * Get the old workspaces which needs to published in the new TBL_WORKSPACE table along with the id which represent the row under the older version.
	 * @param user
	 * @return
	 * @throws LiveViewException
	 */
	private Map<Long, String> getWorkspacesforUpgrade(String user) throws LiveViewException {

		Statement statement = null;
		Map<Long, String> ret = new HashMap<>();
		try {
			String sql = String.format("SELECT %s, %s FROM %s ", COLUMN_ID, COLUMN_WS_METADATA, TBL_WORKSPACE);
			String predicate = "";
			// Unlike getWorkspaces, an empty user is not treated as "all" here. Only null or "*"
			// select every row.
			if (user != null && !"*".equals(user)) {
				predicate = "WHERE USER='" + user + "' ";
			}

			statement = getConnection().createStatement();
			statement.execute(sql + predicate);
			ResultSet rs = statement.getResultSet();
			while (rs.next()) {
				// This map is keyed by legacy Id, so if two rows share an Id, only the later one
				// read is kept.
				Long id = rs.getLong(1);
				String wsreq = rs.getString(2).replace("''", "'");
				ret.put(id, wsreq);
			}
		} catch (SQLException e) {
			LOGGER.warn(e.getMessage(), e);
			throw new LiveViewException(H2SERVICE_EXCEPTION_CODE, e.getMessage());
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					LOGGER.debug(e.getMessage(), e);
				}
			}
		}

		return ret;
	}

	/**
	 * publish alerts from serialized <code>AlertRule</code>s in <code>reqList</code>.
	 * 
	 * @param reqList
	 * @throws LiveViewException
	 */
	private void publishAlertsFromSerializedRequests(List<String> reqList) throws LiveViewException {
		Iterator<String> requestIterator = reqList.iterator();
		while (requestIterator.hasNext()) {
			Request request = LiveViewServer.unMarshallRequest(requestIterator.next());
			AlertRule alertRule = request.getSetAlertRule().getAlertRule();
			// Each migrated alert gets a new random GUID. The old identity is not carried over.
			final String guid = String.valueOf(UUID.randomUUID());
			alertRule.setGuid(guid);
			setAlert(guid, alertRule.getOwner(), alertRule);
		}
	}
	
	/**
	 * Publishes workspaces from serialized <code>Request</code>s in <code>reqMap<code>
	 * 
	 * @param reqMap
	 * @param backupTableName
	 * @throws LiveViewException
	 */
	private void publishWorkspacesFromSerializedRequests(Map<Long, String> reqMap, String backupTableName)
			throws LiveViewException {

		Iterator<Long> keyIterator = reqMap.keySet().iterator();
		while (keyIterator.hasNext()) {
			Long legacyId = keyIterator.next();
			Request request = LiveViewServer.unMarshallRequest(reqMap.get(legacyId));
			WorkspaceJAXBObject workSpace = request.getSetWorkspace().getWorkspaceJAXBObject();
			// Each migrated workspace gets a new random GUID, and the legacy Id is used only to
			// find its blob.
			final String guid = String.valueOf(UUID.randomUUID());
			workSpace.setGuid(guid);
			addWorkspace(guid, workSpace.getCreator(), LiveViewServer.marshallWorkSpace(workSpace),
					getZippedWorkspaceHelper(Msg.format("SELECT {0} FROM {1} WHERE {2}={3,number,#}",
							COLUMN_WS_ZIPPED_WORKSPACE, backupTableName, COLUMN_ID, legacyId)));
		}
	}

	
	/**
	 * Alters the table name for a table <code>from</code> to table <code>to</code>
	 * @param from table which needs tp be altered 
	 * @param to new table name
	 * @throws LiveViewException of the specifies table is not present and also as per the underlying SQLException
	 */
	private void alterTableName(String from, String to) throws LiveViewException {
		sqlStatementsExecutionHelper(String.format("ALTER TABLE %s RENAME TO %s", from, to));
		LOGGER.debug(String.format("%s TABLE from %s to %s", CONST_ALTERED, from, to));
	}

	/**
	 * Wrapper methods for executing the sqlstatements. Executes the sqlstatements and returns the update count
	 * @param sql statement that needs to be executed
	 * @return updateCount 
	 * @throws LiveViewException
	 */
	private int sqlStatementsExecutionHelper(String sql) throws LiveViewException {
		Statement statement = null;
		try {
			statement = getConnection().createStatement();
			statement.execute(sql);
			// For a statement that returns a result set, the update count is -1. alterTableName
			// ignores the value.
			return statement.getUpdateCount();
		} catch (SQLException e) {
			LOGGER.warn(e.getMessage(), e);
			throw new LiveViewException(H2SERVICE_EXCEPTION_CODE, e.getMessage());
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					LOGGER.debug(e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * Returns a string which is present in the single row. API to be used if only one object is expected.
	 * 
	 * @param preparedStatement
	 * @return
	 * @throws SQLException
	 */
	private String getSerializedLDMEntityHelper_singleResult(PreparedStatement preparedStatement) throws SQLException {

		// This stays null when no row matches. Callers such as check() rely on null to mean "not
		// found".
		String ret = null;
		ResultSet rs = preparedStatement.executeQuery();
		while (rs.next()) {
			// only one row is expected; if there are more, the last one is returned
			ret = rs.getString(1).replace("''", "'");
		}

		return ret;
	}

	/**
	 * Helper method that returns the inputstream of the requested blob.
	 * @param sql
	 * @return {@link InputStream}
	 * @throws LiveViewException
	 */
	private InputStream getZippedWorkspaceHelper(String sql) throws LiveViewException {

		Statement statement = null;
		try {
			statement = getConnection().createStatement();
			ResultSet rs = statement.executeQuery(sql);
			// The result of next() is not checked. When no row matches, getBlob throws a
			// SQLException, which is wrapped below.
			rs.next();

			Blob blob = rs.getBlob(1);
			return blob.getBinaryStream();
		} catch (SQLException e) {
			LOGGER.warn(e.getMessage(), e);
			throw new LiveViewException(H2SERVICE_EXCEPTION_CODE, e.getMessage());
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					LOGGER.debug(e.getMessage(), e);
				}
			}
		}
	}
}
