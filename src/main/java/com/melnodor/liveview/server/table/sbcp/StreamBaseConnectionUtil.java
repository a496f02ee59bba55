package com.melnodor.liveview.server.table.sbcp;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.sb.EntityType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.util.Util;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set of static utility methods 
 */
public final class StreamBaseConnectionUtil {
    static final Logger LOG = LoggerFactory.getLogger(StreamBaseConnectionUtil.class);



    /**
     * Attempts to query for the input and output streams of the StreamBase server.
     * If there is an issue connecting to the StreamBase server, a
     * LiveViewException will be thrown. If there are no issues, but there are zero streams, then an
     * empty SbStreams object will be returned.
     * 
     * @return an SbStreams with all available input and output streams of the StreamBase URI.
     */
    public static Response.SbStreams getStreams(String sbUri) throws LiveViewException {
        // The client stays null until the URI parses, so the finally block closes only a client
        // that was created.
        StreamBaseClient sbClient = null;
        Response.SbStreams sbStreams = new Response.SbStreams();

        try {
            StreamBaseURI streamBaseUri = new StreamBaseURI(sbUri);
            // This flag is passed to listEntities: 0 when the URI names a non-empty container, 5
            // otherwise.
            int flag = 5;

            // If the StreamBase URI includes a container, list with flag 0 instead.
            if (streamBaseUri.getContainer() != null && !streamBaseUri.getContainer().equalsIgnoreCase("")) {
                flag = 0;
            }
            sbClient = new StreamBaseClient(streamBaseUri);

            // add all the input and output streams 
            sbStreams.getInputStreams().addAll(Arrays.asList(sbClient.listEntities(EntityType.INPUT_STREAMS, flag)));
            sbStreams.getOutputStreams().addAll(Arrays.asList(sbClient.listEntities(EntityType.OUTPUT_STREAMS, flag)));
        } catch (StreamBaseException e) {
            // StreamBase failures are reported as UNDERLYING_SB_EXCEPTION carrying the message
            // text.
            throw LiveViewExceptionType.UNDERLYING_SB_EXCEPTION.error(e.getMessage());
        } finally {
            try {
                if (sbClient != null) {
                    sbClient.close();
                }
            } catch (StreamBaseException e) {
                // A failure to close is only logged, so streams already listed are still returned.
                LOG.warn(e.toString());
            }
        }

        // success, return sbStreams
        return sbStreams;
    }



    /**
     * Returns false if a status call succeeds, true if the failure's cause mentions
     * AuthenticationException, and null otherwise. A close failure returns null from finally,
     * overriding either earlier result.
     */
    public static Boolean isAuthRequired(StreamBaseURI uri) {
        StreamBaseClient sbClient = null;
        try {
            StreamBaseURI baseUri = uri.getBaseURI();
            sbClient = new StreamBaseClient(baseUri);

            /* ping SB - will throw authentication error if it is required */
            sbClient.status();
            return false; // success
        } catch (StreamBaseException e) {
            return (e.getCause() != null && e.getCause().toString().contains("AuthenticationException")) ? true : null;
        } finally {
            try {
                if (sbClient != null) {
                    sbClient.close();
                }
            } catch (StreamBaseException inner) {
                return null;
            }
        }
    }



    public static void checkForAuthMismatch(StreamBaseURI uri) {
        // LiveView counts as anonymous only when the internal realm property equals "anonymous".
        boolean lvAnon = Util.getSystemProperty("liveview.security.auth.realm-internal")
                .equals("anonymous");
        Boolean sbAuth = isAuthRequired(uri);
        // A mismatch is when StreamBase requires authentication while LiveView is anonymous, or
        // the reverse. A null (undetermined) result skips the warning.
        if (sbAuth != null && sbAuth == lvAnon) {
            if (sbAuth) {
                LOG.warn("StreamBase authentication is enabled, but authentication to the LDM server"
                                + " is not.");
            } else {
                LOG.warn("LDM authentication is enabled, but authentication to the underlying"
                        + " StreamBase server is not.");
            }
        }
    }
}
