/*
 * Base for one parsed select-list item: keeps its source token and optional alias, while
 * subclasses supply its text, result type and whether it aggregates; toString() returns
 * asString().
 */
package com.melnodor.liveview.server.query;

import com.melnodor.sb.CompleteDataType;

public abstract class ParsedExpr {
	private final Lexer.Token token;
	protected String alias;
	
	ParsedExpr(Lexer.Token token) {
		this.token = token;
	}
	
	final void setAlias(String alias) {
		this.alias = alias;
	}
	
	final String getAlias() {
		return alias;
	}
	
	abstract String asString();
	
	abstract CompleteDataType getType();
	
	public abstract boolean isAggregate();
	
	final Lexer.Token getToken() {
		return token;
	}

	@Override
	public final String toString() {
		return asString();
	}
}
