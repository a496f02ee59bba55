/*
 * Serves the servlet context resource /embedded.html only for requests with no path info; any
 * request with a path gets no URL.
 */
package com.melnodor.liveview.server.core.dashboard;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;

class EmbeddedHTMLContentFinderImpl implements LVWebCustomContentFinder {

    @Override
    public URL find(ServletContext context, String path) throws MalformedURLException {
        if (path == null) {
            return context.getResource("/embedded.html");
        }
        return null;
    }

}
