/*
 * Stand-in for the engine's exception of this name: an XML document that cannot be read or lacks
 * a required part.
 */
package com.melnodor.sb;

public class XmlParsingException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public XmlParsingException(String message) { super(message); }
    public XmlParsingException(String message, Throwable cause) { super(message, cause); }
}
