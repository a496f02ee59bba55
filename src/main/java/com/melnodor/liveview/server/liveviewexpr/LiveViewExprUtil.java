/*
 * Static helpers for LiveView query text. They normalise and validate time unit names against
 * java.util.concurrent.TimeUnit. They also parse a query string by running the generated lexer,
 * parser and tree walker in turn, then mark the resulting query finished.
 */
package com.melnodor.liveview.server.liveviewexpr;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.collections.AST;

import com.melnodor.liveview.server.liveviewexpr.gen.LiveViewExprLexer;
import com.melnodor.liveview.server.liveviewexpr.gen.LiveViewExprParser;
import com.melnodor.liveview.server.liveviewexpr.gen.LiveViewExprWalker;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;

import java.io.StringReader;
import java.util.concurrent.TimeUnit;

public class LiveViewExprUtil {
	/**
	 * Can't be instantiated.
	 */
	private LiveViewExprUtil() {
	}

	/**
	 * Uppercases in the ROOT locale and appends S when missing, e.g. "second" becomes "SECONDS"
	 * and "Hours" becomes "HOURS". Input must be non-empty.
	 */
	public static String normaliseUnit(String unit) {
		String upper = unit.toUpperCase(java.util.Locale.ROOT);
		if (upper.charAt(upper.length() - 1) != 'S')
			return upper + "S";
		else
			return upper;
	}

	public static boolean isValidTimeUnit(String id) {
		if (id.isEmpty())
			return false;
		String upper = id.toUpperCase(java.util.Locale.ROOT);
		// TimeUnit.valueOf throws for unknown names. The catch then retries once with an S added,
		// e.g. "minute" fails as MINUTE and succeeds as MINUTES. "foo" fails as FOO and as FOOS,
		// giving false. The retried name ends in S, so the recursion stops after one step.
		try {
			if (TimeUnit.valueOf(upper) == null)
				return false;

			return true;
		} catch (Throwable t) {
			if (upper.charAt(upper.length() - 1) != 'S')
				return isValidTimeUnit(upper + "S");
			else
				return false;
		}
	}

	public static LiveViewQuery parseQuery(String query)
	    throws RecognitionException, TokenStreamException,
	    LiveViewExprException, ExprException
	{
		
		LiveViewExprLexer lxr = new LiveViewExprLexer(
				new StringReader(query));
		LiveViewExprParser par = new LiveViewExprParser(lxr);
		ExprUtil.useLineAST(par);
		par.liveviewQuery();

		AST ast = par.getAST();
		
		// The walker receives the original text as well as the tree and returns a
		// LiveViewQueryImpl. finish() is called on it only after the whole tree has been walked.
		LiveViewQueryImpl ret = (LiveViewQueryImpl)new LiveViewExprWalker().liveviewquery(ast, query);
	
		ret.finish();
		return ret;

	}
	
}
