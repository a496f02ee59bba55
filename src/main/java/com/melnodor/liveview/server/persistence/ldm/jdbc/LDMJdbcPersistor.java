/*
 * Adapts the generic JDBC model persistor to alert and workspace resources. An alert's rule is
 * marshalled into a blob in the content column and unmarshalled on read. A workspace's zipped
 * stream is bound and read as a blob, and any field whose type has the WorkspaceJAXBObject simple
 * name gets the workspace metadata marshalled into its own blob. The inherited `type` field picks
 * the branch in each override, so one instance serves one resource kind, and other kinds fall
 * through to the super class. An LDMSearchQuery flag lets result reading skip rows that fail
 * conversion.
 */
package com.melnodor.liveview.server.persistence.ldm.jdbc;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.internal.protocol.jaxb.WorkspaceJAXBObject;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.StorageSchema;
import com.melnodor.liveview.server.persistence.StorageSchema.Field;
import com.melnodor.liveview.server.persistence.ldm.LDMResources;
import com.melnodor.liveview.server.persistence.ldm.search.LDMSearchQuery;
import com.melnodor.liveview.server.persistence.ldm.util.Util_LDM;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.ldm.Alert;
import com.melnodor.liveview.server.persistence.model.ldm.WorkSpace;
import com.melnodor.liveview.server.persistence.model.util.DataConverter;
import com.melnodor.liveview.server.persistence.model.util.GetSetBasedPropertyAccessor;
import com.melnodor.liveview.server.persistence.model.util.JavaSerializationCloner;
import com.melnodor.liveview.server.persistence.model.util.ModelCloner;
import com.melnodor.liveview.server.persistence.search.SearchQuery;
import com.melnodor.liveview.server.persistence.store.jdbc.Content;
import com.melnodor.liveview.server.persistence.store.jdbc.JDBCModelPersistor;
import com.melnodor.sb.jdbc.DataSourceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDMJdbcPersistor extends JDBCModelPersistor
{
	private Logger logger = LoggerFactory.getLogger(LDMJdbcPersistor.class); 
	protected static final String TOKEN_AUTHOR = "author" ;
	/**
	 * Maps a field's data type class to candidate database type names. Both constructors register
	 * only WorkspaceJAXBObject, using the types recommended for Content, so lookups for any other
	 * class return null.
	 */
	private Map<Class<?>, List<String>> customMappings = new HashMap<>(); 
	
	/**
	 * Takes an open connection rather than data source info; LDMJdbcStore reaches it only through
	 * its deprecated factory method.
	 */
	@Deprecated
	public LDMJdbcPersistor(ResourceType resourceType, Connection connection, StorageSchema schema)
	{
		super(resourceType, new JavaSerializationCloner(), new GetSetBasedPropertyAccessor(),connection, schema);
		customMappings.put(WorkspaceJAXBObject.class, JDBCModelPersistor.getRecommendedDBTypes(Content.class));
	}

	public LDMJdbcPersistor(ResourceType resourceType,  DataSourceInfo dataSourceInfo, StorageSchema schema, boolean isActivateOnImport, LDMJdbcStore ldmJDBCStore)
	{
		super(resourceType, new JavaSerializationCloner(), new GetSetBasedPropertyAccessor(), dataSourceInfo, schema,isActivateOnImport, ldmJDBCStore);
		customMappings.put(WorkspaceJAXBObject.class, JDBCModelPersistor.getRecommendedDBTypes(Content.class));
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.melnodor.liveview.server.persistence.store.jdbc.JDBCModelPersistor#search(com.melnodor.liveview.server.persistence.search.SearchQuery, com.melnodor.liveview.server.persistence.model.util.DataConverter)
	 * 
	 * Before sending the search query to the super class' search method, this method calls the utility method 
	 * to clean and clone the search query. 
	 */
	@Override
	public List<BaseModel> search(SearchQuery searchQuery, DataConverter dataConverter) throws LiveViewException
	{
		SearchQuery clonedSearchObject = Util_LDM.cleanAndCloneSearchQuery(searchQuery);
		return super.search(clonedSearchObject, dataConverter);
	}

	@Override 
	protected BaseModel clone(BaseModel data, ModelCloner modelCloner) throws LiveViewException
	{
		// The zipped workspace is carried over by handing the original's getter result to the
		// clone's setter, not through the model cloner.
		BaseModel newData = super.clone(data, modelCloner);
		if(LDMResources.WORKSPACE == type)
		{
			((WorkSpace)newData).setZippedWorkSpace(((WorkSpace)data).getZippedWorkSpace());
		}
		return newData;
	}
	

	@Override
	protected String getDataType(Field field)
	{
		// A non-null type from the custom mapping wins; otherwise the super class chooses the
		// column type.
		String selectedDataType = getDataTypeFromCustomMapping(field);
		
		return selectedDataType != null ? selectedDataType : super.getDataType(field);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnodor.liveview.server.persistence.store.jdbc.JDBCModelPersistor#populateModel(java.sql.ResultSet, com.melnodor.liveview.server.persistence.model.util.DataConverter)
	 */
	@Override
	protected final BaseModel populateModel(ResultSet resultSet, DataConverter dataConverter) throws LiveViewException
	{
		BaseModel data = null;
		try
		{
			// Needs an accessible no-argument constructor on the resource class; if it is missing,
			// the failure surfaces as an entity creation error.
			data = (BaseModel)type.getClazz().newInstance();
		}
		catch (InstantiationException | IllegalAccessException e)
		{
			throw LiveViewExceptionType.JDBC_LIVEVIEW_ENTITY_CREATION_ERROR.error(e, new Object[]{e.getMessage()});
		}	
			
		// Alerts and workspaces fill content through the helpers below, then system fields. Any
		// other type discards the instance just created and lets the super class build the model.
		if(LDMResources.ALERT == type)
		{
			populateAlertContentData(data, resultSet);
			populateSystemFields(data, resultSet, dataConverter);
		}
		else if(LDMResources.WORKSPACE == type)
		{
			populateWorkspaceContentData(data, resultSet);
			populateSystemFields(data, resultSet, dataConverter);
		}
		else
		{
			data = super.populateModel(resultSet, dataConverter);
		}
		return data;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnodor.liveview.server.persistence.store.jdbc.JDBCModelPersistor#setContent(int, java.sql.PreparedStatement, com.melnodor.liveview.server.persistence.model.BaseModel, com.melnodor.liveview.server.persistence.model.util.DataConverter)
	 */
	@Override
	protected void setContent(int index, PreparedStatement statement, BaseModel data, DataConverter dataConverter) throws LiveViewException
	{
		if(LDMResources.WORKSPACE == type)
		{
			try
			{
				InputStream zippedWorkspaceStream = ((WorkSpace)data).getZippedWorkSpace();
				// Only a non-null stream is bound here; with a null stream nothing is set at this
				// index by this branch.
				if(zippedWorkspaceStream != null)
				{
					super.setBlob(statement, index, zippedWorkspaceStream);
				}
			}
			catch (SQLException e)
			{
				throw LiveViewExceptionType.JDBC_CONTENT_FIELD_SETTING_ERROR.error(e, new Object[]{data.getType(), data.getGuid(), e.getMessage()});
			}
		}
		else if(LDMResources.ALERT == type)
		{
			try
			{
				// Any Throwable from marshalling or binding is wrapped as a content setting error
				// carrying the model's type and id.
				super.setBlob(statement, index, LiveViewServer.marshallAlertRule(((Alert)data).getAlertRule()));
			}
			catch(Throwable e)
			{
				throw LiveViewExceptionType.JDBC_CONTENT_FIELD_SETTING_ERROR.error(new Object[]{data.getType(), data.getId(), e});
			}
		}
		else
		{
			super.setContent(index, statement, data, dataConverter);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnodor.liveview.server.persistence.store.jdbc.JDBCModelPersistor#getLiveViewEntitiesFromResultSet(com.melnodor.liveview.server.persistence.search.SearchQuery, java.sql.ResultSet, com.melnodor.liveview.server.persistence.model.util.DataConverter)
	 */
	@Override
	protected List<BaseModel> getLiveViewEntitiesFromResultSet(SearchQuery searchQuery, ResultSet resultSet,
			DataConverter dataConverter) throws LiveViewException
	{
		if(searchQuery instanceof LDMSearchQuery)
		{
			// With this flag set, a row whose conversion throws LiveViewException is logged and
			// skipped, while an SQLException from iterating the result set still aborts the read.
			if(((LDMSearchQuery)searchQuery).beCalmAndDoNotThrowExceptions)
			{
				List<BaseModel> resultList = new ArrayList<>();
				try
				{
					while(resultSet.next())
					{
						try
						{
							resultList.add(convert(resultSet, dataConverter));
						}
						// Swallow these exceptions
						catch(LiveViewException exception)
						{
							// Log the exception message
							logger.warn(exception.getMessage());
							// Do not throw these exceptions and continue processing the other elements of the result set.
						}
					}
				}
				catch(SQLException exception)
				{
					throw LiveViewExceptionType.JDBC_RESULT_SET_READING_ERROR.error(exception, new Object[]{searchQuery, exception.getMessage()});
				}
				// Null conversions are dropped. For example, with three rows where one throws and
				// one converts to null, the list holds one model.
				return resultList.stream().filter(entity -> entity != null).collect(Collectors.toList());
			}
		}
		return super.getLiveViewEntitiesFromResultSet(searchQuery, resultSet, dataConverter);
	}
	
	
	@Override
	protected void setFieldForPreparedStatement(PreparedStatement statement, int index,
			BaseModel data, Field field, DataConverter dataConverter)
					throws LiveViewException
	{
		// Matches on the simple class name, ignoring case, not on class identity. The bound value
		// is always the model's workspace metadata, so the model must be a WorkSpace.
		if(field.getDataType().getSimpleName().equalsIgnoreCase(WorkspaceJAXBObject.class.getSimpleName()))
		{
			try
			{
				super.setBlob(statement, index, LiveViewServer.marshallWorkSpace(((WorkSpace)data).getWorkSpaceMetadata()));
			}
			catch(SQLException e)
			{
				// The SQL failure becomes a storage error naming the field, resource type and
				// guid.
				throw LiveViewExceptionType.STORAGE_EXCEPTION.error(new Object[]{String.format("could not set field %s for %s[id=%s]. Underlying exception: %s", field.getName(), type, data.getGuid(), e.getMessage())});
			}
		}
		else
		{
			super.setFieldForPreparedStatement(statement, index, data, field, dataConverter);
		}
	}
	
	/*
	 * Workspace metadata fields are read from a blob and unmarshalled; all other
	 * fields are left to the super class.
	 * 
	 * (non-Javadoc)
	 * @see com.melnodor.liveview.server.persistence.store.jdbc.JDBCModelPersistor#parseValueFromResultSet(com.melnodor.liveview.server.persistence.StorageSchema.Field, java.sql.ResultSet, com.melnodor.liveview.server.persistence.model.util.DataConverter)
	 */
	@Override
	protected Object parseValueFromResultSet(Field field, ResultSet resultSet, DataConverter dataConverter)
			throws LiveViewException
	{
		try
		{
			if(field.getDataType().getSimpleName().equalsIgnoreCase(WorkspaceJAXBObject.class.getSimpleName()))
			{
				// The column name is the field name upper-cased; an absent blob yields null
				// without unmarshalling.
				Optional<String> wsjaxb = super.getBlobAsString(resultSet, field.getName().toUpperCase());
				if(!wsjaxb.isPresent())
				{
					return null;
				}
				return LiveViewServer.unMarshallWorkSpace(wsjaxb.get());
			}
		}
		catch(SQLException | IOException e)
		{
			throw LiveViewExceptionType.JDBC_SYSTEM_FIELDS_READING_ERROR.error(e, new Object[]{field.getName(), e.getMessage()});
		}
		// Reached only for fields that are not workspace metadata.
		return super.parseValueFromResultSet(field, resultSet, dataConverter);
	}

	@Override
	protected void preProcessBeforeInsertion(BaseModel data){}

	@Override
	protected String getLengthToPassAsParam(Field field,String pattern)
	{
		// Only the workSpaceMetadata field takes a length parameter, and only for the VARBINARY or
		// LONG VARBINARY patterns. For example, "VARBINARY(%s)" yields the configured workspace
		// length, while any other pattern or field yields null.
		if(field.getName().equalsIgnoreCase("workSpaceMetadata"))
		{
			if("LONG VARBINARY(%s)".equalsIgnoreCase(pattern) || "VARBINARY(%s)".equalsIgnoreCase(pattern))
			{
				return LiveViewProperties.SecondaryStorage.JDBC_WORKSPACE_META_VARBINARY_LENGTH;
			}
		}
		return null;
	}
	
	/**
	 * Populates the alert rule content field of the Alert object.
	 * @param data
	 * @param resultSet
	 * @throws LiveViewException
	 * 
	 */
	private void populateAlertContentData(BaseModel data, ResultSet resultSet ) throws LiveViewException
	{
		try
		{
			// Reads the upper-cased content column; an absent blob leaves the alert rule unset.
			// Any Throwable, unmarshalling failures included, becomes a content reading error.
			Optional<String> serialAlertData = super.getBlobAsString(resultSet, schema.getContentField().toUpperCase());
			if(serialAlertData.isPresent())
			{
				((Alert)data).setAlertRule(LiveViewServer.unMarshallAlertRule(serialAlertData.get()));
			}
		}
		catch(Throwable e)
		{
			throw LiveViewExceptionType.JDBC_CONTENT_FIELD_READING_ERROR.error(e, new Object[]{e.getMessage()});
		}
	}
	
	/**
	 * Populates the zipped workspace content onto the WorkSpace object. 
	 * @param data
	 * @param resultSet
	 * @throws LiveViewException 
	 */
	private void populateWorkspaceContentData(BaseModel data, ResultSet resultSet) throws LiveViewException
	{
		try{
			// A null content column leaves the zipped workspace unset without asking for a blob
			// stream.
			if(resultSet.getObject(schema.getContentField().toUpperCase())!=null)
			{
				Optional<InputStream> zipWorkspace = super.getBlob(resultSet, schema.getContentField().toUpperCase());
				if(zipWorkspace.isPresent())
				{
					((WorkSpace)data).setZippedWorkSpace(zipWorkspace.get());
				}
			}
		}
		catch(SQLException | IOException  e)
		{
			throw LiveViewExceptionType.JDBC_CONTENT_FIELD_READING_ERROR.error(e, new Object[]{e.getMessage()});
		}
	}
	
	private String getDataTypeFromCustomMapping(Field field)
	{
		String selectedType = null;
		try
		{
			// For any class other than WorkspaceJAXBObject the lookup passes a null candidate list
			// on to the super class. A lookup failure becomes an unchecked
			// IllegalArgumentException, which lets getDataType keep a signature without checked
			// exceptions.
			selectedType = super.getDBCompatibleType(field, customMappings.get(field.getDataType()));
		}
		catch(LiveViewException | SQLException e)
		{
			throw new IllegalArgumentException(String.format("The datatype[%s] of %s in %s is not known", field.getDataType().getName(), field.getName(), type.toString()));
		}
		return selectedType;
	}
}
