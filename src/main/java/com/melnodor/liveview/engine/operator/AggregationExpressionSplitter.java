/*
 * Returns one piece per call and null once the string is used up. For example, "a|b" gives "a",
 * then "b", then null.
 */
package com.melnodor.liveview.engine.operator;

/**
 * Splits an aggregate expression string into individual expressions at
 * single '|' characters; a '||' sequence is left intact.
 */
class AggregationExpressionSplitter
{
	StringBuffer sb = null;
	String aggExprString=null;
	int startPosition = 0;
	int endPosition = 0;
    public AggregationExpressionSplitter(String aggExprString)
    {
		this.aggExprString = aggExprString;
		this.endPosition = aggExprString.length();
	}
    public String nextExpression()
	{
		// Splitting stops at a '|' only after the segment's first character, before the last
		// character, and with no '|' on either side.
		if (startPosition >= endPosition)
		{
			return null;
		}
		sb = new StringBuffer();
		for (int i = startPosition; i < endPosition; i++)
		{
			if (((startPosition != i) &&
					(aggExprString.length() != i + 1 ) &&
					('|' != aggExprString.charAt(i - 1)) &&
					('|' == aggExprString.charAt(i) &&
					'|' != aggExprString.charAt(i + 1))))
			{
				// The separator is dropped, and the next call resumes just after it.
				startPosition = i+1;
				return sb.toString();
			}
			else
			{
				sb.append(aggExprString.charAt(i));
			}
		}
		startPosition = endPosition;
		return sb.toString();
	}

}
