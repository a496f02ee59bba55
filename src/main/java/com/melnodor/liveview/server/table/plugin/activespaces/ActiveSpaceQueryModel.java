/*
 * Parses a simple "select fields from table [where predicate] [limit n]" query against an
 * ActiveSpaces-backed table. It builds the result schema and the tuple copier used for the space's
 * rows, and reports the other query features (group by, order by, pivot, having, time windows) as
 * absent. validate must run before the getters that return the projection, predicate, limit or
 * copier, since it is the only place these are set.
 */
package com.melnodor.liveview.server.table.plugin.activespaces;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryLanguage;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.OrderDefinition;
import com.melnodor.liveview.server.query.QueryModelBase;
import com.melnodor.liveview.server.query.QueryUtil;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.SBExpr;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActiveSpaceQueryModel extends QueryModelBase {

	private ActiveSpacesTable activeSpacesTable;
    private String predicate;
    
    //predicate string to show to users, without the additional predicate
    private String displayablePredicate;
    /**
     * Holds -1 when there is no limit clause. hasLimit is true only for positive values, so "limit
     * 0" parses but counts as no limit.
     */
    private int limit;
	/**
	 * Group 1 is the projection, group 3 the predicate and group 5 the limit value. The predicate
	 * is lazy so that a following limit clause is not swallowed, e.g. "select a, b from T where x
	 * > 1 limit 10" gives "a, b", "x > 1" and "10".
	 */
	private static final String PARSE_PATTERN_FORMATTER =
			"^\\s*select\\s+(.*)\\s+from\\s+%s(\\s+where\\s+(.*?))?(\\s+limit\\s+(.*))?$";
    private static final int INDEX_PROJECTION = 1;
    private static final int INDEX_PREDICATE = 3;
    private static final int INDEX_LIMIT = 5;
    private String projection;
	private ASTupleCopier asTupleCopier;

	public ActiveSpaceQueryModel(CatalogedTable table,
			ActiveSpacesTable activeSpacesTable, String queryString,
			LiveViewQueryType queryType, String additionalPredicate) {
		super(table, queryString, queryType, additionalPredicate);
		this.activeSpacesTable = activeSpacesTable;
	}

	@Override
	public void validate(CatalogedTable catalogedTable, boolean includeInternalFields)
			throws LiveViewException {
		
		String tableNameExpectedinQuery = catalogedTable.getId();
		// Filtered tables are named in the query by their cataloged id, and other tables by the
		// mapped space name.
		if(!catalogedTable.isFilteredTable()) {
			tableNameExpectedinQuery = this.getTable();
		}
		
		String regex = String.format(PARSE_PATTERN_FORMATTER, tableNameExpectedinQuery);
		// Case-insensitive, so the keywords and the table name match in any letter case.
		Pattern queryParsePattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = queryParsePattern.matcher(this.queryString);
		
		if(!matcher.matches()){
			throw LiveViewExceptionType.QUERY_SYNTAX.error();
		}
		
		projection = matcher.group(INDEX_PROJECTION);
		// The effective predicate merges the where clause, the table's predicate filter and
		// additionalPredictate. The displayable form below leaves out the additional predicate.
		predicate = QueryUtil.processPredicate(matcher.group(INDEX_PREDICATE),
                catalogedTable.getPredicateFilter(), additionalPredictate);

        if(additionalPredictate != null && !additionalPredictate.trim().isEmpty()) {
            displayablePredicate = QueryUtil.processPredicate(matcher.group(INDEX_PREDICATE),
                    catalogedTable.getPredicateFilter());
        } else {
            displayablePredicate = predicate;
        }
		
		String limitStr = matcher.group(INDEX_LIMIT);
		try {
			// A non-numeric limit, e.g. "limit ten", is reported as QUERY_SYNTAX.
			limit = (limitStr == null) ? -1 : Integer.parseInt(limitStr);
		}
		catch(NumberFormatException nfe) {
			throw LiveViewExceptionType.QUERY_SYNTAX.error();
		}
		
		if(projection == null) {
			throw LiveViewExceptionType.QUERY_SYNTAX.error();
		}
		
		try {
            projection = projection.trim();
			if ("*".equals(projection)) {
				resultSchema = catalogedTable.getSchema(true);
			} else {
				Schema tableSchema = catalogedTable.getSchema(true);
				List<Field> fieldList = new ArrayList<Field>();
				// Field names are split on commas and trimmed, so "a , b" selects a and b. A
				// TupleException from any step in this block is reported as QUERY_SYNTAX.
				String[] fieldNames = projection.split(",");
				for (String fieldName : fieldNames) {
					fieldName = fieldName.trim();
					fieldList.add(tableSchema.getField(fieldName));
				}
				this.resultSchema = new Schema(this.getTable()+"Query", fieldList);
			}

			// Key fields are set and checked before the copier is built, because the copier is
			// built over getFullSchema().
			setKeyFields(this.activeSpacesTable.getKeyFields());
			confirmKeyFieldsPresent();

			this.asTupleCopier = new ASTupleCopier(this.getFullSchema(), this.activeSpacesTable.getSpaceDef(), this.activeSpacesTable.getFieldNameMap());
		} catch (TupleException e) {
			throw LiveViewExceptionType.QUERY_SYNTAX.error();
		}
	}

	@Override
	public String getTable() {
		return activeSpacesTable.getMappedName();
	}

	@Override
	public boolean hasPredicate() {
		return predicate != null;
	}

	@Override
	public boolean hasTemporalPredicate() {
		return false;
	}

	@Override
	public long getTemporalPredicateComponent() {
		return 0;
	}

	@Override
	public boolean hasGroupBy() {
		return false;
	}

	@Override
	public boolean hasLimit() {
		return this.limit > 0;
	}

	@Override
	public int getLimit() {
		return limit;
	}

	@Override
	public boolean hasTimeWindowedPredicate() {
		return false;
	}

	@Override
	public String getTimestampField() {
		return null;
	}
	
	public ASTupleCopier getAsTupleCopier() {
		return this.asTupleCopier;
	}

	@Override
	public boolean hasOrderBy() {
		return false;
	}

	@Override
	public boolean hasPivot() {
		return false;
	}

	@Override
	public String getPivotField() {
		return null;
	}
	
	@Override
	public String getProjection() {
		return projection;
	}

	@Override
	public String getOriginalQuery() {
		return null;
	}

	@Override
	public LiveViewQueryLanguage getQueryLanguage() {
		return LiveViewQueryLanguage.ACTIVE_SPACES;
	}

	@Override
	public String getPredicate() {
		return this.predicate;
	}

	@Override
	public List<String> getGroupBy()
			throws UnsupportedOperationException {
		return null;
	}

	@Override
	public OrderDefinition getOrderDefinition()
			throws UnsupportedOperationException {
		return OrderDefinition.NONE;
	}

	@Override
	public String getWindowStartExpr() {
		return null;
	}

	@Override
	public String getWindowEndExpr() {
		return null;
	}

	@Override
	public String getPivotAggExpression() {
		return null;
	}

	@Override
	public String getPivotValues() {
		return null;
	}

	public SBExpr getHavingExpr() {
		return null;
	}

	@Override
	public boolean hasHaving() {
		return false;
	}

	@Override
	public String getHaving() {
		return null;
	}

	@Override
	public String getEnhancedToString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.toString());
		// Extends the plain text form with the additional predicate, which getDisplayablePredicate
		// omits.
		sb.append("\nadditionalPredicate: ").append(this.additionalPredictate);
		return sb.toString();
	}

    @Override
    public String getDisplayablePredicate() {
        return displayablePredicate;
    }
}
