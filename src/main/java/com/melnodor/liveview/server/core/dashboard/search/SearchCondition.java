package com.melnodor.liveview.server.core.dashboard.search;

/**
 * One filter condition of a {@link SearchQuery}: a field name, an operator and the value to compare
 * with. {@link OPERATOR#IN} takes a collection of values.
 */
public class SearchCondition {

  public enum OPERATOR {
    EQUAL_TO, NOT_EQUAL_TO, GREATER_THAN, GREATER_THAN_EQUAL_TO, LESS_THAN, LESS_THAN_EQUAL_TO, CONTAINS, IN
  }

  private final String name;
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
