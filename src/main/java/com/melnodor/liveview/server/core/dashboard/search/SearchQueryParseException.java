/*
 * Checked exception raised when free text or a SearchCondition cannot be turned into a Lucene
 * query, for example on a parser error or an unsupported operator; every constructor passes
 * straight to Exception.
 */
package com.melnodor.liveview.server.core.dashboard.search;

public class SearchQueryParseException extends Exception {
  private static final long serialVersionUID = -4621454537912391379L;

  public SearchQueryParseException() {
  }

  public SearchQueryParseException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

  public SearchQueryParseException(String message, Throwable cause) {
    super(message, cause);
  }

  public SearchQueryParseException(String message) {
    super(message);
  }

  public SearchQueryParseException(Throwable cause) {
    super(cause);
  }
}
