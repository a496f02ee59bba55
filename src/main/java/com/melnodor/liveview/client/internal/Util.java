package com.melnodor.liveview.client.internal;

import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.internal.protocol.jaxb.SchemaXmlType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.XmlParsingException;
import com.melnodor.sb.util.Version;
import com.melnodor.sb.util.Xml;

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
        xml.setValue(Xml.serialize(schema.as_xml()));
        if (keyFields != null) {
            xml.getKeyFields().addAll(keyFields);
        }
        if (dataFields != null) {
            xml.getDataFields().addAll(dataFields);
        }
        return xml;
    }

    /**
     * The schema of the XML form that toSchemaXmlType writes.
     */
    public static Schema fromSchemaXml(String xml) throws LiveViewException {
        try {
            return new Schema(xml);
        } catch (XmlParsingException | RuntimeException e) {
            throw LiveViewExceptionType.SCHEMA_PARSE_ERROR.error(e, xml, e.getMessage());
        }
    }
}
