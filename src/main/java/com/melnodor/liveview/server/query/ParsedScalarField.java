/*
 * A plain column reference whose alias starts as its own name; getType() reads the type from the
 * schema field passed to setField(), so that call must come before getType().
 */
package com.melnodor.liveview.server.query;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

/**
 * A scalar value is a column without aggregate functions
 * 
 *
 */
public final class ParsedScalarField extends ParsedExpr {
	private final String name;
	private Schema.Field field;
	
	ParsedScalarField(Lexer.Token token, String name) {
		super(token);
		this.name = name;
		setAlias(name);
	}

	void setField(Schema.Field field) {
		this.field = field;
	}

	@Override
	String asString() {
		return this.name;
	}

	@Override
	CompleteDataType getType() {
		return field.getCompleteDataType();
	}
	
	@Override
	public boolean isAggregate() {
		return false;
	}
}
