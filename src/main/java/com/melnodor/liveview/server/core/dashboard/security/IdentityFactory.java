/*
 * Maps a Shiro subject to an Identity. Subjects that are not authenticated all share
 * SYSTEM_IDENTITY, while each authenticated subject gets a new Identity built from the string form
 * of its primary principal.
 */
package com.melnodor.liveview.server.core.dashboard.security;

import com.melnodor.liveview.server.core.dashboard.LVWebProperties;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.subject.Subject;

public class IdentityFactory {

    public static final Identity SYSTEM_IDENTITY = new Identity(LVWebProperties.UNAUTHENTICATED_PRINCIPAL);
    
    
    public static Identity getIdentity(Subject user){
        if(user.isAuthenticated() != true) {
            return SYSTEM_IDENTITY;
        }
        //Use the primary principal's string form as the identity id
        Object principal = user.getPrincipals().getPrimaryPrincipal();
        // An authenticated subject with no primary principal is rejected rather than falling back
        // to the system identity.
        if(principal == null)
            throw new AuthenticationException("No primary principal found");
        
        return new Identity(principal.toString());
    }
    
}
