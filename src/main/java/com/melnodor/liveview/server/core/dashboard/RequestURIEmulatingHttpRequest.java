package com.melnodor.liveview.server.core.dashboard;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * This class wraps a {@link HttpServletRequest} so that it appears to have another, presumably changed, request URI.
 *
 */
public class RequestURIEmulatingHttpRequest extends HttpServletRequestWrapper {
    
    private URI requestURI;
    private String requestURIStr;

    /**
     * Builds a {@link RequestURIEmulatingHttpRequest} from the passed request and target URI.
     * The returned instance will emulate being the request at the new target URI.
     * @param requestURI the URI to emulate. See {@link #getRequestURI()} for info on how the resulting String will look.
     * @param request the request to wrap
     * @throws URISyntaxException if the path of the input {@link URI} cannot form a new {@link URI}
     */
    public RequestURIEmulatingHttpRequest(URI requestURI, HttpServletRequest request) throws URISyntaxException {
        super(request);
        this.requestURI = requestURI;
        //we keep only the path of the input URI
        requestURIStr = new URI(null, null, requestURI.getPath(), null, null).toString();
    }

    @Override
    public String getPathInfo() {
        return requestURI.getPath();
    }

    @Override
    public String getPathTranslated() {
        return requestURI.getPath();
    }

    @Override
    public String getQueryString() {
        return requestURI.getQuery();
    }

    /**
     * {@inheritDoc}
     * the returned value is built from the path of the emulated URI, without scheme, authority, query and fragment.
     */
    @Override
    public String getRequestURI() {
        return requestURIStr;
    }

    @Override
    public StringBuffer getRequestURL() {
        return new StringBuffer(requestURI.toString());
    }
}
