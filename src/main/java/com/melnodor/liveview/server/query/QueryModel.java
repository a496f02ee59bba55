package com.melnodor.liveview.server.query;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewQueryLanguage;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.OrderDefinition;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.util.FunctionalCopier;
import com.melnodor.sb.Schema;

import java.util.List;

/**
 * Base class for a user supplied query
 * 
 */
public interface QueryModel {
	/**
	 * Marks the absence of a row limit. It is an int, unlike the long time values.
	 */
	public static final int NO_LIMIT = -1;

	/**
	 * This value is an impossible one for the Start of any queries, but for 'end', indicates query is 'forever'
	 */
	public static final long NO_TIME_PREDICATE = 0;

	/**
	 * Validate the query model against the appropriate table. 
	 * 
	 * @param table target table for the query
	 * @param validateWithTS <code>true</code> if your context supports timestamps, and <code>false</code>
	 *        otherwise
	 * @throws LiveViewException
	 */
	public void validate(CatalogedTable table, boolean validateWithTS) throws LiveViewException;

	/**
	 * Once the query is parsed and validated, this function will return the Query schema<br>
	 * To get the Key, value and timestamp schema of this query use the following methods
	 * <ul>
	 * <li>{@link #getKeySchema()}</li>
	 * <li>{@link #getDataFields()}</li>
	 * </ul>
	 */
	public Schema getSchema();

	public String getTable();

	public boolean isAggQuery();
	public boolean isCalcColumnQuery();
	public boolean isPivotQuery();

	public String getProjection();
	public String getPredicate();
	public String getDisplayablePredicate();
	public boolean hasPredicate();
	public String getHaving();
	public boolean hasHaving();

	/**
	 * @return true if both start and end times have been provided by the client, and are not
	 * 		'forever'
	 */
	public boolean hasTemporalPredicate();

	/**
	 * Following values are possible based on the {@link #getQueryType()}:
	 * <ul>
	 * <li>If {@link LiveViewQueryType#LQLCLAUSE}, returned value is undefined</li>
	 * <li>{@link LiveViewQueryType#LVSECLAUSE} and the user query has a Time Filter,
	 *     return the start time in <b>MILLISECONDS</b> is returned </li>
	 * <li>If {@link LiveViewQueryType#LVSECLAUSE} and the user query has a Limit N filter, then
	 *     the end time is returned, in <b>MILLISECONDS</b></li>
	 * </ul>
	 *@throws UnsupportedOperationException if not {@link LiveViewQueryType#LVSECLAUSE} or not
	 * 		{@link #hasTemporalPredicate()} for the user query
	 * @return the appropriate component of the user specified temporal predicate. 
	 */
	public long getTemporalPredicateComponent() throws UnsupportedOperationException;
	
	/**
	 * Type of the query
	 */
	public LiveViewQueryType getQueryType();

	// No-arg methods throws UnsupportedOperationException if the field doesn't exist
	public boolean hasGroupBy();
	/**
	 * Call the matching has-method first, since these getters may throw
	 * UnsupportedOperationException when the clause is absent.
	 */
	public List<String> getGroupBy() throws UnsupportedOperationException;
	public boolean hasOrderBy();
	public OrderDefinition getOrderDefinition() throws UnsupportedOperationException;
	public boolean hasLimit();
	public int getLimit() throws UnsupportedOperationException;

	/**
	 * @return <CODE>true</CODE> if the query has explicit timestamp predicate,
	 * <code>false</code> otherwise.
	 */
	public boolean hasTimeWindowedPredicate();

	/**
	 * @return String containing the start of the timestamp predicate if the query had explicit timestamp
	 * predicate, either as a start time or a limit n.
	 * @throws UnsupportedOperationException If the query had no timestamp predicate
	 */
	public String getWindowStartExpr() throws UnsupportedOperationException;

	/**
	 * @return String containing the end of the timestamp predicate if the query had explicit timestamp
	 * predicate, either as an end time or a limit n. 
	 * @throws UnsupportedOperationException If the query had no timestamp predicate
	 */
	public String getWindowEndExpr() throws UnsupportedOperationException;

	/**
	 * Declared to throw like the window expressions, so not every query has a timestamp field.
	 */
	public String getTimestampField() throws UnsupportedOperationException;

	public boolean hasPivot();
	public LiveViewQueryLanguage getQueryLanguage();

	/**
	 * Get the pivot aggregate expression in case of LQL or pivot query
	 * @return the expression
	 */
	public String getPivotAggExpression();

	/**
	 * For Pivot Query, get the pivot field
	 * 
	 * @return the pivot field
	 */
	public String getPivotField();

	/**
	 * For Pivot Query, get the column values to select for the pivot query
	 * 
	 * @return values to select, separated by ,
	 */
	public String getPivotValues();

	/**
	 * Returns a <b>COPY</b> of key field as List of String<br>
	 * For Queries which were created using <code>QueryExpressionParser</code>,
	 * the keys returned for aggregations would be the columns on which the aggregations are applied.
	 * 
	 * @return {@link List} of {@link String} of key fields
	 */
	public List<String> getKeyFields();

	public Schema getKeySchema();

	public Schema getFullSchema();
	public List<String> getDataFields();

	public CatalogedTable getCatalogedTable();

	/**
	 * The copier is tied to a result and flat schema pair, and setTupleCopier takes the same pair.
	 */
	public FunctionalCopier getTupleCopier(Schema resultSchema2, Schema flatSchema);
	public void setTupleCopier(Schema resultSchema2, Schema flatSchema, FunctionalCopier copier);

}
