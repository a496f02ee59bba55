/*
 * Describes the configurable properties of the AccessorQuery operator to the operator framework's
 * bean introspection. Each public constant holds a property name. getPropertyDescriptorsChecked
 * pairs those names with AccessorQuery.class to build descriptors that carry the display name, the
 * description and the optional flag shown to users. A property name written once in a constant
 * stays the same wherever that constant is used.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.operator.parameter.SBExpressionPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * Extends the framework's simple bean-info base; its only override is the checked descriptor
 * method below.
 */
public class AccessorQueryBeanInfo extends SBSimpleBeanInfo {

	/** The table name Id property (value <code>"tableName"</code>) */
	public static final String TABLE_NAME_PROPERTY = "tableName";

	/** The order direction property (Ascending or Descending) (value <code>"sortOrder"</code>) */
	public static final String ORDER_DIRECTION_PROPERTY = "sortOrder";

	/** The order force (sort hint) property (value <code>"orderforce"</code>) */
	public static final String ORDER_FORCE_PROPERTY = "orderforce";

	/** The sort key property (value <code>"sortKey"</code>) */
	public static final String SORT_KEY_PROPERTY = "sortKey";

	/** The eval cache size property (value <code>"cacheSize"</code>) */
	public static final String CACHE_SIZE_PROPERTY = "cacheSize";

	/** The copy input property (value <code>"copyInput"</code>) */
	public static final String COPY_INPUT_PROPERTY = "copyInput";

	/** The handle time windows property (value <code>"handleTimeWindow"</code>) */
	public static final String TIME_WINDOW_PROPERTY = "handleTimeWindow";

	/** The aggregate queries property (value <code>"doAggExprs"</code>) */
	public static final String DO_AGG_PROPERTY = "doAggExprs";

	/** The add shadow table agg property (value <code>"doShadowTables"</code>) */
	public static final String DO_SHADOW_PROPERTY = "doShadowTables";

	/** The shared cache partner property (value <code>"sharedCachePartner"</code>) */
	public static final String SHARED_CACHE_PARTNER_PROPERTY = "sharedCachePartner";
	
	/**
	 * Builds a fresh array on each call, and the order of the entries is the order in which the
	 * properties are returned. Any IntrospectionException raised while a descriptor is built
	 * propagates to the caller, so no partial array is ever returned.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		// Only the first four entries (table name, sort order, sort hint and sort field) are left
		// required; every later entry is marked optional. Eval Cache Size and Do Shadow Agg use
		// the expression descriptor with a 0 argument. The rest use the plain descriptor,
		// including QueryParameter, whose name has no constant here and which gets an empty
		// description and an empty tab hint.
		SBPropertyDescriptor[] result = {
			new SBPropertyDescriptor(TABLE_NAME_PROPERTY,AccessorQuery.class) 
			.displayName("Table Name")
			.description("The name of the table to use"),

			new SBPropertyDescriptor(ORDER_DIRECTION_PROPERTY, AccessorQuery.class)
			.displayName("Sort Order")
			.description("ASCEND or increasing, DESCEND or decreasing, sorted by key field"),

			new SBPropertyDescriptor(ORDER_FORCE_PROPERTY, AccessorQuery.class)
			.displayName("Sort Hint")
			.description("FREE only sorts if no computational cost. ALWAYS sorts no matter what the cost."),

			new SBPropertyDescriptor(SORT_KEY_PROPERTY, AccessorQuery.class)
			.displayName("Sort Field")
			.description("The name of the field to sort on"),

			new SBExpressionPropertyDescriptor(CACHE_SIZE_PROPERTY, AccessorQuery.class, 0).optional()
			.displayName("Eval Cache Size")
			.description("The maximum size of the LRU eval cache"),

			new SBPropertyDescriptor(SHARED_CACHE_PARTNER_PROPERTY, AccessorQuery.class)
			.optional()
			.displayName("Shared Cache Partner")
			.description("A key name for cache sharing - must be identical tables."),
			
			new SBPropertyDescriptor(COPY_INPUT_PROPERTY, AccessorQuery.class)
			.optional()
			.displayName("Copy Input Tuple")
			.description("Copy the entire input tuple to every output tuple"),

			new SBPropertyDescriptor(TIME_WINDOW_PROPERTY, AccessorQuery.class)
			.optional()
			.displayName("Handle Time Window")
			.description("Need extra timestamp NOW as query parameter"),

			new SBPropertyDescriptor(DO_AGG_PROPERTY, AccessorQuery.class)
			.optional()
			.displayName("Do Aggregate queries")
			.description("Do aggregrate processing and ignore order by"),

			new SBExpressionPropertyDescriptor(DO_SHADOW_PROPERTY, AccessorQuery.class, 0).optional()
			.displayName("    Do Shadow Agg queries")
			.description("Add an aggregate expression that emits the min(CQSShardSequenceNumber)"),

			
			new SBPropertyDescriptor("QueryParameter", AccessorQuery.class)
					.displayName("QueryParameter")
					.description("")
					.optional()
					.setUIHints(UIHints.create().setTab("")),

		};

		return result;
	}
}
