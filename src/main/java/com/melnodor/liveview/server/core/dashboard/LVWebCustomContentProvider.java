package com.melnodor.liveview.server.core.dashboard;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a way to host static web content (such as images, documents ...) from any location.
 * 
 * The class to be used to find the {@link URL} for a given content must first be specified as init parameter:
 *<pre>
 *&lt;init-param&gt;
 *   &lt;param-name&gt;contentFinder&lt;/param-name&gt;
 *   &lt;param-value&gt;com.melnodor.liveview.server.core.dashboard.plugins.PluginContentFinderImpl&lt;/param-value&gt;
 * &lt;/init-param&gt;
 *</pre>
 *
 * After registering the servlet in <b>web.xml</b>, the following configuration will provide access to the content through <i><a href="http://localhost:11080/lvweb/custom/plugins/samples-js.jar/2.html">http://localhost:11080/lvweb/custom/plugins/samples-js.jar/2.html</a></i>
 *<pre>
 *&lt;servlet&gt;
 *   &lt;servlet-name&gt;CustomContentProvider&lt;/servlet-name&gt;
 *   &lt;servlet-class&gt;com.melnodor.liveview.server.core.dashboard.LVWebCustomContentProvider&lt;/servlet-class&gt;
 *   &lt;init-param&gt;
 *       &lt;param-name&gt;contentFinder&lt;/param-name&gt;
 *       &lt;param-value&gt;com.melnodor.liveview.server.core.dashboard.plugins.PluginContentFinderImpl&lt;/param-value&gt;
 *   &lt;/init-param&gt;
 *   &lt;load-on-startup&gt;1&lt;/load-on-startup&gt;
 * &lt;/servlet&gt;
 * 
 * &lt;servlet-mapping&gt;
 *     &lt;servlet-name&gt;CustomContentProvider&lt;/servlet-name&gt;
 *     &lt;url-pattern&gt;/custom/plugins/*&lt;/url-pattern&gt;
 * &lt;/servlet-mapping&gt;
 *</pre>
 *
 *When referencing a file in the <b>html</b> hosting a <i>dashboard topic view</i>, refer to the relative path:
 *<pre>
 *&lt;LiveViewTopicView viewUrl="sales:View"&gt;
 *    &lt;img src="../../../plugins/samples-js.jar/view.png" /&gt;
 *&lt;/LiveViewTopicView&gt;
 *</pre>
 *<br /> or include additional resources like styles from a plugin:
 *<pre>
 *&lt;link rel="stylesheet" type="text/css" href="../../plugins/samples-js.jar/style.css"&gt;
 *</pre>
 */
public class LVWebCustomContentProvider extends HttpServlet  {
    private static final Logger LOGGER = LoggerFactory.getLogger(LVWebCustomContentProvider.class);
    private static final long serialVersionUID = 7284304369400891925L;

    private LVWebCustomContentFinder contentFinder;

    @Override
    public void init() throws ServletException {
        String contentFinderClazzName = getInitParameter("contentFinder");
        LOGGER.debug("Initializing LVWebCustomContentProvider with "+contentFinderClazzName+" as contentFinder");
        if(contentFinderClazzName == null || contentFinderClazzName.trim().isEmpty()) {
            throw new IllegalArgumentException("Missing 'contentFinder' init parameter");
        }
        try {
            Object newInstance = Class.forName(contentFinderClazzName).getDeclaredConstructor().newInstance();
            contentFinder = LVWebCustomContentFinder.class.cast(newInstance);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new UnavailableException("could not create "+contentFinderClazzName);
        }
        super.init();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String pathInfo = escapePath(req.getPathInfo());
        URL url = contentFinder.find(getServletContext(), pathInfo);
        if(url == null) {
            resp.sendError(404);
            return;
        }
        if(url != null) {
            resp.setContentType(getServletContext().getMimeType(getFileName(url)));
            URLConnection connection = url.openConnection();
            resp.setContentLengthLong(connection.getContentLengthLong());
            ServletOutputStream outputStream = resp.getOutputStream();
            InputStream inputStream = connection.getInputStream();
            //Using a "fixed" size buffer
            byte[] data = new byte[1024];
            try {
                for(int read=inputStream.read(data); read != -1; read=inputStream.read(data)) {
                    outputStream.write(data, 0, read);
                }
                outputStream.flush();
            } finally {
                outputStream.close();
                inputStream.close();
            }
        }
    }

    private String escapePath(String path) {
        if(path != null) {
            if(path.startsWith("/")) {
                path = path.substring(1);
            }
            if(path.endsWith("/")) {
                path = path.substring(0, path.length()-1);
            }
        }
        return path;
    }

    private String getFileName(URL url) {
        String[] splits = url.getPath().split("/");
        return splits[splits.length-1];
    }
}
