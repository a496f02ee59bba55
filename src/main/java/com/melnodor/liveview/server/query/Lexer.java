/*
 * Turns a query string into tokens on demand, keeping all reading state in one Savepoint so a
 * caller can clone it with savepoint() and restore it with rollback() to retry a different parse.
 * peek() and IF() lex the next token and cache it in state.currToken; read() and readIF() return
 * that cached token and clear it, so the next call lexes fresh text. readWord(), readChar() and
 * readFunctionContents() scan raw text by other rules for parts of a query that are not ordinary
 * tokens. Errors carry the line and column of a token near the failure.
 */
package com.melnodor.liveview.server.query;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;

import java.util.HashSet;
import java.util.Set;

/**
 * The Lexer is responsible for converting a stream of characters
 * into parsable units for parsing the query instance referred as {@link Token}
 * <p>
 * The Lexer class provides methods to read tokens, words and single characters
 * from the input, and to save and roll back the reading position.
 * 
 *
 */
public final class Lexer {

	private static final char DOUBLE_QUOTE = '\"';
	private static final char SINGLE_QUOTE = '\'';
	private static final char BACKTICK_QUOTE = '`';

	enum TokenType {
		Symbol, Identifier, Number, Reserved, EndOfInput
	}

	/**
	 * Entries are lower case and the lexer lower-cases each word before lookup, so SELECT and
	 * Select both lex as Reserved; the set keeps one copy of the repeated entry.
	 */
	static final Set<String> RESERVED = getSet("select from where for group by limit desc asc order when from to");
	private final CharSequence input;
	private final int len;
	/**
	 * Holds position, line, columns, the last two characters and the pending lookahead token;
	 * rollback() swaps in a whole object, so every piece of reading state must live in it.
	 */
	private Savepoint state;

	public Lexer(CharSequence input) throws LiveViewException {
		this.input = input;
		this.len = input.length();
		this.state = new Savepoint();
	}

	public String getInput() {
		return input.toString();
	}

	private void prepareNextToken(TokenType type, Savepoint savep) {
		prepareNextToken(type, savep, savep.position, state.position, false);
	}

	/**
	 * Line and column come from savep, taken before the token's first character, while the span
	 * runs from savep.position to the current position.
	 */
	private void prepareNextToken(TokenType type, Savepoint savep, int start, int end, boolean preserveCase) {
		state.currToken = new Token(type, savep.line, savep.currCol, savep.position, state.position, start, end, preserveCase);
	}

	private void prepareNextToken() throws LiveViewException {
		// A token already lexed by peek() or IF() is kept, so repeated lookahead does not advance
		// the input.
		if (state.currToken != null) {
			return;
		}
		Savepoint start = savepoint();
		while (getChar()) {
			if (Character.isWhitespace(state.currChar)) {
				// Taken again after each whitespace character so the token starts at its first
				// visible character; in 'a  b' the token b starts at position 3, column 4.
				start = savepoint();
				continue;
			}
			if (isSymbol(state.currChar)) {
				// Each symbol is a one-character token, so '<=' lexes as '<' then '='.
				prepareNextToken(TokenType.Symbol, start);
				return;
			}
			if (Character.isLetter(state.currChar) || state.currChar == '_') {
				while (getChar()) {
					if (Character.isLetterOrDigit(state.currChar)
							|| state.currChar == '$'
							|| state.currChar == '#'
							|| state.currChar == '_') {
						continue;
					}
					// Puts back the first character that cannot belong to the name, such as '(' in
					// 'sum(', so it starts the next token.
					ungetChar();
					break;
				}
				// Lower-cased for the case insensitive reserved word lookup
				String lexeme = input.subSequence(start.position, state.position).toString()
						.toLowerCase();
				if (RESERVED.contains(lexeme)) {
					prepareNextToken(TokenType.Reserved, start);
				} else {
					prepareNextToken(TokenType.Identifier, start, start.position, state.position, true);
				}
				return;

			}

			// A leading '-' also starts a number; digits may be followed by one '.' and at least
			// one more digit, so '12.5' is one token while '12.' and '1.2.3' fail.
			if (Character.isDigit(state.currChar) || state.currChar == '-') {
				while (getChar()) {
					if (state.currChar == '.') {
						if (!getChar() || !Character.isDigit(state.currChar)) {
							error("Invalid Number");
						}
						while (getChar()) {
							if (state.currChar == '.') {
								error("Invalid Number");
							} else if (!Character.isDigit(state.currChar)) {
								ungetChar();
								break;
							}
						}
					} else if (!Character.isDigit(state.currChar)) {
						ungetChar();
						break;
					}
				}
				prepareNextToken(TokenType.Number, start);
				return;
			}

			// Any other character, such as a double quote or ';', fails here; quoted text is read
			// only through readWord().
			error("Unknown symbol " + input.subSequence(start.position, state.position));
		}
		// Reached when the input runs out after optional whitespace; the EndOfInput token is empty
		// and sits at the end position.
		prepareNextToken(TokenType.EndOfInput, state);
	}

