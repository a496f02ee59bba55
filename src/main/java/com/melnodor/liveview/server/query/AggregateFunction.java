package com.melnodor.liveview.server.query;

import com.melnodor.sb.CompleteDataType;

/**
 * A function mapping between {@link ParsedAggregateExpr} and
 * {@link CompleteDataType} for column type mapping since aggregate
 * functions have a unique data type than the datatypes that are part of column
 * of the table on which the aggregate functions are applied
 * 
 *
 */
public enum AggregateFunction {
	/**
	 * Every function, COUNT included, reports a double result regardless of the column type.
	 */
	AVG("avg", CompleteDataType.forDouble()),
	COUNT("count", CompleteDataType.forDouble()),
	SUM("sum", CompleteDataType.forDouble()),
	MIN("min", CompleteDataType.forDouble()),
	MAX("max", CompleteDataType.forDouble()),
	
	// No function name assigned
	FIRSTNONNULLVAL("", CompleteDataType.forDouble()),
	FIRSTVAL("", CompleteDataType.forDouble()),
	LAGVAL("", CompleteDataType.forDouble()),
	LASTNONNULLVAL("", CompleteDataType.forDouble()),
	LASTVAL("", CompleteDataType.forDouble()),
	PRODUCT("", CompleteDataType.forDouble()),
	SUMOFSQUARES("", CompleteDataType.forDouble());
	
	private final CompleteDataType type;
	private final String name;
	
	private AggregateFunction(String name, CompleteDataType type) {
		this.name = name;
		this.type = type;
	}
	
	/**
	 * Case insensitive lookup by function name
	 * 
	 * @return the matching function, or null if none matches
	 */
	static AggregateFunction find(String name) {
		// The first match in declaration order wins, and a null name returns null.
		for (AggregateFunction f : values()) {
			if (f.name.equalsIgnoreCase(name)) {
				return f;
			}
		}
		return null;
	}
	
	CompleteDataType getType() {
		return type;
	}
	
	String getName() {
		return name;
	}
}
