/*
 * Describes the two editable properties of GetTableSize, TableName and SizeFieldName. Each name
 * maps to the matching getter and setter pair, getTableName/setTableName and
 * getSizeFieldName/setSizeFieldName, on that class.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class GetTableSizeBeanInfo extends SBSimpleBeanInfo {

	public GetTableSizeBeanInfo() {
		super();
	}

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		SBPropertyDescriptor [] p = {
			new SBPropertyDescriptor("TableName", GetTableSize.class)
				.displayName("Table Name")
				.description("The name of the Table in this parallel module"),

			new SBPropertyDescriptor("SizeFieldName", GetTableSize.class)
				.displayName("Size Field Name")
				.description("The name of the field to include in the output schema that contains the size value"),
		};
		return p;
	}

}
