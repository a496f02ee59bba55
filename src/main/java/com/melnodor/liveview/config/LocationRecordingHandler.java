package com.melnodor.liveview.config;

import java.util.ArrayDeque;
import java.util.Deque;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the parsed XML into the given document and records on each element the line and column
 * where its start tag ends, as user data "com.melnodor.LineNumber" and "com.melnodor.ColumnNumber",
 * so that an XPath found in a configuration error can be turned into a position in the file.
 */
public class LocationRecordingHandler extends DefaultHandler {
    static final String LINE_NUMBER = "com.melnodor.LineNumber";
    static final String COLUMN_NUMBER = "com.melnodor.ColumnNumber";

    private final Document doc;
    private final Deque<Node> open = new ArrayDeque<>();
    private Locator locator;

    public LocationRecordingHandler(Document doc) {
        this.doc = doc;
        open.push(doc);
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        Element e = doc.createElement(qName);
        for (int i = 0; i < attributes.getLength(); i++) {
            e.setAttribute(attributes.getQName(i), attributes.getValue(i));
        }
        if (locator != null) {
            e.setUserData(LINE_NUMBER, locator.getLineNumber(), null);
            e.setUserData(COLUMN_NUMBER, locator.getColumnNumber(), null);
        }
        open.peek().appendChild(e);
        open.push(e);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        open.pop();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (open.peek() != doc) {
            open.peek().appendChild(doc.createTextNode(new String(ch, start, length)));
        }
    }
}
