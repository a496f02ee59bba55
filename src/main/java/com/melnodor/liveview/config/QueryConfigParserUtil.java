package com.melnodor.liveview.config;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import org.apache.commons.lang3.StringUtils;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Static helpers that validate pivot value and pivot aggregate expressions and rewrite them into
 * one SELECT projection.
 */
public class QueryConfigParserUtil {

    static final String patternIncrementAliasForPivotValues = "_%s";
    static final String patternIncrementAliasForAggregateExpression = "expr_%s";

    static final String patternLiteralToExpression = "%s=%s";
    static final String patternTwoStringsConcat = "%s%s";
    static final String patternTwoStringConcatUsingUnderscore = "%s_%s";
    static final String patternCommaSeparator = ", ";
    static final String patternUnderscore = "_";

    /**
     * Pivot values and pivot aggregate expression list contain aliases.
     *
     * Please make sure only expression list are sent to this method. That is
     * alias are not generated in this method. They are given as an input to this method.
     *
     * @param aggregateExpressionList
     *            List of Aggregate expressions Ex: ["Sum(Quantity) AS positive_money",
     *            "Avg(Percent) AS percentage"]
     * @param pivotValuesList
     *            List of Pivot values Ex: ["flightId = 11" AS _11, "flightId = 22" AS _22]
     * @param tableSchema
     *            tableSchema of the input table on which Pivot is applied.
     * @param useGroupByFields
     *            If true, then prefix the group by fields
     * @param groupby
     *            Group by fields
     * @return returns SELECT projection containing all pivot combinations. Ex:
     *         Sum(CASE WHEN flightId = 11 THEN Quantity ELSE 0 END) AS
     *         positive_money_11, Sum(CASE WHEN flightId = 22 THEN Quantity ELSE
     *         0 END) AS positive_money_22, Avg(CASE WHEN flightId = 11 THEN
     *         Percent ELSE 0 END) AS percentage_11, Avg(CASE WHEN flightId = 22
     *         THEN Percent ELSE 0 END) AS percentage_22
     */
    public static String rewriteTheProjectionForPivotQuery(List<AggregateExpr> aggregateExpressionList,
	    List<AggregateExpr> pivotValuesList, final Schema tableSchema, boolean useGroupByFields,
	    List<SBExpr> groupby)
	    throws ExprException, EvalException, RecognitionException, TokenStreamException {
	String aliasFirstForAggregatePart = "";
	String aliasSecondForValuesPart = "";

	boolean builderStarted = false;//flag to put comma

	StringBuilder stringBuilder = new StringBuilder();

	// first prefix the groupby fields and then append the pivot
	// expressions...
	if (useGroupByFields) {
	    // Group-by fields are joined with a bare comma, while the pivot items below are separated
	    // by ", ".
	    stringBuilder.append(StringUtils.join(groupby, ','));
	    builderStarted = true;
	}
	Iterator<AggregateExpr> vliteral = null;
	// One item per aggregate per pivot value, aggregate first: 2 aggregates and 3 values give 6
	// items, the first aggregate's 3 before any of the second's.
	Iterator<AggregateExpr> aggitr = aggregateExpressionList.iterator();

	while (aggitr.hasNext()) {
	    AggregateExpr currentPivotAggregateExpr = aggitr.next();

	    // The alias is read before unwrapping, because getOnlyChild drops the naming wrapper.
	    aliasFirstForAggregatePart = String.valueOf(currentPivotAggregateExpr.getName());
	    // ex: Sum(Amount) <> Sum AS EXPR$0 bounded ExprContext will not
	    // give alias name. If alias name is generated incorrectly
	    // afterwards, then their corresponding value fields (dynamic
	    // fields) will be empty

	    currentPivotAggregateExpr = currentPivotAggregateExpr.getOnlyChild();

	    // A fresh iterator for each aggregate, since every aggregate is paired with every pivot
	    // value.
	    vliteral = pivotValuesList.iterator();
	    while (vliteral.hasNext()) {
		AggregateExpr currentPivotValuesExpr = vliteral.next();

		aliasSecondForValuesPart = String.valueOf(currentPivotValuesExpr.getName());

		currentPivotValuesExpr = currentPivotValuesExpr.getOnlyChild();

		// Cloned so the rewrite for one pivot value leaves the aggregate untouched for the next
		// value.
		AggregateExpr temp = currentPivotAggregateExpr
			.cloneAggregate(currentPivotAggregateExpr.getLocation());
		temp = temp.rewriteWithPivotCondition(currentPivotValuesExpr, tableSchema);

		if (builderStarted) {
		    stringBuilder.append(patternCommaSeparator);
		}
		stringBuilder
			.append(temp.createNamedExpr(createAlias(aliasFirstForAggregatePart, aliasSecondForValuesPart)));
		builderStarted = true;
	    }
	}
	// With no aggregates or no values and useGroupByFields false, the result is an empty string.
	return stringBuilder.toString();
    }

