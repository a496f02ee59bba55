package com.melnodor.liveview.server.table;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.query.QueryParser;

/**
 * A base table which is queried with the LiveView query language.
 * It holds the name used for querying the table.
 *
 */
public abstract class LiveViewQueryLanguageTable implements Table{

	/** Name of the table. */
	private final String queryingName;

	/**
	 * The name is stored exactly as given, with no qualification added.
	 */
	public LiveViewQueryLanguageTable(String unqualifiedName) {
		this.queryingName = unqualifiedName;
	}

	public String getLiveViewQueryLanguageTableName() {
		return queryingName;
	}

	/**
	 * Parse the query string into a QueryModel object and validate it against the table.
	 *
	 * @param table
	 *            table to validate the query against.
	 * @param query
	 *            the query string to parse
	 * @param type
	 *            the type of query: snapshot, continuous,
	 *            snapshot and continuous
	 * @param allowInternal whether internal fields are allowed in validation
	 * @param internalPredicate additional predicate passed to the parser
	 *
	 * @return a QueryModel that represents the result of parsing the query.
	 * @throws LiveViewException for unparseable queries
	 *
	 */
	@Override
	public QueryModel parseQuery(final CatalogedTable table, final String query,
	    final LiveViewQueryType type, final boolean allowInternal, final String internalPredicate)
	    throws LiveViewException {

		final QueryParser parser = new QueryParser(query);
		// The function names are passed to the parser as one comma-separated string. The caller's
		// internalPredicate is forwarded unchanged.
		final QueryModel qm = parser.parse(table, type,
		    "getNodeName,getTableSize,getParallelRoot,getPath,getContainer,calljava,sleep",
		    internalPredicate);

		// Validation runs only after a successful parse, against the same table. allowInternal
		// controls whether internal fields pass.
		qm.validate(table, allowInternal);
		return qm;
	}
}
