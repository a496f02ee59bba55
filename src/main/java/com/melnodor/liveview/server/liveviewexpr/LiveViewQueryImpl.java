/*
 * Mutable LiveViewQuery filled in through setters, which parseQuery's walker calls before
 * finish(). Each has-method tests a default value: a null expression, an empty group-by list,
 * OrderDefinition.NONE, a limit of -1, or a temporal value of 0. setLimit(SBExpr) evaluates a
 * constant expression. setDelay converts a delay to milliseconds, enforces a 100 ms minimum and
 * stores the result as the temporal predicate.
 */
package com.melnodor.liveview.server.liveviewexpr;

import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class LiveViewQueryImpl implements LiveViewQuery {

	private final String originalQuery;
	private String table;
	private List<SBExpr> projectionExprs;
	private SBExpr predicateExpr;
	private SBExpr havingExpr;
	/**
	 * 0 means no temporal predicate; hasTemporalPredicate only tests for a value above 0.
	 */
	private long temporalPredicate = 0L;
	private List<SBExpr> groupByExprs = Collections.emptyList();
	private OrderDefinition orderDefinition = OrderDefinition.NONE;
	/**
	 * -1 means no limit; hasLimit requires a value above 0, so a limit of 0 also reads as none.
	 */
	private int limit = -1;
	private SBExpr limitExpr = null;
	private String timestampField;
	private SBExpr startExpr;
	private SBExpr endExpr;
	private String pivotField;
	private List<SBExpr> pivotAggExprs;
	private List<SBExpr> pivotValuesExprs;
	private LiveViewExprType exprType;
	/**
	 * Raw delay value and unit as given to setDelay; the milliseconds derived from them go to
	 * temporalPredicate.
	 */
	private long delayTime;
	private TimeUnit unit;
	private boolean done;
	
	/**
	 * The minimum allowed window (in milliseconds) that a delayed query must wait before returning.
	 */
	final static long MIN_ALLOWED_IN_MILLIS = 100L;
	
	@Override
	public LiveViewExprType getExprType() {
		return exprType;
	}

	public LiveViewQueryImpl(String stringRep) {
		this.originalQuery = stringRep;
	}

	@Override
	public String getOriginalQuery() {
		return originalQuery;
	}

	@Override
	public List<SBExpr> getProjectionExprs() {
		return projectionExprs;
	}

	@Override
	public OrderDefinition getRuntimeOrderDefinition() {
		return orderDefinition;
	}

	@Override
	public SBExpr getPredicateExpr() {
		return predicateExpr;
	}

	@Override
	public SBExpr getHavingExpr() {
		return havingExpr;
	}

	@Override
	public List<SBExpr> getGroupByExprs() {
		return groupByExprs;
	}

	@Override
	public SBExpr getWindowStartSBExpr() {
		return startExpr;
	}

	@Override
	public SBExpr getWindowEndSBExpr() {
		return endExpr;
	}

	@Override
	public List<SBExpr> getPivotValueExprs() {
		return pivotValuesExprs;
	}

	@Override
	public List<SBExpr> getPivotAggExprs() {
		return pivotAggExprs;
	}

	@Override
	public String getTable() {
		return table;
	}

	@Override
	public boolean hasPredicate() {
		return predicateExpr != null;
	}

	@Override
	public boolean hasHaving() {
		return havingExpr != null;
	}

	@Override
	public boolean hasTemporalPredicate() {
		return temporalPredicate > 0;
	}

	@Override
	public long getTemporalPredicateComponent() {
		return temporalPredicate;
	}

	@Override
	public boolean hasGroupBy() {
		return !groupByExprs.isEmpty();
	}

	@Override
	public boolean hasOrderBy() {
		return !orderDefinition.isEmpty();
	}

	@Override
	public boolean hasLimit() {
		return limit > 0;
	}

	@Override
	public int getLimit() {
		return limit;
	}

	public SBExpr getLimitExpr() {
		return limitExpr;
	}

	@Override
	public boolean hasTimeWindowedPredicate() {
		return timestampField != null;
	}

	@Override
	public String getTimestampField() {
		return timestampField;
	}

	@Override
	public boolean hasPivot() {
		// A pivot counts only when aggregate expressions exist; a pivot field alone does not.
		return pivotAggExprs != null && !pivotAggExprs.isEmpty();
	}

	@Override
	public String getPivotField() {
		return pivotField;
	}

	public void setExprType(LiveViewExprType type) {
		exprType = type;
	}

	public void setProjection(List<SBExpr> projExpr) {
		projectionExprs = projExpr;
	}

	public void setTableName(String table) {
		this.table = table;
	}

	public void setPredicate(SBExpr expr) {
		predicateExpr = expr;
	}

	public void setHaving(SBExpr expr) {
		this.havingExpr = expr;
	}

	public void setTemporalPredicate(long millis) {
		this.temporalPredicate = millis;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Binds against the builtin typecheck environment only, so the expression cannot refer to
	 * fields. It must be a static number, which intValue truncates (10.7 gives 10). ExprExceptions
	 * are rethrown as they are and other failures are wrapped. limitExpr is set only after the
	 * limit is stored.
	 */
	public void setLimit(SBExpr expr) throws ExprException {
		ExprContext ctxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());

		try {
			AggregateExpr bound = expr.bindSingle(ctxt);
			if (!bound.isStaticallyEvaluatable())
				throw new ExprException(
						"LIMIT expression has to be statically evaluatable",
						Location.NOWHERE);

			Object val = bound.getStaticValue();
			// A null static value makes getClass throw, and the generic catch below wraps that as
			// an ExprException.
			if (!Number.class.isAssignableFrom(val.getClass()))
				throw new ExprException(
						"LIMIT expression has to evaluate to a number, got: "
								+ expr, Location.NOWHERE);
			limit = ((Number) val).intValue();

		} catch (ExprException e) {
			throw e;
		} catch (Exception e) {
			throw new ExprException(LocatedString.wrap(
					"Error evaluating LIMIT expression " + expr,
					Location.NOWHERE), e);
		}
		limitExpr = expr;
	}

	public void setTimeWindow(String whenField, SBExpr startExpr, SBExpr endExpr) {
		timestampField = whenField;
		this.startExpr = startExpr;
		this.endExpr = endExpr;
	}

	public void setGroupByExprs(List<SBExpr> exprs) {
		groupByExprs = exprs;
	}

	public void setOrderBy(OrderDefinition orderDef) {
		this.orderDefinition = orderDef;
	}

	public void setPivot(String pivotField, List<SBExpr> aggExprs, List<SBExpr> values) {
		this.pivotField = pivotField;
		this.pivotAggExprs = aggExprs;
		this.pivotValuesExprs = values;

	}

	/**
	 * Shared US-locale formatter, so grouping and digits do not follow the JVM default locale.
	 */
	final static DecimalFormat formatter = (DecimalFormat)NumberFormat.getInstance(Locale.US);
	/**
	 * a string representation of {@link #MIN_ALLOWED_IN_MILLIS}.
	 * Note that this may not match the Locale.Default of the JVM that this 
	 * library is being used in - as such we hardcode it to Locale.US        
	 */
	final static String MIN_ALLOWED_IN_MILLIS_REP;
	static{
		
		DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
		formatter.setDecimalFormatSymbols(symbols);
		
		// Formats the 100 ms minimum once, for use in setDelay's error message.
		MIN_ALLOWED_IN_MILLIS_REP = formatter.format(MIN_ALLOWED_IN_MILLIS);
	}
	
	
	/**
	 * The unit must be an exact TimeUnit name after uppercasing: "seconds" works, while "second"
	 * makes valueOf throw IllegalArgumentException. delayTime and unit are assigned before the
	 * checks below, so they keep a rejected value. Example: ("2", "SECONDS") gives 2000 ms and is
	 * accepted; ("50", "MILLISECONDS") gives 50 and is rejected.
	 */
	public void setDelay(String num, String unit) {
		delayTime = Long.parseLong(num);
		this.unit = TimeUnit.valueOf(unit.toUpperCase(Locale.ROOT));
		
		switch (this.unit) {
		case MICROSECONDS:
		case NANOSECONDS:
            throw new StreamBaseRuntimeException(this.unit + " is not supported."); 
		default:
			long inMillis = this.unit.toMillis(delayTime);
			// The "equivalent of" clause is added only for non-millisecond units, e.g. "0 SECONDS"
			// is reported as 0 MILLISECONDS.
			if (inMillis < MIN_ALLOWED_IN_MILLIS)
				throw new StreamBaseRuntimeException(Msg.format("Delayed time of \"{0}\""  //$NON-NLS-1$ 
				        + (this.unit != TimeUnit.MILLISECONDS ? ", which is equivalent of \"{1} MILLISECONDS\", " : " ") //$NON-NLS-1$ //$NON-NLS-2$ 
				        + "is smaller than the minimum allowed window of \"{2} MILLISECONDS\"",  //$NON-NLS-1$
				        num + " " + unit, NumberFormat.getInstance(Locale.US).format(inMillis), MIN_ALLOWED_IN_MILLIS_REP));       //$NON-NLS-1$ 

			// The delay becomes the temporal predicate, so hasTemporalPredicate turns true for any
			// accepted delay.
			temporalPredicate = inMillis;
		}
	}

	public void finish() {
		done = true;

	}

	public long getDelayTime() {
		return delayTime;
	}

	public TimeUnit getTimeUnit() {
		return unit;
	}

}