    /**
     * This api assumes the pivotValueExpressions passed in are the ones
     * supplied by the user. These may be literals or actual value expressions.
     * After the initial validation of the inputs this api will generate a list
     * of aliased SBExpr's that can be used in the rewritten query.
     *
     * This method also validates that all alias are unique
     *
     * Valid expressions are 'simple_field_refs' (which translates to just a
     * reference on that field) or 'simple_calculated' which translates to a
     * field reference with a comparable value. Calculations or non-boolean
     * expressions are not supported.
     *
     * Example inputs: This type of inputs needs an alias. Create a 'pivotField
     * = <value>' as and alias _n where n is a unique incrementing id value.
     * This name is already not used. So no conflicts.
     *
     * case - pivotValues - ["T1", "T2"] (pivotField=String) Alias produced - ["pivotField = 'T1' as _0", "pivotField = 'T2' as _1"]
     *
     * case - pivotValues - [10, 20] (pivotField=int) Alias produced - ["pivotField = 10 as _0", "pivotField = 20 as
     * _1"]
     *
     * This type of inputs needs an alias. Just takes 2nd part of the test expression in the AS. Case - pivotValues - [
     * "flightId = 11" as Jan, "flightId = 22" as Feb] AliasProduced What if multiple expressions? Exiting the compile
     * and throwing error
     *
     * Case - pivotValues - [aircraft.RevenuePassenger > 100 AS Exec, itemName = 'book' AS Technology]
     *
     * @param pivotField
     *            Pivot field
     * @param pivotValues
     *            Pivot Values to be validated
     * @param tableSchema
     *            Table schema that is used to parse the aggregate expression
     * @return User defined pivotValueExpressions validated and prepared with
     *         'pivotField = <pivotValue>' that can be used in the CASE
     *         statements
     * @throws LiveViewException
     * @throws TupleException
     * @throws RecognitionException
     * @throws TokenStreamException
     * @throws EvalException
     */
    public static List<AggregateExpr> validatePivotValueExpressions(String pivotField, List<SBExpr> pivotValues,
	    Schema tableSchema)
	    throws ExprException, EvalException, RecognitionException, TokenStreamException, LiveViewException,
	    TupleException {

	DataType fieldDataType = null;
	// Numbers the generated _0, _1, ... aliases; it advances only for unnamed boolean test
	// expressions.
	int incrementAliasCounter = 0;

	// Shared by every value, so explicit and generated aliases are checked against each other.
	Set<String> uniqueNames = new HashSet<String>();
	List<AggregateExpr> pivotValueExpressions = new LinkedList<AggregateExpr>();

	// prepare an AggregateContext for parsing the expressions.
	final ExprContext[] ctxt = { TableConfig.prepareAggregateContext(tableSchema) };	

	// first bind the pivotValues with the context, so we know we have valid expressions.
	 AggregateExpr[] boundValueExprs = null;
	 try{
	     // All values are bound in one call; any bind failure becomes a pivot values error
	     // carrying the whole list.
	     boundValueExprs = ExprUtil.bindExprs(pivotValues, ctxt[0], false);
	 }catch(ExprException exception){
	     throw LiveViewExceptionType.PIVOT_VALUES_EXPRESSION_VALIDATION.error(exception, pivotValues, exception.getMessage());
	 }

	int i = 0;
	for (SBExpr expr : pivotValues) {
	    // boundValueExprs runs in step with pivotValues, so each value's unbound and bound forms
	    // are used together.
	    AggregateExpr pivotValueExpr = boundValueExprs[i++];

	    // get the type of expression. Check if its a valid type... 
	    ExprUtil.ProjectionType projectionType = ExprUtil.getExprType(expr, pivotValueExpr, tableSchema, ctxt);

	    String alias = "";
	    boolean generateAlias = false;

	    switch (projectionType) {

	    case SIMPLE_FIELD_ALIAS:
	    case SIMPLE_FIELD_REFS:
	    case SIMPLE_CALCULATED:
		// first check if this expression already has an alias
		if (pivotValueExpr.isExplicitlyNamed()) {
		    // The value is unwrapped so the tests below see the value itself; an explicit alias
		    // that is not a valid identifier is rejected, not repaired.
		    alias = pivotValueExpr.getNameString();
		    pivotValueExpr = pivotValueExpr.getOnlyChild();

		    // validate this alias to see if its been used before.
		    validateAsUniqueAlias(uniqueNames, pivotValueExpr,
			    validateForValidStreambaseAlias(pivotValueExpr, alias, false, false));
		} else {
		    // no need to generate alias just yet. If generated
		    // they may fail in the uniqueness test
		    generateAlias = true;
		}

		// next check if we have a simple expression. If so we
		// know the types
		if (pivotValueExpr.isLiteral()
			|| projectionType.equals(ExprUtil.ProjectionType.SIMPLE_FIELD_REFS)
			|| projectionType.equals(ExprUtil.ProjectionType.SIMPLE_FIELD_ALIAS)) {
		    // we now have a simple expression, so we can rewrite
		    // it... but first check if we need to get those field
		    // names/types

		    if (fieldDataType == null) {
			// The pivot field type is looked up once, on the first simple value, and reused for
			// the rest.
			try {
			    if (pivotField != null && !pivotField.isEmpty()) {
				fieldDataType = tableSchema.getField(pivotField).getDataType();
			    } else {
				// A simple value needs a pivot field to compare against, so a null or empty
				// pivotField fails.
				throw LiveViewExceptionType.PIVOT_COLUMN_MISSING.error();
			    }

			} catch (TupleException ten) {
			    // A pivotField that is not in the schema becomes a pivot column error.
			    throw LiveViewExceptionType.PIVOT_COLUMN_NAME_VALIDATION.error();
			}
		    }

		    // The alias comes from the bare value, before the value is rewritten below as
		    // pivotField=value, e.g. field flightId and value 11 give flightId=11.
		    if (generateAlias) {

			// For a string field the surrounding quotes are dropped before the text is made into a
			// name, so 'T1' yields T1.
			alias = validateAsUniqueAlias(uniqueNames, pivotValueExpr, 
				validateForValidStreambaseAlias(pivotValueExpr, pivotValueExpr.toString(), true,
					      fieldDataType == DataType.STRING));

		    }

		    // once the uniqueness test has been done and we
		    // need to
		    // make this a calculated value to be used in the
		    // Case... recreate the expression, including the
		    // pivotField value
		    pivotValueExpr = (AggregateExpr) ctxt[0].parse(
			    String.format(patternLiteralToExpression, pivotField, pivotValueExpr));
		} else {
		    // don't generate alias for this expression. 
		    // now we are down to a non constant expression.
		    // we should be left with an expression that is a
		    // CType.BOOL. If not, fail this test
		    if (CType.BOOL != pivotValueExpr.getType()) {
			// Values that are not simple must already be boolean tests such as flightId = 11,
			// since they become CASE WHEN conditions.
			throw LiveViewExceptionType.PIVOT_VALUES_INVALID_TEST_EXPRESSION.error(pivotValueExpr);
		    }
		    
		    // If a user alias already took _0, this throws a conflict instead of moving on to _1.
		    if (generateAlias) {

			// have to check an validate any possible alias
			// names before we generate our own
			alias = validateAsUniqueAlias(uniqueNames, pivotValueExpr,
				String.format(patternIncrementAliasForPivotValues, incrementAliasCounter++));
		    }
		}
		// if we made it this far.. .we must have valid aliases...
		pivotValueExpressions.add(pivotValueExpr.createNamedExpr(alias));
		break;

	    default:
		// Any other projection type, such as an aggregate, is rejected.
		throw LiveViewExceptionType.PIVOT_VALUES_VALIDATION.error();
	    }
	}

	return pivotValueExpressions;
    }

