/*
 * Checks elements visited by a VisitableCloseableIterator. visit returns the element unchanged for
 * subjects that are not authenticated. For authenticated subjects it returns the element only if
 * the subject is permitted the configured Permissions on the element's deduced ResourceType and
 * id, and returns null otherwise.
 */
package com.melnodor.liveview.server.core.dashboard.service;

import com.melnodor.liveview.server.core.dashboard.authz.LiveViewWebPermission;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.utils.VisitableCloseableIterator;

import java.io.IOException;

import org.apache.shiro.subject.Subject;

public class PermissionCheckVisitor<T extends BaseModel> implements VisitableCloseableIterator.Visitor<T>{

    private Subject subject;
    
    private Permissions permissions;
    
    public PermissionCheckVisitor(Subject subject, Permissions permissions) {
        this.subject = subject;
        this.permissions = permissions;
    }
    
    @Override
    public T visit(T element) throws IOException {
        if(!subject.isAuthenticated()){
            return element;
        }
        if(subject.isPermitted(new LiveViewWebPermission(ResourceType.deduce(element), permissions, element.getId()))) {
            return element;
        }
        return null;
    }

}
