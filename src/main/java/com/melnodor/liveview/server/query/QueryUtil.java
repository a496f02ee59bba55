/*
 * Helpers for query handling: one joins optional predicate strings into a single AND expression,
 * the other maps the protocol's query type enum to the client LiveViewQueryType.
 */
package com.melnodor.liveview.server.query;

import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.internal.protocol.jaxb.QueryType;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class QueryUtil {
	public static final String CONST_SEPARATOR_AND = "AND";
	public static final String CONST_PATTERN_ROUND_BRACKETS = "(%s)";
	public static final String CONST_SEPARATOR_WIDE_SPACE = " ";

	/**
	 * Resolves to " (%s) ", so each joined predicate is bracketed and padded with spaces.
	 */
	private static final String CONST_PATTERN_SPACE_RB_SPACE = CONST_SEPARATOR_WIDE_SPACE + CONST_PATTERN_ROUND_BRACKETS + CONST_SEPARATOR_WIDE_SPACE;

	/**
	 * Null and blank entries are dropped. Example: ("a=1", null, " ", "b=2") counts 2 and returns
	 * " (a=1) AND (b=2) "; ("a=1") returns "a=1" unchanged; all-blank input returns "".
	 */
	public static String processPredicate(String ... predicates)
	{
		long noOfPredicates = Arrays.stream(predicates).
				filter(x -> x != null && !x.trim().isEmpty())
				.count();

		if(noOfPredicates == 0)
		{
			// No predicate provided: All good, let the process
			// continue without any changes.
			return "";
		}

		// A second stream is built because the first was consumed by count().
		Stream<String> validProposals = Arrays.
				stream(predicates).
				filter(x -> x != null && !x.trim().isEmpty());

		return noOfPredicates > 1 ?
				validProposals.map(predicate -> String.format(CONST_PATTERN_SPACE_RB_SPACE, predicate)).collect(Collectors.joining(CONST_SEPARATOR_AND)) :
				// If we have a single predicate, we don't need to specially construct/expand.
				validProposals.findFirst().get();
	}
	public static LiveViewQueryType getLVQueryType(QueryType jaxBQueryType)
	{
		// Switching on a null argument throws NullPointerException.
		switch(jaxBQueryType)
		{
			case SNAPSHOT:
				return LiveViewQueryType.SNAPSHOT;
			case SNAPSHOT_AND_CONTINUOUS:
				return LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS;
			case DELETE:
				return LiveViewQueryType.DELETE;
			case CONTINUOUS:
				return LiveViewQueryType.CONTINUOUS;
			// Any other constant maps to null, which callers must handle.
			default:
				return null;
		}
	}
}
