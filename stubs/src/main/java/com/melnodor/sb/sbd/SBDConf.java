/*
 * Stand-in for the engine's server configuration (.sbconf) reader. The document's root is
 * <streambase-configuration>; an <sb-include file="..."/> is replaced by the sections of the file
 * it names, each merged into the section of the same name (or added when there is none).
 */
package com.melnodor.sb.sbd;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.XmlParsingException;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Xml;

public class SBDConf {
    private static final String ROOT = "streambase-configuration";
    private final ConfTag root;

    public SBDConf() throws StreamBaseException {
        this("<" + ROOT + "/>");
    }

    public SBDConf(File file) throws StreamBaseException {
        this(read(file), file.getAbsoluteFile().getParentFile());
    }

    public SBDConf(String xml) throws StreamBaseException {
        this(xml, new File("").getAbsoluteFile());
    }

    /** @param validate whether to refuse sections that are not elements of the root */
    public SBDConf(String xml, boolean validate) throws StreamBaseException {
        this(xml);
        for (Node n = root.getTag().getFirstChild(); validate && n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE && !n.getTextContent().isBlank()) {
                throw new XmlParsingException("text outside any section: " + n.getTextContent().trim());
            }
        }
    }

    private SBDConf(String xml, File base) throws StreamBaseException {
        Document doc = parse(xml);
        if (!ROOT.equals(doc.getDocumentElement().getTagName())) {
            throw new XmlParsingException("not a server configuration: root element is <"
                    + doc.getDocumentElement().getTagName() + ">, expected <" + ROOT + ">");
        }
        root = new ConfTag(doc.getDocumentElement());
        for (ConfTag include : root.getModuleTags(Xml.NOT_REQUIRED, "sb-include")) {
            File file = new File(include.attribute("file", Xml.REQUIRED));
            SBDConf included = new SBDConf(file.isAbsolute() ? file : new File(base, file.getPath()));
            for (Node n = included.getTag().getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    merge((Element) doc.importNode(n, true), include.getTag());
                }
            }
            root.getTag().removeChild(include.getTag());
        }
    }

    private void merge(Element section, Element before) throws XmlParsingException {
        ConfTag existing = root.getModuleTag(Xml.NOT_REQUIRED, section.getTagName());
        if (existing == null) {
            root.getTag().insertBefore(section, before);
        } else {
            while (section.getFirstChild() != null) {
                existing.getTag().appendChild(section.getFirstChild());
            }
        }
    }

    private static String read(File file) throws StreamBaseException {
        try {
            return Files.readString(file.toPath());
        } catch (IOException e) {
            throw new StreamBaseException("cannot read server configuration " + file + ": " + e.getMessage(), e);
        }
    }

    /** Parses without the whitespace between elements, so that writing and reading again gives the same text. */
    private static Document parse(String xml) throws XmlParsingException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            dropBlankText(doc.getDocumentElement());
            return doc;
        } catch (Exception e) {
            throw new XmlParsingException("cannot parse server configuration: " + e.getMessage(), e);
        }
    }

    private static void dropBlankText(Node node) {
        for (Node n = node.getFirstChild(); n != null;) {
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.TEXT_NODE && n.getTextContent().isBlank()) {
                node.removeChild(n);
            } else {
                dropBlankText(n);
            }
            n = next;
        }
    }

    public Element getTag() {
        return root.getTag();
    }

    public String serialize() {
        StringWriter out = new StringWriter();
        Xml.serialize(root.getTag(), out);
        return out.toString();
    }

    public ConfTag getModuleTag(boolean required, String... path) throws XmlParsingException {
        return root.getModuleTag(required, path);
    }

    public List<ConfTag> getModuleTags(boolean required, String... path) throws XmlParsingException {
        return root.getModuleTags(required, path);
    }

    /** The name and value of every {@code <param>} of the section. */
    public List<Pair<String, String>> getAllParameters(boolean required, String section) throws XmlParsingException {
        List<Pair<String, String>> result = new ArrayList<>();
        for (ConfTag param : root.getModuleTags(required, section, "param")) {
            result.add(new Pair<>(param.getTag().getAttribute("name"), param.getTag().getAttribute("value")));
        }
        return result;
    }
}