	private boolean isSymbol(char c) {
		return c == ',' || c == '\'' || c == '=' || c == '*'
				|| c == '{' || c == '}' || c == '[' || c == ']'
				|| c == '<' || c == '>' || c == '(' || c == ')';
	}

	/**
	 * Reads raw text up to whitespace, up to a symbol after other text, or through a closing
	 * quote; a leading symbol stays part of the word, and a terminating whitespace character is
	 * consumed inside the token's span.
	 */
	private void prepareNextWord() throws LiveViewException {
		if (state.currToken != null) {
			return;
		}
		Savepoint start = savepoint();
		boolean hasChar = false;
		boolean hasContent = false;
		while (getChar()) {
			hasChar = true;
			// A quote ends the word at its matching quote, with both quotes kept in the lexeme, so
			// ab'c d' reads as one word.
			if (state.currChar == SINGLE_QUOTE) {
				findMatchingQuote(SINGLE_QUOTE);
				break;
			} else if (state.currChar == DOUBLE_QUOTE) {
				findMatchingQuote(DOUBLE_QUOTE);
				break;
			} else if (state.currChar == BACKTICK_QUOTE) {
				findMatchingQuote(BACKTICK_QUOTE);
				break;
			} else if (Character.isWhitespace(state.currChar)) {
				break;
			} else if (hasContent && isSymbol(state.currChar)) {
				ungetChar();
				break;
			}
			hasContent = true;
		}
		// hasChar is false only when the input was already exhausted.
		if (hasChar) {
			prepareNextToken(TokenType.Identifier, start);
		} else {
			prepareNextToken(TokenType.EndOfInput, state);
		}

	}

	private void findMatchingQuote(char quoteChar) throws LiveViewException {
		while (getChar()) {
			if (state.currChar == quoteChar) {
				return;
			}
		}
		// The position is at end of input here, so the reported location is the end of the text.
		error(LiveViewExceptionType.UNMATCHED_QUOTE, Character.toString(quoteChar));
	}

	boolean hasMore() throws LiveViewException {
		return peek().type != TokenType.EndOfInput;
	}

	void checkNoMore() throws LiveViewException {
		read(TokenType.EndOfInput);
	}

	Token peek() throws LiveViewException {
		prepareNextToken();
		return state.currToken;
	}

	/**
	 * Takes the next character, whitespace included, as a Symbol token; it starts from the current
	 * position, which is already past any peeked token, and drops that token.
	 */
	Token readChar() {
		Savepoint start = savepoint();
		if (!getChar()) {
			prepareNextToken(TokenType.EndOfInput, state);
		} else {
			prepareNextToken(TokenType.Symbol, start);
		}
		Token t = state.currToken;
		state.currToken = null;
		return t;
	}

	Token readWord() throws LiveViewException {
		prepareNextWord();
		Token t = state.currToken;
		state.currToken = null;
		return t;
	}

	/**
	 * Returns the text up to, not including, the first ')' as one Identifier; there is no nesting,
	 * so reading after the '(' of 'f(a(b), c)' returns 'a(b'.
	 */
	Token readFunctionContents() throws LiveViewException {
		Savepoint sp = savepoint();
		while (getChar()) {
			if (state.currChar == ')') {
				ungetChar();
				prepareNextToken(TokenType.Identifier, sp);
				Token t = state.currToken;
				state.currToken = null;
				return t;
			}
		}
		// Without a ')', the EndOfInput token is returned but stays cached as the lookahead.
		prepareNextToken(TokenType.EndOfInput, state);
		return state.currToken;
	}

	Token read() throws LiveViewException {
		prepareNextToken();
		Token t = state.currToken;
		state.currToken = null;
		return t;
	}

	Token read(TokenType type) throws LiveViewException {
		if (!IF(type)) {
			error("Expected type " + type);
		}
		return read();
	}

	Token read(CharSequence lexeme) throws LiveViewException {
		if (!IF(lexeme)) {
			error("Expected token: " + lexeme);
		}
		return read();
	}

	/**
	 * Tests the next token without consuming it; it stays cached for read().
	 */
	boolean IF(TokenType type) throws LiveViewException {
		prepareNextToken();
		if (state.currToken.matches(type)) {
			return true;
		}
		return false;
	}

	boolean IF(CharSequence lexeme) throws LiveViewException {
		prepareNextToken();
		if (state.currToken.matches(lexeme)) {
			return true;
		}
		return false;
	}

	boolean readIF(TokenType type) throws LiveViewException {
		if (IF(type)) {
			read();
			return true;
		}
		return false;
	}

