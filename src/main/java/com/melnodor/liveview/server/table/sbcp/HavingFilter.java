/*
 * Turns a query's HAVING clause into a row test. build compiles the clause against the projection
 * schema into a calculator. apply evaluates that calculator on each projected tuple and reads its
 * first field as a truth value.
 */
package com.melnodor.liveview.server.table.sbcp;

import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.query.QueryModelImpl;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.qt.runtime.SECFactory;
import com.melnodor.sb.qt.runtime.SimpleExprsCalculator;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HavingFilter implements Function<Tuple, Boolean> {
	private static final Logger LOG = LoggerFactory.getLogger(HavingFilter.class);

	final SimpleExprsCalculator calculator;

	private HavingFilter(SimpleExprsCalculator createCacheCalculator) {
		this.calculator = createCacheCalculator;
	}

	/**
	 * Shared filter that passes every row; used when a query has no HAVING clause.
	 */
	public static final Function<Tuple,Boolean> S_TRUE = (x) -> true;
	
	/**
	 * Returns S_TRUE when there is no HAVING clause; otherwise compiles the clause's string form
	 * over the projection schema, which only QueryModelImpl exposes.
	 */
	static Function<Tuple, Boolean> build(QueryModel query, Schema projection) {
		if(query.hasHaving()) {
			if (query instanceof QueryModelImpl) {
				QueryModelImpl impl = (QueryModelImpl)query;
				SBExpr ss = impl.getHavingExpr();
				HavingFilter hf = new HavingFilter(SECFactory.createCacheCalculator(ss.getStringRep(), projection, projection.getFieldCount(), null));
				return hf;
			} else {
				LOG.error("Unknown QueryType: {}", query.getClass().getCanonicalName());
				assert(false);
				return null;
			}
		} else {
			return S_TRUE;
		}
	}
	
	@Override
	public Boolean apply(Tuple in) {
		try {
			Tuple t = calculator.calculateWithTuple(in, null);
			Object ish = t.getField(0);
			// A result counts as true unless it is null, Boolean.FALSE, the integer 0 or the empty
			// string; for example 0 gives false and "x" gives true.
			return ish != null && ish != Boolean.FALSE && !ish.equals(0) && !ish.equals("");
		} catch (TupleException | EvalException | CloneNotSupportedException e) {
			LOG.info("Exception occured applying HAVING clause", e);
			// Evaluation failures are logged at info level and yield false, rejecting the row.
			return Boolean.FALSE;
		}
	}
}
