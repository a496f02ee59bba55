package com.melnodor.liveview.internal.protocol.jaxb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;

/**
 * Reads client requests as ValidatingJAXBContextResolver does: a JAXB context for Request whose
 * unmarshaller validates against protocol.xsd from beside the client's web-service classes.
 */
class ProtocolSchemaTest {

    // the root is in the protocol's namespace, the elements inside it are not
    private static final String NS = "xmlns:p='urn:com.melnodor.liveview.protocol'";

    private static Unmarshaller validating(JAXBContext context) throws Exception {
        Unmarshaller unmarshaller = context.createUnmarshaller();
        unmarshaller.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(
                Request.class.getResource("/com/melnodor/liveview/client/internal/ws/protocol.xsd")));
        return unmarshaller;
    }

    @Test
    void requestIsReadAndValidated() throws Exception {
        Request req = (Request) validating(JAXBContext.newInstance(Request.class)).unmarshal(new StringReader(
                "<p:request " + NS + ">"
                        + "<exec-query table-name='Orders' query-type='snapshot-and-continuous' qid='3'>"
                        + "select * from Orders</exec-query></p:request>"));
        Request.ExecQuery q = req.getExecQuery();
        assertEquals("Orders", q.getTableName());
        assertEquals("select * from Orders", q.getValue());
        assertEquals(QueryType.SNAPSHOT_AND_CONTINUOUS, q.getQueryType());
        assertEquals(Short.valueOf((short) 3), q.getQid());
        assertEquals("_default-channel", q.getChannelId());
        assertNull(req.getConnect());
    }

    @Test
    void invalidRequestIsRefused() {
        assertThrows(UnmarshalException.class, () -> validating(JAXBContext.newInstance(Request.class))
                .unmarshal(new StringReader("<p:request " + NS + "><connect client-type='carrier-pigeon'/></p:request>")));
        assertThrows(UnmarshalException.class, () -> validating(JAXBContext.newInstance(Request.class))
                .unmarshal(new StringReader("<p:request " + NS + "><cancel-query/></p:request>")));
    }

    @Test
    void alertRuleRequestAsAClientMarshalsItPassesValidation() throws Exception {
        AlertRule rule = new AlertRule();
        rule.setName("big orders");
        rule.setType(AlertType.QUERY_ALERT);
        rule.setCreated(DatatypeFactory.newInstance().newXMLGregorianCalendar("2024-01-02T03:04:05Z"));
        Query query = new Query();
        query.setQueryString("select * from Orders where qty > 100");
        rule.setAlertQueryConfig(query);
        AlertRule.Actions.Action action = new AlertRule.Actions.Action();
        AlertRule.Actions.Action.SendEmail mail = new AlertRule.Actions.Action.SendEmail();
        mail.getTo().add("desk@example.com");
        action.setSendEmail(mail);
        rule.setActions(new AlertRule.Actions());
        rule.getActions().getAction().add(action);
        Request req = new Request();
        req.setSetAlertRule(new Request.SetAlertRule());
        req.getSetAlertRule().setAlertRule(rule);
        JAXBContext context = JAXBContext.newInstance(Request.class);
        StringWriter out = new StringWriter();
        context.createMarshaller().marshal(req, out);

        AlertRule back = ((Request) validating(context).unmarshal(new StringReader(out.toString())))
                .getSetAlertRule().getAlertRule();
        assertEquals("big orders", back.getName());
        assertTrue(back.isEnabled());
        assertEquals("desk@example.com", back.getActions().getAction().get(0).getSendEmail().getTo().get(0));
        assertEquals(rule.getCreated(), back.getCreated());
    }
}
