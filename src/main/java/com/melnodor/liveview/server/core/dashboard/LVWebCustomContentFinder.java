package com.melnodor.liveview.server.core.dashboard;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;

/**
 * This interface is used by the {@link LVWebCustomContentProvider} as a delegate in order to find the {@link URL}
 * for a given content. This allows to implement multiple components with the ability to provide content to the
 * {@link LVWebCustomContentProvider}.
 *
 */
public interface LVWebCustomContentFinder {
    /**
    * Find an {@link URL} for the given content path
    * @param context the {@link ServletContext}
    * @param path a content path if the {@link LVWebCustomContentProvider} is in <i>url-pattern</i> format and provided without extra path information or null if the <i>url-pattern</i> was in "default" format.
    * @return an {@link URL} that points to the content or null if the requested content could not be found.
    * @throws MalformedURLException if no protocol or an invalid protocol is specified in the generated {@link URL} 
    */
    public URL find(ServletContext context, String path) throws MalformedURLException;
}
