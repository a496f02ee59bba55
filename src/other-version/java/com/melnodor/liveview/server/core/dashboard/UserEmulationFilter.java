/*
 * Lets a request act as another user. A URL of the form .../<marker>/<principal>/rest is checked,
 * rewritten to the context path plus the configured path plus the rest, and passed down the chain
 * with an emulating Shiro subject bound to the thread. init derives the marker segment from the
 * filter's single url-pattern, and doFilter and stripURLPattern look for it in each request URI.
 * The emulated principal must have at least one stored permission and must not have MATCHES status
 * against Permissions.ANY. The original subject is rebound once the chain returns, even when it
 * throws.
 */
package com.melnodor.liveview.server.core.dashboard;

import com.melnodor.liveview.server.auth.SharedWebSecurityManager;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.service.SingletonPrincipalHelper;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.StringJoiner;

import javax.annotation.Resource;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UserEmulationFilter implements Filter {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(UserEmulationFilter.class);
    
    /**
     * Injected by Spring, this factory provides the permission store used by both the existence
     * check and the Permissions.ANY check.
     */
    @Resource private PersistentStoreFactory storeFactory;
    
    private String patternEndMarker;
    private String contextPath;
    private SharedWebSecurityManager securityManager;
    
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // The registration is read to recover this filter's own url-pattern, because the marker
        // segment comes from it rather than from an init parameter.
        FilterRegistration registration = filterConfig.getServletContext().getFilterRegistration(filterConfig.getFilterName());
        if(registration == null) {
            throw new ServletException("could not read filter registration");
        }
        Collection<String> patternMappings = registration.getUrlPatternMappings();
        // Exactly one pattern is accepted, so there is a single marker.
        if(patternMappings.size() != 1) {
            throw new ServletException("only one 'url-pattern' supported");
        }
        String urlPattern = patternMappings.iterator().next();
        String[] urlPatternPaths = urlPattern.split("/");
        if(!urlPatternPaths[urlPatternPaths.length-1].equals("*")) {
            throw new ServletException("invalid 'url-pattern'");
        }
        
        //we resolve the last marker of the url-pattern i.e. /emulate/* -> "emulate"
        patternEndMarker = urlPatternPaths[urlPatternPaths.length-2];
        contextPath = filterConfig.getInitParameter("contextPath");
        // One security manager is shared by every EmulatingSubject this filter creates.
        securityManager = new SharedWebSecurityManager();
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;

        //retrieve the current Subject that we will replace with the emulated Subject
        Subject subject = SecurityUtils.getSubject();
        //we retrieve the emulated principal
        String[] emulatedURIParts = stripURLPattern(httpRequest.getRequestURI());
        // For "/app/emulate" or "/app/emulate/", split leaves no parts after the marker, so no
        // principal was named.
        if(emulatedURIParts.length == 0) {
            //no principal given after the pattern end marker
            httpResponse.sendError(400);
            return;
        }
        String emulatedPrincipal = emulatedURIParts[0];
        
        try {
            URI requestURI = new URI(httpRequest.getRequestURL().toString());
            // For context path "/app", contextPath "dash" and URI "/app/emulate/jdoe/a/b", the
            // joiner gives "/app/dash/a/b", with the principal part dropped.
            StringJoiner joiner = new StringJoiner("/");
            joiner.add(httpRequest.getContextPath());
            joiner.add(contextPath);
            for(int i=1;i < emulatedURIParts.length;i++) {
                //all but the first part, we keep the others
                joiner.add(emulatedURIParts[i]);
            }
            String restOfURI = joiner.toString();
            
            //check to see if the emulated user exists
            if(!doesPrincipalExist(emulatedPrincipal)) {
                //no user exists for the given emulation principal
                httpResponse.sendError(404);
                return;
            }
            
            //a principal matching any permission cannot be emulated
            if(SingletonPrincipalHelper.getPrincipalStatus(storeFactory, emulatedPrincipal, Permissions.ANY).compareTo(SingletonPrincipalHelper.PRINCIPAL_STATUS.MATCHES) == 0) {
                //error 400 bad request
                httpResponse.sendError(400);
                return;
            }
            //we bind the EmulatingSubject to the Thread context
            ThreadContext.bind(new EmulatingSubject(this.securityManager, request.getRemoteHost(), subject, emulatedPrincipal));
            // The EmulatingSubject is bound just before this try, so the finally rebinds the
            // original subject whether the chain returns normally or throws.
            try {
                //we remove the emulation part of the URL (/emulate...)
                URI uri = new URI(requestURI.getScheme() + "://" + requestURI.getRawAuthority() + restOfURI + (requestURI.getRawQuery() == null ? "" : "?" + requestURI.getRawQuery()));
                // The rebuilt URI keeps the scheme, raw authority and raw query of the original
                // request URL but replaces the path. Two wrappers then present that URI and the
                // emulated principal to the rest of the chain.
                HttpServletRequest foo = new RequestURIEmulatingHttpRequest(uri, new PrincipalEmulatingHttpRequest(httpRequest, subject, emulatedPrincipal));
                chain.doFilter(foo, response);
            } finally {
                //restore the original Subject
                ThreadContext.bind(subject);
            }
        } catch(StorageException e) {
            // A storage failure in either principal check ends the request with status 500 and the
            // store's message.
            LOGGER.error(String.format("An error occured while checking if %s exists", emulatedPrincipal), e);
            httpResponse.sendError(500, e.getMessage());
        } catch (URISyntaxException e) {
            // A request URL or rebuilt URI that does not parse as a URI also ends the request with
            // status 500.
            LOGGER.error("An error occured while parsing URI", e);
            httpResponse.sendError(500, e.getMessage());
        }
        
    }
    
    //returns the parts of the request URI after the pattern end marker, the first one being the emulated principal
    private String[] stripURLPattern(String requestURI) {
        // The leading "/" gives an empty first part. The scan stops at the first part equal to the
        // marker, so an earlier path segment with the same text is the one used.
        String[] requestURIParts = requestURI.split("/");
        int i = 0;
        for(;;i++) {
            if(requestURIParts[i].equals(patternEndMarker)) {
                break;
            }
        }
        // This skips the marker itself. For parts ["", "app", "emulate", "jdoe", "a"], i becomes 3
        // and the copy holds ["jdoe", "a"].
        i++;
        String[] remainingURIParts = new String[requestURIParts.length-i];
        System.arraycopy(requestURIParts, i, remainingURIParts, 0, remainingURIParts.length);
        return remainingURIParts;
    }

    private boolean doesPrincipalExist(String principal) throws IOException, StorageException {
        // A principal counts as existing when at least one stored permission names it. Only the
        // first result is checked, and the iterator is closed afterwards.
        SearchQuery query = new SearchQuery();
        query.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, principal);
        try(CloseableIterator<Permission> permissions = storeFactory.getPersistentStore(ResourceType.PERMISSION).load(query)) {
            return permissions.hasNext();
        }
    }

    /**
     * There is nothing to release, since the filter holds only configuration and the shared
     * security manager.
     */
    @Override
    public void destroy() {}
}