	boolean readIF(CharSequence lexeme) throws LiveViewException {
		if (IF(lexeme)) {
			read();
			return true;
		}
		return false;
	}

	/**
	 * Both tests look at the same cached token, so it must have the type and, ignoring case, the
	 * text.
	 */
	boolean readIF(TokenType type, CharSequence lexeme) throws LiveViewException {
		if (IF(type) && IF(lexeme)) {
			read();
			return true;
		}
		return false;
	}

	void error(String msg) throws LiveViewException {
		// Lexes on from the current position, so the reported line and column belong to the text
		// after the failure point, or to the end of input. If that text does not lex, the failure
		// point itself is reported.
		Savepoint sp = savepoint();
		int line;
		int col;
		try {
			// When a token is already cached, as after a failed IF() inside read(type), that
			// token's position is reported.
			prepareNextToken();
			line = state.currToken.line;
			col = state.currToken.col;
		} catch (LiveViewException e) {
			line = sp.line;
			col = sp.currCol;
		}
		throw LiveViewExceptionType.PARSING_ERROR_AT.error(msg, line, col);
	}

	void error(LiveViewExceptionType type, String msg) throws LiveViewException {
		prepareNextToken();
		throw type.error(msg, state.currToken.line, state.currToken.col);
	}

	Savepoint savepoint() {
		return state.clone();
	}

	void rollback(Savepoint savepoint) throws LiveViewException {
		// Installs the given object itself, not a copy, so reading afterwards also moves that
		// savepoint; take a fresh savepoint to retry from the same place twice.
		this.state = savepoint;
	}

	CharSequence subSequence(int start, int end) {
		return input.subSequence(start, end);
	}

	/**
	 * Columns are 1-based and currCol is the column of the next character; reading '\n' bumps line
	 * and resets currCol to 1.
	 */
	private boolean getChar() {
		if (state.position < len) {
			state.prevChar = state.currChar;
			state.prevCol = state.currCol;
			state.currChar = input.charAt(state.position++);

			if (state.currChar == '\n') {
				state.line++;
				state.currCol = 1;
			} else {
				state.currCol++;
			}
			return true;
		}
		return false;
	}

	/**
	 * Undoes one step only, since prevChar and prevCol hold a single previous character; each call
	 * must follow a getChar().
	 */
	private void ungetChar() {
		state.position--;
		state.currCol = state.prevCol;
		if (state.currChar == '\n') {
			state.line--;
		}
		state.currChar = state.prevChar;
	}

	private static final Set<String> getSet(String... strs) {
		Set<String> set = new HashSet<>();
		for (String str : strs) {
			for (String split : str.split(" ")) {
				set.add(split.trim());
			}
		}
		return set;
	}

	@Override
	public String toString() {
		// Needs a cached token, as after peek(); wraps that token's text in <B> tags within the
		// full input.
		return input.subSequence(0, state.currToken.start)
				+ "<B>" + state.currToken.lexeme() + "</B>"
				+ input.subSequence(state.currToken.end, input.length());
	}

	final class Savepoint implements Cloneable {
		int position = 0;
		private int line = 1;
		private int currCol = 1;
		private int prevCol = 0;
		private char currChar, prevChar;
		private Token currToken;

		@Override
		public Savepoint clone() {
			try {
				return (Savepoint) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException();
			}
		}

	}

	/**
	 * lexemeStart and lexemeEnd give the text lexeme() returns; for every token built here they
	 * equal start and end.
	 */
	final class Token {
		final TokenType type;
		final int line, col, start, end;
		private final int lexemeStart, lexemeEnd;

		private Token(TokenType type, int line, int col, int start, int end,
				int lexemeStart, int lexemeEnd, boolean preserveCase) {
			this.type = type;
			this.line = line;
			this.col = col;
			this.start = start;
			this.end = end;
			this.lexemeStart = lexemeStart;
			this.lexemeEnd = lexemeEnd;
		}

		String lexeme() {
			return Lexer.this.input.subSequence(this.lexemeStart, this.lexemeEnd).toString();
		}

		TokenType type() {
			return this.type;
		}

		@Override
		public String toString() {
			return this.type + "\tl:" + this.line + "\tc:" + this.col
					+ "\ts:" + this.start + "\te:" + this.end + "\t" + lexeme();
		}

		boolean matches(TokenType matchType) {
			return this.type == matchType;
		}

		boolean matches(TokenType matchType, CharSequence lexeme) {
			return this.type == matchType && matches(lexeme);
		}

		/**
		 * Case-insensitive, so read("FROM") accepts 'from'.
		 */
		boolean matches(CharSequence lexeme) {
			return lexeme().equalsIgnoreCase(lexeme.toString());
		}
	}

}
