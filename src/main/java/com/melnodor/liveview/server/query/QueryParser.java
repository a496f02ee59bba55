package com.melnodor.liveview.server.query;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.config.util.ParsedQuery;
import com.melnodor.liveview.server.liveviewexpr.LiveViewExprException;
import com.melnodor.liveview.server.liveviewexpr.LiveViewExprUtil;
import com.melnodor.liveview.server.liveviewexpr.LiveViewQueryImpl;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.sb.expr.ExprException;

/**
 * Parse a query.
 */
public final class QueryParser {


	private final String query;
	
	/**
	 * Nothing is parsed here; syntax errors surface only when parse is called.
	 */
	public QueryParser(String query) throws LiveViewException {
		this.query = query;
	}

	/**
	 * Parse the query as a snapshot and continuous query without a table.
	 * @return the parsed query model
	 * @throws LiveViewException
	 */
	public QueryModel parse() throws LiveViewException
	{
		// default to snapshot and continuous
		return parse(null,LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS, 
				"getNodeName,getTableSize,getParallelRoot,getPath,getContainer,calljava,sleep",
				null);
	}
	/**
	 * Used for reflection calls
	 * @param query
	 * @return
	 * @throws LiveViewException
	 */
	public static ParsedQuery parseViaReflection(String query) throws LiveViewException
	{
		QueryParser parser = new QueryParser(query);
		// The cast holds only while parse returns a QueryModelImpl that extends QueryModelBase.
		QueryModelBase queryModel = (QueryModelBase)parser.parse();
		return queryModel;
	}

	/**
	 * Parse a query into a QueryModelImpl for the given table.
	 */
	public QueryModel parse(CatalogedTable catalogedTable, LiveViewQueryType lvqt, 
			String blacklist,String additionalPredicate)
	throws LiveViewException
	{
		LiveViewQueryImpl parsed;
		try
		{
			parsed = (LiveViewQueryImpl) LiveViewExprUtil.parseQuery(query);
		} catch (RecognitionException |
				TokenStreamException | LiveViewExprException | ExprException e)
		{
			// Only the parser message is passed on; the original exception is not attached as a
			// cause.
			throw LiveViewExceptionType.PARSING_ERROR_AT.error(new Object[] { e.getMessage() });
		}
		QueryModelImpl queryModel = new QueryModelImpl(catalogedTable
				,parsed,lvqt,blacklist,additionalPredicate);
		return queryModel;
	}
	public static String getValidSBName(String asName)
	{
		return Util.getValidSBName(asName);
	}
}
