/*
 * Holds the state shared by parsed query models: the table, the query text and type, the result,
 * full and key schemas, the key and data field lists, the aggregate/calculated-column/pivot flags,
 * and a cache of tuple copiers keyed by schema pair. Subclasses set resultSchema and the flags.
 * confirmKeyFieldsPresent then checks the requested key fields against the table schema and builds
 * the key schema. When some keys are absent from the result, it also builds an extended full
 * schema. The expression accessors return null, or OrderDefinition.NONE, unless a subclass
 * overrides them.
 */
package com.melnodor.liveview.server.query;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.config.util.ParsedQuery;
import com.melnodor.liveview.server.liveviewexpr.LiveViewQuery;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.util.FunctionalCopier;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.qt.runtime.OrderDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract base class for QueryModelImpl
 */
public abstract class QueryModelBase
implements QueryModel, ParsedQuery
{
	/**
	 * confirmKeyFieldsPresent compares against this list by identity, so only the untouched
	 * default skips the key check; an equal list passed through setKeyFields is still checked.
	 */
	private static final List<String> DEFAULT_KEY_FIELDS = Arrays.asList("CQSInternalID");
	protected CatalogedTable catalogedTable;
	protected String queryString;
	protected final LiveViewQueryType queryType;
	protected Schema resultSchema;
	/**
	 * Stays null unless confirmKeyFieldsPresent finds key fields missing from the result, so
	 * getFullSchema falls back to resultSchema.
	 */
	protected Schema fullSchema;
	private Schema keySchema;
	/**
	 * Empty until confirmKeyFieldsPresent finds missing key fields; it then holds the result field
	 * names.
	 */
	protected List<String> dataFields = Collections.emptyList();
	protected List<String> keyFields = DEFAULT_KEY_FIELDS;
	protected String additionalPredictate;
	protected boolean isAggQuery=false;
	protected boolean isCalcColumnQuery=false;
	protected boolean isPivotQuery=false;

	/**
	 * Entries are found only by passing the very same Schema instances given to setTupleCopier,
	 * not merely equal ones.
	 */
	private final Map<DualSchema, FunctionalCopier> copiers = new HashMap<DualSchema, FunctionalCopier>();

	public QueryModelBase(CatalogedTable catalogedTable, String queryString, LiveViewQueryType queryType, String additionalPredictate)
	{
		this.catalogedTable = catalogedTable;
		this.queryString = queryString;
		this.queryType = queryType;
		this.additionalPredictate = additionalPredictate;
	}

	@Override
	public final LiveViewQueryType getQueryType()
	{
		return queryType;
	}
	public abstract String getEnhancedToString();
	@Override
	public final CatalogedTable getCatalogedTable()
	{
		return catalogedTable;
	}
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(queryString);
		sb.append("\nTable: ").append(this.getTable());
		sb.append("\nresultSchema: ").append(this.resultSchema);
		sb.append("\nfullSchema: ").append(this.fullSchema);
		return sb.toString();
	}
	@Override
	public final boolean isAggQuery()
	{
		return isAggQuery;
	}
	@Override
	public final boolean isCalcColumnQuery()
	{
		return isCalcColumnQuery;
	}
	@Override
	public final boolean isPivotQuery()
	{
		return isPivotQuery;
	}
	@Override
	public final Schema getSchema()
	{
		return resultSchema;
	}
	@Override
	public final Schema getFullSchema()
	{
		// With no missing keys the full schema is the result schema; with result (a,b) and missing
		// key id it is the extended schema (a,b,id).
		return fullSchema == null ? resultSchema : fullSchema ;
	}
	@Override
	public final List<String> getDataFields()
	{
		return dataFields;
	}
	@Override
	public final List<String> getKeyFields()
	{
		return keyFields;
	}
	@Override
	public final Schema getKeySchema()
	{
		return keySchema;
	}
	public LiveViewQuery.LiveViewExprType getExprType()
	{
		return null;
	}

	public final void setKeyFields(List<String> keyFields)
	{
		this.keyFields = keyFields;
	}

	/**
	 * Confirm the key fields of this query are all present in the result schema.
	 * 	And update the key schema and key field list.
	 * @throws LiveViewException
	 */
	public void confirmKeyFieldsPresent() throws LiveViewException
	{
		// Nothing to check for the default key, an empty or null list, or an aggregate query;
		// keySchema then stays as it was.
		if(this.keyFields == DEFAULT_KEY_FIELDS ||
				this.keyFields == null ||
				this.keyFields.isEmpty() ||
				this.isAggQuery())
		{
			return;
		}
		// resultSchema must already be set by the subclass before this is called.
		assert(this.resultSchema != null);
		//parsed the query, now compare with requested keys
		List<String> queryFields = new ArrayList<String>();
		for (Field field : this.resultSchema)
		{
			queryFields.add(field.getName());
		}
		// Key fields are looked up in the table schema, not the result, so a key need not be
		// selected; a name the table lacks raises TupleException, reported as INVALID_QUERY.
		Schema tableSchema = this.catalogedTable.getSchema(true);
		List<Field> keySchemaFields = new ArrayList<>();
		List<Field> missingKeyFields = new ArrayList<>();
		for(String keyFieldName : keyFields)
		{
			Field field;
			try
			{
				field = tableSchema.getField(keyFieldName);
			} catch (TupleException e)
			{
				throw LiveViewExceptionType.INVALID_QUERY.error(e, new Object[]{"Unexpected KeyField Issue"});
			}
			keySchemaFields.add(field);
			if(!queryFields.contains(keyFieldName))
			{
				missingKeyFields.add(field);
			}
		}
		// The key schema holds every requested key field in request order, whether or not the
		// result contains it.
		this.keySchema = new Schema("Key", keySchemaFields);
		// Example: result (a,b) with keys (id,a) gives full schema (a,b,id) and dataFields [a,b],
		// marking which columns are the query's own.
		if(!missingKeyFields.isEmpty())
		{
			List<Field> fullSchemaFields = new ArrayList<>(Arrays.asList(this.resultSchema.getFields()));
			for(Field field : missingKeyFields)
			{
				fullSchemaFields.add(field);
			}
			this.dataFields = queryFields;
			this.fullSchema = new Schema("Extended", fullSchemaFields);
		}
	}

	/**
	 * Rewrite the query string.
	 * @param queryString New query string.
	 */
	protected final void setQueryString(String queryString)
	{
		this.queryString = queryString;
	}

	@Override
	public void setTupleCopier(Schema s1, Schema s2, FunctionalCopier tupleCopier)
	{
		// A second call with the same schema instances replaces the earlier copier.
		this.copiers.put(new DualSchema(s1, s2), tupleCopier);
	}

	@Override
	public FunctionalCopier getTupleCopier(Schema s1, Schema s2)
	{
		// Returns null when no copier was stored for this exact pair of instances.
		return this.copiers.get(new DualSchema(s1, s2));
	}

	/**
	 * Map key made of two schemas, compared by identity.
	 */
	private static class DualSchema
	{
		private Schema s1, s2;
		public DualSchema(Schema s1, Schema s2)
		{
			this.s1 = s1; this.s2=s2;
		}
		@Override
		public int hashCode()
		{
			// The hash ignores order but equals does not, so (x,y) and (y,x) collide yet stay
			// distinct keys.
			return System.identityHashCode(s1) ^ System.identityHashCode(s2);
		}
		@Override
		public boolean equals(Object o)
		{
			DualSchema ds = (DualSchema)o;
			return s1 == ds.s1 && s2 == ds.s2;
		}
	}
	/**
	 * Default for models without projection expressions; subclasses override this and the
	 * accessors below.
	 */
	public List<SBExpr> getProjectionExprs()
	{
		return null;
	}

	public List<SBExpr> getGroupByExprs()
	{
		return null;
	}

	public List<SBExpr> getPivotAggExprs()
	{
		return null;
	}

	public List<SBExpr> getPivotValueExprs()
	{
		return null;
	}

	public OrderDefinition getRuntimeOrderDefinition()
	{
		// Default is no runtime ordering rather than null.
		return OrderDefinition.NONE;
	}

	public SBExpr getWindowStartSBExpr()
	{
		return null;
	}

	public SBExpr getWindowEndSBExpr()
	{
		return null;
	}

	public SBExpr getPredicateExpr()
	{
		return null;
	}
}
