/*
 * Describes the recovery-peer operator's three configurable properties, each with a display name,
 * for the StreamBase property framework.
 */
package com.melnodor.liveview.engine.recovery;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class  GetRecoveryPeerBeanInfo extends SBSimpleBeanInfo {
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		// Each name matches an accessor pair on GetRecoveryPeer; "schema0" pairs with
		// getSchema0/setSchema0, the schema compared against each peer's table schema.
		SBPropertyDescriptor[] descriptors = { 
				new SBPropertyDescriptor("TableName", GetRecoveryPeer.class)
				.displayName("Table Name").description(""),
				new SBPropertyDescriptor("InitialRecoveryList", GetRecoveryPeer.class)
				.displayName("Initial Recovery List").description(""),
				new SBPropertyDescriptor("schema0", 
						GetRecoveryPeer.class)
				.displayName("Internal Table Schema"),
		};
		return descriptors;
	}
}
