/*
 * Stand-in for the engine's XML helper: adding elements to a DOM tree and writing it out.
 */
package com.melnodor.sb.util;

import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

import com.melnodor.sb.StreamBaseRuntimeException;

public final class Xml {
    /** Values of the "required" argument of the configuration lookups. */
    public static final boolean REQUIRED = true;
    public static final boolean NOT_REQUIRED = false;

    private Xml() {
    }

    /** Appends a new element to parent and returns it. */
    public static Element addElement(Element parent, String name) {
        return (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
    }

    /** Inserts a new element as the first child of parent and returns it. */
    public static Element addElementToTop(Element parent, String name) {
        return (Element) parent.insertBefore(parent.getOwnerDocument().createElement(name), parent.getFirstChild());
    }

    /** Writes the element and its content, indented, with an XML declaration. */
    public static void serialize(Element element, Writer out) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            t.transform(new DOMSource(element), new StreamResult(out));
        } catch (TransformerException e) {
            throw new StreamBaseRuntimeException(e);
        }
    }
}
