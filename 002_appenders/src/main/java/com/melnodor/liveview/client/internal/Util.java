package com.melnodor.liveview.client.internal;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.internal.protocol.jaxb.SchemaXmlType;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.util.Version;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helpers shared by the client library and the server.
 */
public final class Util {

    /** scheme://userinfo@ */
    private static final Pattern USER_INFO = Pattern.compile("^([A-Za-z][A-Za-z0-9+.-]*://)([^/@]*)@");

    private Util() {
    }

    public static String getVersionString() {
        return Version.VERSION_STRING;
    }

    public static String getHostName() {
        return com.melnodor.sb.util.Util.getHostName();
    }

    /**
     * The URI without its user part, for logs: lv://secret@host:10080 gives lv://host:10080.
     */
    public static String declassifyURI(String uri) {
        if (uri == null) {
            return null;
        }
        Matcher m = USER_INFO.matcher(uri);
        return m.find() ? m.group(1) + uri.substring(m.end()) : uri;
    }

    /**
     * The URI with the password of its user part masked, for logs: lv://user:pw@host gives
     * lv://user:****@host.
     */
    public static String getSanitizedURI(String uri) {
        if (uri == null) {
            return null;
        }
        Matcher m = USER_INFO.matcher(uri);
        if (!m.find() || m.group(2).indexOf(':') < 0) {
            return uri;
        }
        String user = m.group(2).substring(0, m.group(2).indexOf(':'));
        return m.group(1) + user + ":****@" + uri.substring(m.end());
    }

    /**
     * Internal fields are named with a CQS or _ prefix, or are the publisher's ID and sequence
     * number.
     */
    public static boolean isInternalFieldName(String name) {
        return name != null && (name.startsWith("CQS") || name.startsWith("_")
                || name.equals("PublisherID") || name.equals("PublisherSN"));
    }

    /**
     * An identifier made of the text: trimmed, each character that may not stand in an identifier
     * replaced by _, and a _ put before a leading digit. "10 %" gives _10__. No text gives null.
     */
    public static String getValidSBName(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.trim().toCharArray()) {
            sb.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
        }
        if (sb.length() == 0 || Character.isDigit(sb.charAt(0))) {
            sb.insert(0, '_');
        }
        return sb.toString();
    }

    public static void validateGUID(String guid) throws LiveViewException {
        if (guid == null || guid.trim().isEmpty()) {
            throw LiveViewExceptionType.INVALID_GUID.error("the ID is empty");
        }
    }

    /**
     * The schema in the engine's XML form, naming its key fields and, when given, its data fields:
     * {@code <schema><field name="a" type="int"/><field name="l" type="list"><element-type
     * type="long"/></field><field name="t" type="tuple"><schema>...</schema></field></schema>}.
     * The form is the same for every client, so the capabilities change nothing in it.
     */
    public static SchemaXmlType toSchemaXmlType(Schema schema, List<String> keyFields, List<String> dataFields,
            EnumSet<LiveViewClientCapability> capabilities) {
        SchemaXmlType xml = new SchemaXmlType();
        StringBuilder sb = new StringBuilder();
        appendSchema(sb, schema);
        xml.setValue(sb.toString());
        if (keyFields != null) {
            xml.getKeyFields().addAll(keyFields);
        }
        if (dataFields != null) {
            xml.getDataFields().addAll(dataFields);
        }
        return xml;
    }

    private static void appendSchema(StringBuilder sb, Schema schema) {
        sb.append("<schema");
        if (schema.getName() != null) {
            sb.append(" name=\"").append(escape(schema.getName())).append('"');
        }
        sb.append('>');
        for (Schema.Field f : schema.getFields()) {
            sb.append("<field name=\"").append(escape(f.getName())).append('"');
            if (f.getDescription() != null) {
                sb.append(" description=\"").append(escape(f.getDescription())).append('"');
            }
            appendType(sb, f.getCompleteDataType(), "field");
        }
        sb.append("</schema>");
    }

    /** The type attribute, then the element's end; lists and tuples nest their parts. */
    private static void appendType(StringBuilder sb, CompleteDataType type, String element) {
        sb.append(" type=\"").append(type.getDataType().getName()).append('"');
        if (type.getDataType() == DataType.LIST) {
            sb.append("><element-type");
            appendType(sb, type.getElementType(), "element-type");
            sb.append("</").append(element).append('>');
        } else if (type.getDataType() == DataType.TUPLE) {
            sb.append('>');
            appendSchema(sb, type.getSchema());
            sb.append("</").append(element).append('>');
        } else {
            sb.append("/>");
        }
    }

    /**
     * The schema of the XML form that toSchemaXmlType writes.
     */
    public static Schema fromSchemaXml(String xml) throws LiveViewException {
        try {
            return readSchema(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement());
        } catch (ParserConfigurationException | SAXException | IOException | RuntimeException e) {
            throw LiveViewExceptionType.SCHEMA_PARSE_ERROR.error(e, xml, e.getMessage());
        }
    }

    private static Schema readSchema(Element schema) {
        List<Schema.Field> fields = new ArrayList<>();
        for (Element f : children(schema, "field")) {
            fields.add(new Schema.Field(f.getAttribute("name"),
                    f.hasAttribute("description") ? f.getAttribute("description") : null, readType(f)));
        }
        return new Schema(schema.hasAttribute("name") ? schema.getAttribute("name") : null, fields);
    }

    private static CompleteDataType readType(Element e) {
        DataType type = DataType.valueOf(e.getAttribute("type").toUpperCase(Locale.ROOT));
        if (type == DataType.LIST) {
            return CompleteDataType.forList(readType(children(e, "element-type").get(0)));
        }
        if (type == DataType.TUPLE) {
            return CompleteDataType.forTuple(readSchema(children(e, "schema").get(0)));
        }
        return Schema.createField(type, "").getCompleteDataType();
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
