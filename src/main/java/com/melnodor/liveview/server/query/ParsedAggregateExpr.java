/*
 * An aggregate call in a select list, such as sum(price) AS total: asString() rebuilds that text
 * from the function's name, the raw argument text and the alias, and getType() reports the
 * function's type rather than the column's.
 */
package com.melnodor.liveview.server.query;

import com.melnodor.sb.CompleteDataType;

/**
 * Specification extension for aggregate functions 
 * 
 */
public final class ParsedAggregateExpr extends ParsedExpr {
	private final AggregateFunction function;
	private final String expr;
	
	ParsedAggregateExpr(Lexer.Token token, AggregateFunction function, String expr) {
		super(token);
		this.function = function;
		this.expr = expr;
	}
	
	String getExpr() {
		return expr;
	}

	@Override
	String asString() {
		return this.function.getName() + "(" + this.expr + ")" + (this.alias != null ? " AS " + this.alias : "");
	}

	@Override
	CompleteDataType getType() {
		return function.getType();
	}

	@Override
	public boolean isAggregate() {
		return true;
	}
}
