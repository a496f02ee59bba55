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

    /** The node as XML text, without a declaration, on one line. */
    public static String serialize(org.w3c.dom.Node node) {
        return serialize(node, false);
    }

    /** The node as XML text, without a declaration, indented when asked. */
    public static String serialize(org.w3c.dom.Node node, boolean indent) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            java.io.StringWriter out = new java.io.StringWriter();
            t.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            throw new StreamBaseRuntimeException(e);
        }
    }

    /** The document the text holds. */
    public static org.w3c.dom.Document parseString(String xml) throws com.melnodor.sb.StreamBaseException {
        try {
            javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
        } catch (Exception e) {
            throw new com.melnodor.sb.StreamBaseException("not XML: " + e.getMessage(), e);
        }
    }
}