    /**
     * Parse the aggregate expression, validate execise basic expression to
     * check for its use. They can only contain aggregates on a field at the
     * top level.
     * 
     * @param pivotAggExpr
     * @param tableSchema
     * @throws ExprException
     * @throws EvalException
     * @throws RecognitionException
     * @throws TokenStreamException
     * @throws LiveViewException
     */
    public static List<AggregateExpr> validatePivotAggregateExpressions(List<SBExpr> pivotAggExpr, Schema tableSchema)
	    throws ExprException, EvalException, RecognitionException, TokenStreamException, LiveViewException {

	List<AggregateExpr> aggregateExpressionList = new LinkedList<AggregateExpr>();
	Set<String> uniqueNames = new HashSet<String>();

	// Numbers expr_0, expr_1, ..., counting only unnamed aggregate expressions.
	int incrementAliasCounter = 0; 

	// These may be aggregate expressions. So bind it to aggregation
	// context.
	AggregateExpr[] incomingChildrenExpressions = null;
	try{
	    // Bound without group-by fields; a bind failure becomes a pivot aggregate error carrying
	    // the whole list.
	    incomingChildrenExpressions = bindAggregateExpression(pivotAggExpr, tableSchema, null);
	}catch(ExprException exception){
	    throw LiveViewExceptionType.PIVOT_AGG_EXPRESSION_VALIDATION.error(exception, pivotAggExpr, exception.getMessage());
	}

	// 1. Must only have aggregate expressions
	// 2. Only Expression with aliases needs the uniqueness test. Else
	// they will automatically be
	// given an alias. And will be something close to the
	// like pivot value expression aliases.
	// Note: An explicite alias may be given to an expression, this should
	// be done for all
	// aggregate expressions to make things easy later on when we process/copy from
	// baseTableSchema
	for (AggregateExpr expr : incomingChildrenExpressions) {

	    // ensure this has an aggregate expression
	    if (AggregateContext.hasAnyAggregateExpr(expr) == false) {
		// Each item must contain an aggregate, so a plain field reference fails here.
		throw LiveViewExceptionType.PIVOT_CLAUSE_SHOULD_ONLY_HAVE_AGGREGATE_EXPRESSIONS.error();
	    }

	    // Named items keep their wrapper and their alias must already be a valid identifier.
	    // Unnamed items are wrapped: [Sum(a) AS s, Avg(b)] gives s and expr_0, and a user alias
	    // expr_0 would make the generated one conflict.
	    if (expr.isExplicitlyNamed()) {
		validateAsUniqueAlias(uniqueNames, expr.getOnlyChild(),
			validateForValidStreambaseAlias(expr, String.valueOf(expr.getName()), false, false));
	    } else {
		// once we know things are unique (for real), we need to create this expression as is.
		expr = expr.createNamedExpr(validateAsUniqueAlias(uniqueNames, expr,
			String.format(patternIncrementAliasForAggregateExpression, incrementAliasCounter++)));
	    }
	    // uniquess validated... add the expression
	    aggregateExpressionList.add(expr);

	}
	return aggregateExpressionList;

    }

