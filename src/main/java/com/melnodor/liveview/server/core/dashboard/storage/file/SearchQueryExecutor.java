/*
 * Decides whether a model matches a `SearchQuery`. The constructor groups the query's conditions
 * by property name, and `isAcceptable` requires that for each name at least one of its conditions
 * holds, so conditions on the same name are joined by OR and different names by AND. Each
 * condition reads its property through `ModelPropertyAccessor` and applies its operator. A null
 * query, or one with no conditions, accepts every model.
 */
package com.melnodor.liveview.server.core.dashboard.storage.file;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.ModelPropertyAccessor;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class SearchQueryExecutor {

    private SearchQuery query;
    private ModelPropertyAccessor propertyAccessor;
    /**
     * Property name to the conditions on that property, kept in query order within each name.
     */
    private Map<String, List<OperatorEvaluator>> evaluators;

    SearchQueryExecutor(SearchQuery query, ModelPropertyAccessor propertyAccessor) {
        this.query = query;
        this.propertyAccessor = propertyAccessor;
        this.evaluators = new HashMap<>();
        parse();
    }

    private void parse() {
        // With nothing parsed, `evaluators` stays empty and `isAcceptable` returns true.
        if (query == null || query.getConditions().isEmpty()) {
            return;
        }
        List<OperatorEvaluator> opEvaluators;
        for (SearchCondition param : query.getConditions()) {
            String name = param.getName();
            opEvaluators = evaluators.get(name);
            if (opEvaluators == null) {
                opEvaluators = new LinkedList<OperatorEvaluator>();
                evaluators.put(name, opEvaluators);
            }
            opEvaluators.add(new OperatorEvaluator(param));
        }
    }

    /**
     * For example, conditions status=A, status=B and owner=x accept a model when its status is A
     * or B and its owner is x. Once one condition on a name holds, the rest on that name are
     * skipped, so their errors never surface.
     */
    boolean isAcceptable(BaseModel data) throws Exception {
        for (List<OperatorEvaluator> opEvaluators : evaluators.values()) {
            boolean ok = false;
            for (OperatorEvaluator operatorEvaluator : opEvaluators) {
                ok = ok || operatorEvaluator.evaluate(data);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    class OperatorEvaluator {

        SearchCondition parameter;

        OperatorEvaluator(SearchCondition parameter) {
            this.parameter = parameter;
        }

        public boolean evaluate(BaseModel data) throws Exception {
            // The property is read once, and any accessor failure propagates to the caller.
            Object inValue = propertyAccessor.get(data, parameter.getName());
            switch (parameter.getOperator()) {
                case EQUAL_TO:
                    // Two nulls count as equal. Otherwise `equals` decides, so an Integer 5 does
                    // not match a Long 5.
                    if (inValue == null && parameter.getValue() == null) {
                        return true;
                    }
                    if (inValue == null || parameter.getValue() == null) {
                        return false;
                    }
                    return inValue.equals(parameter.getValue());
                case NOT_EQUAL_TO:
                    // Gives exactly the inverse of `EQUAL_TO` for every pair of values, nulls
                    // included.
                    if (inValue == null && parameter.getValue() == null) {
                        return false;
                    }
                    if (inValue == null || parameter.getValue() == null) {
                        return true;
                    }
                    return !inValue.equals(parameter.getValue());
                case IN:
                    @SuppressWarnings("unchecked")
                    Collection<Object> pValueList = (Collection<Object>) parameter.getValue();
                    if (pValueList == null || pValueList.isEmpty()) {
                        throw new IllegalArgumentException("No values specified for IN operator for " + parameter.getName());
                    }
                    return pValueList.contains(inValue);
                case GREATER_THAN:
                    // Range operators only compare two numbers, and a null or non-numeric value on
                    // either side gives false. Both sides become doubles, so an Integer 5 compares
                    // above a Long 4.
                    if (!(inValue instanceof Number && parameter.getValue() instanceof Number)) {
                        return false;
                    }
                    double inDblValue = ((Number) inValue).doubleValue();
                    double paramDblValue = ((Number) parameter.getValue()).doubleValue();
                    return inDblValue > paramDblValue;
                case GREATER_THAN_EQUAL_TO:
                    if (!(inValue instanceof Number && parameter.getValue() instanceof Number)) {
                        return false;
                    }
                    inDblValue = ((Number) inValue).doubleValue();
                    paramDblValue = ((Number) parameter.getValue()).doubleValue();
                    return inDblValue >= paramDblValue;
                case LESS_THAN:
                    if (!(inValue instanceof Number && parameter.getValue() instanceof Number)) {
                        return false;
                    }
                    inDblValue = ((Number) inValue).doubleValue();
                    paramDblValue = ((Number) parameter.getValue()).doubleValue();
                    return inDblValue < paramDblValue;
                case LESS_THAN_EQUAL_TO:
                    if (!(inValue instanceof Number && parameter.getValue() instanceof Number)) {
                        return false;
                    }
                    inDblValue = ((Number) inValue).doubleValue();
                    paramDblValue = ((Number) parameter.getValue()).doubleValue();
                    return inDblValue <= paramDblValue;
                default:
                    // Any other operator fails, and the calling store logs the error and skips
                    // that model.
                    throw new UnsupportedOperationException(parameter.getOperator() + " not supported yet");
            }
        }
    }
}
