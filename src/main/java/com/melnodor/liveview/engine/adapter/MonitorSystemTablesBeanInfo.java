/*
 * Declares the three parameters of MonitorSystemTables: the directory for log files, an optional
 * alternate connection URI and an optional proxy service name, the last two meant to be left empty
 * for local monitoring.
 */
package com.melnodor.liveview.engine.adapter;

import com.melnodor.sb.operator.parameter.SBExpressionPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class MonitorSystemTablesBeanInfo extends SBSimpleBeanInfo
{	
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException 
	{
		// Each name must match a getter and setter pair on MonitorSystemTables; for example,
		// MonitorPath maps to getMonitorPath and setMonitorPath.
		SBPropertyDescriptor[] p = { 
			    		
				new SBExpressionPropertyDescriptor("MonitorPath", MonitorSystemTables.class, 0)
				.displayName("Monitor files path")
				.description(""),
				
				new SBExpressionPropertyDescriptor("MonitorURI", MonitorSystemTables.class, 0)
				.displayName("Alternate URI")
				.description("Use if you want to monitor a remote LV, otherwise leave empty")
				.optional(),
				
				new SBExpressionPropertyDescriptor("ProxyServiceName", MonitorSystemTables.class, 0)
				.displayName("Proxy Service Name")
				.description("Use if you want to proxy through a FE in a remote LV cluster, otherwise leave empty")
				.optional()
				
		};
		return p;
	}


}
