/*
 * Holds an ordered, changeable list of SearchConditions. addCondition returns the new condition's
 * position for removeCondition, and removing one shifts every later position down by one, so a
 * previously returned index may then point at a different condition. getConditions returns a
 * read-only view that reflects later changes, and clone builds a new list from each condition's
 * name, operator and value.
 */
package com.melnodor.liveview.server.core.dashboard.search;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SearchQuery implements Cloneable {
  private List<SearchCondition> conditions = new LinkedList<SearchCondition>();

  public List<SearchCondition> getConditions() {
    return Collections.unmodifiableList(conditions);
  }

  public int addCondition(String name, SearchCondition.OPERATOR operator, Object value) {
    conditions.add(new SearchCondition(name, operator, value));
    return conditions.size() - 1;
  }

  public void removeCondition(int index) {
    conditions.remove(index);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("SearchQuery [parameters=");
    builder.append(conditions);
    builder.append("]");
    return builder.toString();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    SearchQuery clone = new SearchQuery();
    for (SearchCondition parameter : conditions) {
      clone.addCondition(parameter.getName(), parameter.getOperator(), parameter.getValue());
    }
    return clone;
  }
}
