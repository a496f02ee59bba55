/*
 * Declares the two configurable properties of LastGoodRecordController, tableName and shards, with
 * their display names.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class LastGoodRecordControllerBeanInfo extends SBSimpleBeanInfo {

	public static final String TABLE_NAME_PROPERTY_NAME = "tableName";
	public static final String TABLE_NAME_DISPLAY_NAME = "Table Name";
	public static final String SHARDS_PROPERTY_NAME = "shards";
	public static final String SHARDS_DISPLAY_NAME = "Shards";
	
	
	/**
	 * The property names follow JavaBeans rules, so tableName binds to getTableName and
	 * setTableName, and shards to getShards and setShards.
	 */
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		return new SBPropertyDescriptor[] {
				new  SBPropertyDescriptor(
						TABLE_NAME_PROPERTY_NAME, LastGoodRecordController.class)
						.displayName(TABLE_NAME_DISPLAY_NAME),
				new  SBPropertyDescriptor(
						SHARDS_PROPERTY_NAME, LastGoodRecordController.class)
						.displayName(SHARDS_DISPLAY_NAME)
		};
	}
}
