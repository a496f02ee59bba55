/*
 * Describes the `AggAccSnap` properties to the tooling. Each descriptor ties a property name to
 * the operator's matching getter and setter, so a name such as "tableName" depends on
 * `setTableName` and `getTableName` existing there. `cacheSize` and `doShadowTables` use
 * expression descriptors, and several entries are marked optional.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.operator.parameter.SBExpressionPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

public class AggAccSnapBeanInfo extends SBSimpleBeanInfo 
{

	/**
	 * These strings must match the bean property names derived from the operator's accessors.
	 */
	public static final String TABLE_NAME_PROPERTY = "tableName";
	public static final String LIVEVIEW_TABLE_NAME_PROPERTY = "liveviewName";
	public static final String DO_SHADOW_PROPERTY = "doShadowTables";
	public static final String CACHE_SIZE_PROPERTY = "cacheSize";
	public static final String CASE_INSENSITIVE_PROPERTY = "caseInsensitive";
	public static final String TABLE_SCHEMA_PROPERTY = "tableSchema";
	public static final String SHARED_CACHE_PARTNER_PROPERTY = "sharedCachePartner";

	/**
	 * The descriptors are returned in display order; "QueryParameter" is named literally and must
	 * match `setQueryParameter`.
	 */
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
	{
		SBPropertyDescriptor p[] =
		{

		new SBPropertyDescriptor(TABLE_NAME_PROPERTY, AggAccSnap.class)
			.displayName("QT Table Name")
			.description("The name of the QT table to use"),

			
		new SBPropertyDescriptor(LIVEVIEW_TABLE_NAME_PROPERTY, AggAccSnap.class)
			.displayName("LiveView Table Name")
			.description("The name of this LiveView table"),


		new SBExpressionPropertyDescriptor(DO_SHADOW_PROPERTY, 
				AggAccSnap.class, 0)
				.optional()
				.displayName("    Do Shadow Agg queries")
				.description("Add an aggregate expression that emits the min(CQSShardSequenceNumber)"),

      new SBPropertyDescriptor("QueryParameter", AggAccSnap.class)
      		.optional()
					.displayName("QueryParameter")
					.description("")
					.setUIHints(UIHints.create().setTab("")),
     
      new SBPropertyDescriptor(CASE_INSENSITIVE_PROPERTY, AggAccSnap.class)
      		.displayName("Case Insensitive indices")
					.description("")
					.setUIHints(UIHints.create().setTab("")),

      new SBPropertyDescriptor(TABLE_SCHEMA_PROPERTY, AggAccSnap.class)
        	.displayName("Table Schema")
        	.description("")
          .setUIHints(UIHints.create().setTab("")),

        	
		new SBExpressionPropertyDescriptor(CACHE_SIZE_PROPERTY, 
				AggAccSnap.class, 0)
				.optional()
				.displayName("Eval Cache Size")
				.description("The maximum size of the LRU eval cache"),
				
        	
        new SBPropertyDescriptor(SHARED_CACHE_PARTNER_PROPERTY, AggAccSnap.class)
          .optional()
        	  .displayName("Shared Cache Partner")
        	  .description("A key name for cache sharing - must be identical tables."),    	
		};
		return p;
	}
}
