/*
 * Emits one query tuple built from its configured properties once an input tuple reports ready,
 * and ignores every other input. typecheck uses the querySchema property as the output schema, so
 * it must be set beforehand. processTuple fills that schema's command, id, predicate, time window,
 * projection and group-by fields from the string properties. The sentQuery flag makes the emission
 * one-shot for the operator's lifetime.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.liveview.engine.recovery.GetRecoveryPeer;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

public class AggAccMakeQuery extends Operator implements Parameterizable
{

	public static final long serialVersionUID = 1407438830970L;

	private Logger logger = getLogger();

	private String cqsConnectionID;
	private String cqsQueryID;
	private String groupby;
	private String projection;
	private String predicate;
	private String timeField;
	private String timeStart;
	private String timeEnd;

	private Schema querySchema;
	/**
	 * Set true before the tuple is built, so even if group-by parsing then fails, later inputs
	 * trigger no further attempt.
	 */
	private boolean sentQuery = false;
	private String displayName = "Simple Make query operator";

	// Query Schema
	private static final String PREDICATE_NAME = "_PredicateExpr";
	private static final String AGGEXPRS_NAME = "_AggExpr";
	private static final String GROUPBY_NAME = "_GroupBy";
	private static final String QUERY_ID_NAME = "CQSQueryID";
	private static final String CONNECTION_ID_NAME = "CQSConnectionID";
	private static final String COMMAND_NAME = "_Command";
	private static final String TIMEWINDOW_START_NAME = "_WindowStartTimeExpr";
	private static final String TIMEWINDOW_END_NAME = "_WindowEndTimeExpr";
	private static final String TIMEWINDOW_FIELD_NAME = "_TimestampField";

	public AggAccMakeQuery()
	{
		setPortHints(1, 1);
		setDisplayName(displayName);
		setShortDisplayName(getClass().getSimpleName());
		// An empty group-by means no _GroupBy list is set in the query.
		setGroupBy("");

	}

	public void typecheck() throws TypecheckException
	{
		requireInputPortCount(1);

		// The output schema is whatever querySchema holds; processTuple sets its fields by name.
		setOutputSchema(0, querySchema);
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
	{
		if (sentQuery)
		{
			return;
		}

		// Tuples arriving while the ready flag is false are dropped without effect.
		boolean isReady = tuple.getBoolean(GetRecoveryPeer.ISREADY_FIELD);
		if (!isReady)
		{
			return;
		}
		sentQuery = true;

		// produce a query tuple and stop.
		Tuple t = querySchema.createTuple();
		t.setInt(COMMAND_NAME, 4);
		t.setString(CONNECTION_ID_NAME, cqsConnectionID);
		t.setString(QUERY_ID_NAME, cqsQueryID);
		t.setString(PREDICATE_NAME, predicate);
		// Empty time settings are sent as null rather than as empty strings.
		t.setString(TIMEWINDOW_FIELD_NAME, Util.isEmpty(timeField) ? null : timeField);
		t.setString(TIMEWINDOW_START_NAME, Util.isEmpty(timeStart) ? null : timeStart);
		t.setString(TIMEWINDOW_END_NAME, Util.isEmpty(timeEnd) ? null : timeEnd);
		// Projection is left unset when empty.
		if (!Util.isEmpty(projection))
		{
			t.setString(AGGEXPRS_NAME, projection);
		}
		if (!Util.isEmpty(groupby))
		{
			List<SBExpr> parsedGroupBy;
			try
			{
				// Group-by text is parsed as an expression list, and each expression's toString
				// form becomes one list entry, so text with two comma-separated expressions yields
				// a list of two strings.
				parsedGroupBy = ExprUtil.parseExprList(groupby);
			} catch (Exception e)
			{
				// A parse failure is logged with the connection and query ids and rethrown; with
				// sentQuery already true, no query is ever sent.
				logger.warn(Msg.format("Failed to create query for {0} {1}", cqsConnectionID, cqsQueryID), e);
				throw new StreamBaseException(e);
			}
			String[] groupbyArray = new String[parsedGroupBy.size()];
			int i = 0;
			for (SBExpr sbe : parsedGroupBy)
			{
				groupbyArray[i++] = sbe.toString();
			}
			t.setList(GROUPBY_NAME, Arrays.asList(groupbyArray));
		}
		sendOutput(0, t);
		return;
	}

	@Override
	public void init() throws StreamBaseException
	{
		super.init();
	}

	@Override
	public void shutdown()
	{
	}

	/**
	 * @param cqsConnectionID the cqsConnectionID to set
	 */
	public void setCqsConnectionID(String cqsConnectionID)
	{
		this.cqsConnectionID = cqsConnectionID;
	}

	/**
	 * @return the cqsConnectionID
	 */
	public String getCqsConnectionID()
	{
		return cqsConnectionID;
	}

	/**
	 * @param cqsQueryID the cqsQueryID to set
	 */
	public void setCqsQueryID(String cqsQueryID)
	{
		this.cqsQueryID = cqsQueryID;
	}

	/**
	 * @return the cqsQueryID
	 */
	public String getCqsQueryID()
	{
		return cqsQueryID;
	}

	/**
	 * @param groupby the groupby to set
	 */
	public void setGroupBy(String groupby)
	{
		this.groupby = groupby;
	}

	/**
	 * @return the groupby
	 */
	public String getGroupBy()
	{
		return groupby;
	}

	/**
	 * @param projection the projection to set
	 */
	public void setProjection(String projection)
	{
		this.projection = projection;
	}

	/**
	 * @return the projection
	 */
	public String getProjection()
	{
		return projection;
	}

	/**
	 * @param Predicate the Predicate to set
	 */
	public void setPredicate(String Predicate)
	{
		this.predicate = Predicate;
	}

	/**
	 * @return the Predicate
	 */
	public String getPredicate()
	{
		return predicate;
	}

	/**
	 * @param TimeField the TimeField to set
	 */
	public void setTimeField(String TimeField)
	{
		this.timeField = TimeField;
	}

	/**
	 * @return the TimeField
	 */
	public String getTimeField()
	{
		return timeField;
	}

	/**
	 * @param TimeBegin the TimeBegin to set
	 */
	public void setTimeBegin(String TimeBegin)
	{
		this.timeStart = TimeBegin;
	}

	/**
	 * @return the TimeBegin
	 */
	public String getTimeBegin()
	{
		return timeStart;
	}

	/**
	 * @param TimeEnd the TimeEnd to set
	 */
	public void setTimeEnd(String TimeEnd)
	{
		this.timeEnd = TimeEnd;
	}

	/**
	 * @return the TimeEnd
	 */
	public String getTimeEnd()
	{
		return timeEnd;
	}

	/**
	 * @param querySchema the querySchema to set
	 */
	public void setQuerySchema(Schema querySchema)
	{
		this.querySchema = querySchema;
	}

	/**
	 * @return the querySchema
	 */
	public Schema getQuerySchema()
	{
		return querySchema;
	}

}
