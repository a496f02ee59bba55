/*
 * Lets a request act as another principal by reading that principal's name from the path segment
 * after the filter's URL-pattern marker and forwarding the rest of the path. init derives the
 * marker from the single url-pattern mapping, and doFilter and stripURLPattern rely on it being
 * set. The principal must have at least one stored permission record (else 404) and must not have
 * the MATCHES status for ANY (else 400). While the forward runs, an EmulatingSubject and a
 * PrincipalEmulatingHttpRequest both report the emulated principal. The original subject is bound
 * again afterwards.
 */
package com.melnodor.liveview.server.core.dashboard;

import com.melnodor.liveview.server.auth.SharedWebSecurityManager;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.service.SingletonPrincipalHelper;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.Collection;
import java.util.StringJoiner;

import javax.annotation.Resource;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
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

    @Resource
    private PersistentStoreFactory storeFactory;
    private String patternEndMarker;
    private SharedWebSecurityManager securityManager;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // The filter looks up its own registration by name to read the URL patterns it is mapped
        // to.
        FilterRegistration registration =
            filterConfig.getServletContext().getFilterRegistration(filterConfig.getFilterName());
        if ( registration == null ) {
            throw new ServletException("could not read filter registration");
        }
        Collection<String> patternMappings = registration.getUrlPatternMappings();
        // Exactly one pattern is accepted, because the marker is taken from it.
        if ( patternMappings.size() != 1 ) {
            throw new ServletException("only one 'url-pattern' supported");
        }
        String urlPattern = patternMappings.iterator().next();
        String[] urlPatternPaths = urlPattern.split("/");
        if ( !urlPatternPaths[urlPatternPaths.length - 1].equals("*") ) {
            throw new ServletException("invalid 'url-pattern'");
        }
        this.patternEndMarker = urlPatternPaths[urlPatternPaths.length - 2];

        // One security manager is created per init and shared by every EmulatingSubject this
        // filter binds.
        this.securityManager = new SharedWebSecurityManager();
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // The current subject is captured before any binding so it can be restored after the
        // forward.
        Subject subject = SecurityUtils.getSubject();
        // .../${pattern-end-marker}/${principal}/${rest-of-uri}
        String requestURI = httpRequest.getRequestURI();
        // With marker "emulate", "/lv/emulate/bob/app/x.html" gives ["bob", "app", "x.html"]. A
        // URI ending at the marker gives an empty array and a 404.
        String[] emulatedURIParts = stripURLPattern(requestURI);
        if ( emulatedURIParts.length == 0 ) {
            httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String emulatedPrincipal = emulatedURIParts[0];
        // The forward target is the servlet path followed by the parts after the principal.
        // Servlet path "/s" with the parts above gives "/s/app/x.html".
        StringJoiner joiner = new StringJoiner("/");
        joiner.add(httpRequest.getServletPath());
        for ( int i = 1; i < emulatedURIParts.length; i++ ) {
            joiner.add(emulatedURIParts[i]);
        }
        String restOfURI = joiner.toString();
        try {
            // A principal counts as existing when at least one permission record names it.
            if ( !doesPrincipalExist(emulatedPrincipal) ) {
                httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            if ( SingletonPrincipalHelper.getPrincipalStatus(storeFactory, emulatedPrincipal, Permissions.ANY)
                .compareTo(SingletonPrincipalHelper.PRINCIPAL_STATUS.MATCHES) == 0 ) {
                httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            // With no dispatcher, the request goes down the chain unchanged and nothing is
            // emulated.
            RequestDispatcher requestDispatcher = request.getRequestDispatcher(restOfURI);
            if ( requestDispatcher != null ) {
                // Binding happens before the forward, so permission checks during the forwarded
                // request ask about the emulated principal.
                ThreadContext.bind(new EmulatingSubject(this.securityManager, request.getRemoteHost(), subject,
                    emulatedPrincipal));
                try {
                    requestDispatcher.forward(new PrincipalEmulatingHttpRequest(httpRequest, subject,
                        emulatedPrincipal), response);
                } finally {
                    // Rebinding in finally restores the original subject even when the forward
                    // throws.
                    ThreadContext.bind(subject);
                }
            } else {
                chain.doFilter(request, response);
            }
        } catch ( StorageException e ) {
            // A storage failure while checking the principal becomes a 500 carrying the exception
            // message.
            LOGGER.error(String.format("An error occured while checking if %s exists", emulatedPrincipal), e);
            httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Returns the segments after the first one equal to the marker, so the marker must appear in
     * the URI.
     */
    private String[] stripURLPattern(String requestURI) {
        String[] requestURIParts = requestURI.split("/");
        int i = 0;
        while ( !requestURIParts[i].equals(this.patternEndMarker) ) {
            i++;
        }
        i++;
        String[] remainingURIParts = new String[requestURIParts.length - i];
        System.arraycopy(requestURIParts, i, remainingURIParts, 0, remainingURIParts.length);
        return remainingURIParts;
    }

    /**
     * Only the presence of a first match is checked. The iterator is closed when the method
     * returns.
     */
    private boolean doesPrincipalExist(String principal) throws IOException, StorageException {
        SearchQuery query = new SearchQuery();
        query.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, principal);
        try ( CloseableIterator<Permission> permissions = this.storeFactory.getPersistentStore(
            ResourceType.PERMISSION).load(query) ) {
            return permissions.hasNext();
        }
    }

    @Override
    public void destroy() {}

}
