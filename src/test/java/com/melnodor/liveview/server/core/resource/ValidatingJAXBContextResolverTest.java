/*
 * Checks the JAXB context the resolver gives for protocol requests. It reads a request with an
 * exec-query element into a Request, carrying the table name and the query text. An unmarshal of a
 * request holding only an empty cancel-query element throws UnmarshalException, and the resolver
 * gives no context for Response.
 */
package com.melnodor.liveview.server.core.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.UnmarshalException;

import org.junit.jupiter.api.Test;

import com.melnodor.liveview.internal.protocol.jaxb.Request;
import com.melnodor.liveview.internal.protocol.jaxb.Response;

class ValidatingJAXBContextResolverTest {

    // the root is in the protocol's namespace, the elements inside it are not
    private static final String NS = "xmlns:p='urn:com.melnodor.liveview.protocol'";

    @Test
    void requestsAreReadValidated() throws Exception {
        ValidatingJAXBContextResolver resolver = new ValidatingJAXBContextResolver();
        // The context is asked for once; both unmarshal calls below go through it, each with a
        // fresh Unmarshaller.
        JAXBContext context = resolver.getContext(Request.class);
        Request req = (Request) context.createUnmarshaller().unmarshal(new StringReader(
                "<p:request " + NS + "><exec-query table-name='Orders'>select * from Orders</exec-query></p:request>"));
        assertEquals("Orders", req.getExecQuery().getTableName());
        assertEquals("select * from Orders", req.getExecQuery().getValue());

        // The empty cancel-query element fails to unmarshal, while the exec-query above, with its
        // attribute and text, is read.
        assertThrows(UnmarshalException.class, () -> context.createUnmarshaller().unmarshal(
                new StringReader("<p:request " + NS + "><cancel-query/></p:request>")));
        // Response is not a class the resolver serves, so it answers null rather than a context.
        assertNull(resolver.getContext(Response.class));
    }
}
