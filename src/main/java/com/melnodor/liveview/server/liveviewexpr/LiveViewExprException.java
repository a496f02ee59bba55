/*
 * Reports errors in LiveView query expressions. The constructors build the message from plain
 * text, from a String.format pattern filled with an AST node, or from text with a line and column
 * appended, or they wrap a TypecheckException.
 */
package com.melnodor.liveview.server.liveviewexpr;

import antlr.collections.AST;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;

public class LiveViewExprException extends StreamBaseException {

	private static final long serialVersionUID = 1L;

	public LiveViewExprException(String message) {
		super(message);
	}

	/**
	 * The AST is the single format argument, so the pattern should hold one %s, which renders the
	 * node's toString.
	 */
	public LiveViewExprException(String format, AST name) {
		super(String.format(format, name));
	}

	/**
	 * Appends the position after the message, followed by a trailing space.
	 */
	public LiveViewExprException(String message, int line, int column) {
		super(Msg.format("{0} at line {1}, column {2} ", message, line, column));
	}

	public LiveViewExprException(TypecheckException ex) {
		super(ex);
	}

}