    /**
     * Add an alias to the existing unique list. Check if this alias name was used before. Then its not unique.
     * 
     * @param uniqueNames
     * @param aggregateExpression
     * @param alias
     * @return
     * @throws LiveViewException
     */
    private static String validateAsUniqueAlias(Set<String> uniqueNames, AggregateExpr aggregateExpression,
	    String alias) throws LiveViewException {

	// Matching is exact and case-sensitive; a repeat throws a conflict naming the expression.
	if (uniqueNames.contains(alias)) {
	    throw LiveViewExceptionType.PIVOT_ALIAS_CONFLICT.error(aggregateExpression, alias);
	} else {
	    // Recorded here, so later calls with the same set see this alias as taken.
	    uniqueNames.add(alias);
	}
	return alias;
    }
 
    /**
     * 
     * Test the alias, if its a valid streambase Sring identifier
     * If it is we return the alias, and if not
     * throw an exception.
     * 
     * @param aggregateExpression
     * @param alias
     * @param generateFromValueIfNecessary
     *            If true - generate alias no matter what. If false, only generate if Exception is thrown validating any
     *            generated alias names.
     * @param isThisAliasForStringDataType
     *            If true with generateFromValueIfNecessary, then we are going to check if the string is in quotes before replacing non valid identifier chars and
     *            trimming the ends.
     * @throws LiveViewException 
     */
    private static String validateForValidStreambaseAlias(AggregateExpr aggregateExpression, String alias,
	    boolean generateFromValueIfNecessary, boolean isThisAliasForStringDataType) throws LiveViewException {

	Boolean ret = true;
	    
	// A valid identifier is returned unchanged, whatever the flags.
	if (!Util.isValidIdentifier(alias)) {
	    ret = false;
	} else {
	    ret = true;
	}

	if (ret == false) {
	    if (generateFromValueIfNecessary) {
		if (isThisAliasForStringDataType) {
		    // Only a matching pair of quotes at both ends is stripped: 'T1' becomes T1, but 'T1
		    // keeps its quote.
		    if (alias.startsWith("'") && alias.endsWith("'") || (alias.startsWith("\"") && alias.endsWith("\""))) {
			alias = alias.substring(1, alias.length() - 1);
		    }
		}
		alias = com.melnodor.liveview.client.internal.Util.getValidSBName(alias);
	    } else {
		// Without generation, an invalid alias is an error.
		throw LiveViewExceptionType.INVALID_STREAMBASE_IDENTIFIER.error(alias);
	    }
	}
	
	return alias;
    }

    
    /**
     * Binds in a fresh aggregate context for tableSchema. Group-by expressions, when given, are
     * bound first and marked constant in that context before the projection is bound.
     */
    public static AggregateExpr[] bindAggregateExpression(List<SBExpr> projectionToBe, final Schema tableSchema, List<SBExpr> groupBy)
	    throws ExprException {

	final AggregateContext aggCtxt = TableConfig.prepareAggregateContext(tableSchema);

	final AggregateExpr[] boundGroupBy = (groupBy == null) ? null : ExprUtil.bindExprs(groupBy, aggCtxt, false);
	ExprUtil.markExprsConstant(boundGroupBy, aggCtxt);
	
	final AggregateExpr[] exprsForTableSchema = ExprUtil.bindExprs(projectionToBe, aggCtxt, true);
	return exprsForTableSchema;
    }

    /**
     * The same projection binding, but with a context supplied by the caller and no group-by step.
     */
    public static AggregateExpr[] getAggregateExpression(List<SBExpr> projectionToBe, final AggregateContext ctxt)
	    throws ExprException {

	final AggregateExpr[] exprsForTableSchema = ExprUtil.bindExprs(projectionToBe, ctxt, true);
	return exprsForTableSchema;
    }

    /**
     * Joins the two aliases, adding an underscore only when the value alias lacks one:
     * positive_money with _11 gives positive_money_11, not positive_money__11, and with Jan gives
     * positive_money_Jan.
     */
    private static String createAlias(String aliasForPivotAggregateExpression, String aliasforPivotValuesExpression) {

	// Create a new Alias name - <<aliasFromFirstPart + aliasFromSecondPart>>
	// concatenated with '_'
	// Ex: <<MKT_11>>
	if (aliasforPivotValuesExpression.startsWith("_")) {
	    return String.format(patternTwoStringsConcat, aliasForPivotAggregateExpression, aliasforPivotValuesExpression);
	} else {
	    return String.format(patternTwoStringConcatUsingUnderscore, aliasForPivotAggregateExpression,
		    aliasforPivotValuesExpression);
	}
    }
}
