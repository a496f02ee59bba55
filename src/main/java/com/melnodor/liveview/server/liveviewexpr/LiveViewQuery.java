/*
 * Read-only view of a parsed LiveView query: its table, projection, predicate, having, group-by,
 * order, limit, time window, temporal component and pivot parts. Optional parts come with
 * has-methods, alongside the original text and whether the query is a SELECT or a DELETE.
 */
package com.melnodor.liveview.server.liveviewexpr;

import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.qt.runtime.OrderDefinition;

import java.util.List;

public interface LiveViewQuery {

	public static enum LiveViewExprType {
		SELECT, DELETE;
	}

	String getTable();

	List<SBExpr> getProjectionExprs();

	SBExpr getPredicateExpr();

	boolean hasPredicate();

	SBExpr getHavingExpr();

	boolean hasHaving();

	boolean hasTemporalPredicate();

	long getTemporalPredicateComponent();

	boolean hasGroupBy();

	List<SBExpr> getGroupByExprs();

	boolean hasOrderBy();

	OrderDefinition getRuntimeOrderDefinition();

	boolean hasLimit();

	int getLimit();

	boolean hasTimeWindowedPredicate();

	String getTimestampField();

	SBExpr getWindowStartSBExpr();

	SBExpr getWindowEndSBExpr();

	boolean hasPivot();

	List<SBExpr> getPivotAggExprs();

	String getPivotField();

	List<SBExpr> getPivotValueExprs();

	String getOriginalQuery();

	LiveViewExprType getExprType();
}
