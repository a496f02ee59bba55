package com.melnodor.liveview.server.persistence.search;

import java.io.Serializable;

/**
 * One condition of a {@link SearchQuery}: the name of a field, an operator and the value to
 * compare with. {@link OPERATOR#IN} takes a collection of values. The name can be changed, so a
 * store can map a field name onto its own (for example user onto author).
 */
public class SearchCondition implements Serializable {

	private static final long serialVersionUID = 5167417436154379022L;

	public enum OPERATOR {
		EQUAL_TO, NOT_EQUAL_TO, GREATER_THAN, GREATER_THAN_EQUAL_TO, LESS_THAN, LESS_THAN_EQUAL_TO, CONTAINS, IN
	}

	private String name;
	private final OPERATOR operator;
	private final Object value;

	public SearchCondition(String name, OPERATOR operator, Object value) {
		this.name = name;
		this.operator = operator;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public OPERATOR getOperator() {
		return operator;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + " " + operator + " " + value;
	}
}
