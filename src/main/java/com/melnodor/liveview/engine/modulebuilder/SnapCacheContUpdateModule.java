/*
 * Generates the text of the continuous-update module, SnapCacheContUpdate.sbapp. The template is
 * read once and kept in a static field shared by every instance. setDataSchema supplies the
 * selected fields. build then registers two replacement strings of XML set elements with
 * BaseModule: INSERT_VALUE copies each field from the input, and UPDATE_VALUE keeps the old value
 * where the input is null. setTemplatename and setDataSchema must be called before build.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Module for SnapCacheContUpdateModule. This module is used to do the continuous update part.
 * 
 *
 */
public class SnapCacheContUpdateModule extends BaseModule {
	
	//A static filed, it is going be shared by all SnapCacheContUpdateModule Instances.
	private static String template = null;
	
	//the schema of the fields selected from the original Table
	private HashMap<String, Tuple> dataSchemaMap = null;
	/**
	 * Field order here sets the order of the generated set elements. The map keyed by Fieldname
	 * keeps only the last tuple for a duplicated name.
	 */
	private List<Tuple> dataSchema=null;
	
	/**
	 * Mapping keys that build registers; they name the template placeholders replaced by the
	 * generated strings.
	 */
	private static final String INSERT_VALUE = "INSERT_VALUE";
	private static final String UPDATE_VALUE = "UPDATE_VALUE";

	public SnapCacheContUpdateModule(Resource resource){
		super(resource);
	}
	
	/**
	 * Returns null until setTemplatename has succeeded on some instance.
	 */
	@Override
	protected String getTemplate()
	{
		return template;
	}
	
	/**
	 * The first successful call fixes the template for every instance. A later call with a
	 * different name is ignored, because template is already non-null.
	 */
	public void setTemplatename(String templatename) throws ResourceNotFoundException, IOException, StreamBaseException{
		if(null == template){
			template = this.readTemplateAsString(templatename);
		}
	} 
	
	@Override
    public void setDataSchema(List<Tuple> dataSchema)
    {
        this.dataSchema = dataSchema;
        dataSchemaMap = new HashMap<String, Tuple>();
        for(Tuple field : dataSchema)
        {
            try {
            	dataSchemaMap.put(field.getString("Fieldname"), field);
            } catch (NullValueException e) {
            	throw new RuntimeException(e);
            } catch (TupleException e) {
            	throw new RuntimeException(e);
            }
        }
    }

	/**
	 * Mappings are cleared first so that a repeated build replaces the earlier strings instead of
	 * adding to them. dataSchema must already be set, or size() fails.
	 */
	public void build() throws NullValueException, TupleException {
		super.clearMapping();

		// Values are read from the stream named "input".
		super.addMapping(INSERT_VALUE, getInsertKeyValue("input", true));
        super.addMapping(UPDATE_VALUE, getUpdateKeyValue());
	}
	
