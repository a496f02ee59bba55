/*
 * Drives the query Lexer by hand with read and readWord and checks the LiveViewException raised by
 * each failing call. Each exception carries its error type, the code of that type, and a message
 * giving line and column, both counted from 1.
 */
package com.melnodor.liveview.server.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;

/** The query lexer's errors carry their type, its code, and where the text went wrong. */
class LexerErrorsTest {

    @Test
    void unexpectedTokenIsAParsingErrorAtItsPosition() throws Exception {
        Lexer lexer = new Lexer("select *\n  from T");
        lexer.read("select");
        lexer.read("*");
        // read fails when the next token is not the one expected; here the next token is from.
        LiveViewException e = assertThrows(LiveViewException.class, () -> lexer.read("where"));
        assertEquals(LiveViewExceptionType.PARSING_ERROR_AT, e.getErrorType());
        assertEquals(LiveViewExceptionType.PARSING_ERROR_AT.getCode(), e.getErrorCode());
        assertEquals("Expected token: where at line 2, column 3", e.getMessage());
    }

    @Test
    void unclosedQuoteIsAnUnmatchedQuote() throws Exception {
        // The first readWord takes a. The second starts at the quote and reaches the end of the
        // six characters without a closing quote, so it reports column 7, one past the end.
        Lexer lexer = new Lexer("a 'b c");
        lexer.readWord();
        LiveViewException e = assertThrows(LiveViewException.class, lexer::readWord);
        assertEquals(LiveViewExceptionType.UNMATCHED_QUOTE, e.getErrorType());
        assertEquals(LiveViewExceptionType.UNMATCHED_QUOTE.getCode(), e.getErrorCode());
        assertEquals("Unmatched quote ' at line 1, column 7", e.getMessage());
    }
}
