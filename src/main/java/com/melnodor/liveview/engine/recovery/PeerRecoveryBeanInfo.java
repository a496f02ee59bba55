/*
 * Describes the tableName property of `PeerRecovery` to the design environment, shown as "Table
 * Name".
 */
package com.melnodor.liveview.engine.recovery;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class PeerRecoveryBeanInfo extends SBSimpleBeanInfo
{
	public static final String TABLE_NAME_PROPERTY = "tableName";

	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
		throws IntrospectionException
	{
		// The property name must match the `getTableName`/`setTableName` pair, and the same name
		// is used in `PeerRecovery`'s typecheck error.
		SBPropertyDescriptor[] descriptors = new SBPropertyDescriptor[] {
			new SBPropertyDescriptor(TABLE_NAME_PROPERTY, PeerRecovery.class)
				.displayName("Table Name")
				.description("")
		};

		return descriptors;
	}
}