	/**
	 * Builds one set element per field as coalesce(input.X, old.X), so a null input value keeps
	 * the stored row's value. For example, input.Price null and old.Price 5 leave Price at 5.
	 * Fifteen fixed CQS and underscore fields come first, then the data fields in schema order.
	 * Unlike the insert list, this one sets neither _MaxRecordsLimit nor _InClientView.
	 */
	private String getUpdateKeyValue() throws NullValueException, TupleException
	{
		int size = dataSchema.size();
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("                    <set field=\"CQSSequenceNumber\">").append("coalesce(input.CQSSequenceNumber, old.CQSSequenceNumber)").append("</set>\n");
		sb.append("                    <set field=\"CQSServerID\">").append("coalesce(input.CQSServerID, old.CQSServerID)").append("</set>\n");
		sb.append("                    <set field=\"CQSErrorCode\">").append("coalesce(input.CQSErrorCode, old.CQSErrorCode)").append("</set>\n");
		sb.append("                    <set field=\"CQSMessageType\">").append("coalesce(input.CQSMessageType, old.CQSMessageType)").append("</set>\n");
		sb.append("                    <set field=\"CQSMatchNumber\">").append("coalesce(input.CQSMatchNumber, old.CQSMatchNumber)").append("</set>\n");
		sb.append("                    <set field=\"CQSScopeTransition\">").append("coalesce(input.CQSScopeTransition, old.CQSScopeTransition)").append("</set>\n");
		sb.append("                    <set field=\"_DueTime\">").append("coalesce(input._DueTime, old._DueTime)").append("</set>\n");
		sb.append("                    <set field=\"_ArrivalTime\">").append("coalesce(input._ArrivalTime, old._ArrivalTime)").append("</set>\n");
		sb.append("                    <set field=\"_DelayedMilliSeconds\">").append("coalesce(input._DelayedMilliSeconds, old._DelayedMilliSeconds)").append("</set>\n");
		sb.append("                    <set field=\"_Time\">").append("coalesce(input._Time, old._Time)").append("</set>\n");
		sb.append("                    <set field=\"_SnapshotType\">").append("coalesce(input._SnapshotType, old._SnapshotType)").append("</set>\n");
		sb.append("                    <set field=\"_OrderBy\">").append("coalesce(input._OrderBy, old._OrderBy)").append("</set>\n");
		sb.append("                    <set field=\"_Direction\">").append("coalesce(input._Direction, old._Direction)").append("</set>\n");
		sb.append("                    <set field=\"CQSElapsedTime\">").append("coalesce(input.CQSElapsedTime, old.CQSElapsedTime)").append("</set>\n");
		sb.append("                    <set field=\"_ShardNumber\">").append("coalesce(input._ShardNumber, old._ShardNumber)").append("</set>\n");

		String temp = null;
		for(int i=0; i<size; i++){
			// Field "Price" produces: set field="Price" with coalesce(input.Price, old.Price).
			temp = dataSchema.get(i).getString("Fieldname");
			sb.append("                    <set field=\"").append(temp).append("\">");
			
			sb.append("coalesce(input.").append(temp).append(", old.").append(temp).append(")</set>\n");
		}
		
		return sb.toString();
	}
	
	
    /**
     * Builds one set element per field, copied straight from srcObject. There are sixteen copied
     * fixed fields plus _InClientView set to false, then the data fields in schema order.
     */
    private String getInsertKeyValue(String srcObject, boolean allowOverride) throws NullValueException, TupleException
	{
		int size = dataSchema.size();
		
		StringBuffer sb = new StringBuffer();

		//the Snapshot fields are undefined. Setting all these fields to input or constant.

		sb.append("                    <set field=\"CQSServerID\">").append(srcObject).append(".CQSServerID</set>\n");
		sb.append("                    <set field=\"CQSSequenceNumber\">").append(srcObject).append(".CQSSequenceNumber</set>\n");
		sb.append("                    <set field=\"CQSMessageType\">").append(srcObject).append(".CQSMessageType</set>\n");
		sb.append("                    <set field=\"CQSMatchNumber\">").append(srcObject).append(".CQSMatchNumber</set>\n");
		sb.append("                    <set field=\"CQSScopeTransition\">").append(srcObject).append(".CQSScopeTransition</set>\n");
		sb.append("                    <set field=\"CQSErrorCode\">").append(srcObject).append(".CQSErrorCode</set>\n");
		sb.append("                    <set field=\"_DueTime\">").append(srcObject).append("._DueTime</set>\n");
		sb.append("                    <set field=\"_ArrivalTime\">").append(srcObject).append("._ArrivalTime</set>\n");
		sb.append("                    <set field=\"_DelayedMilliSeconds\">").append(srcObject).append("._DelayedMilliSeconds</set>\n");
		sb.append("                    <set field=\"_MaxRecordsLimit\">").append(srcObject).append("._MaxRecordsLimit</set>\n");
		sb.append("                    <set field=\"_SnapshotType\">").append(srcObject).append("._SnapshotType</set>\n");
		sb.append("                    <set field=\"_Time\">").append(srcObject).append("._Time</set>\n");
		sb.append("                    <set field=\"_OrderBy\">").append(srcObject).append("._OrderBy</set>\n");
		sb.append("                    <set field=\"_Direction\">").append(srcObject).append("._Direction</set>\n");
		sb.append("                    <set field=\"CQSElapsedTime\">").append(srcObject).append(".CQSElapsedTime</set>\n");
		sb.append("                    <set field=\"_ShardNumber\">").append(srcObject).append("._ShardNumber</set>\n");
		sb.append("                    <set field=\"_InClientView\">").append("false</set>\n");

		String temp = null;
		for(int i = 0; i<size; i++){
			// With srcObject "input", field "Price" produces: set field="Price" with input.Price.
			temp = dataSchema.get(i).getString("Fieldname");
			sb.append("                    <set field=\"").append(temp).append("\">");
			sb.append(srcObject).append(".").append(temp).append("</set>\n");
		}
		
		return sb.toString();
	}
    
    @Override
    public String filename() {
        return "SnapCacheContUpdate.sbapp";
    }

}
