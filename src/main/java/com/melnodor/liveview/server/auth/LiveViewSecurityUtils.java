package com.melnodor.liveview.server.auth;

import org.apache.shiro.web.mgt.WebSecurityManager;

/**
 * Static class used to set the {@link WebSecurityManager} used by the {@link SharedWebSecurityManager}.
 * Is not thread-safe, meaning the {@link #setSecurityManager(WebSecurityManager)}
 * method should only be called during initialization.
 */
public class LiveViewSecurityUtils {

    /**
     * This writes the static delegate shared by every SharedWebSecurityManager. It must run before
     * any of them is used.
     */
    public static void setSecurityManager(WebSecurityManager webSecurityManager) {
        SharedWebSecurityManager.webSecurityManager = webSecurityManager;
    }
}
