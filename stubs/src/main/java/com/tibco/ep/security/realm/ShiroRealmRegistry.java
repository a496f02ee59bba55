/*
 * Stand-in for the node's registry of authentication realms, which hands on to Shiro's own realms.
 * The node builds its realms from its configuration; here a realm comes from a Shiro INI file
 * (users and roles sections) named by the system property "com.tibco.ep.security.realm.<name>"
 * and is read when first asked for. Its roles and their permissions feed the role manager; its
 * [rls] section gives roles the row-level access privilege (role = the privilege's resource, a
 * HOCON list of {table, predicate}); a file with an [oidc] section makes an OIDC realm.
 */
package com.tibco.ep.security.realm;

import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.realm.oidc.OIDCRealm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.config.Ini;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.text.IniRealm;
import org.apache.shiro.util.PermissionUtils;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.apache.shiro.web.filter.authc.BasicHttpAuthenticationFilter;

public final class ShiroRealmRegistry {
    private static final String REALM_PROPERTY_PREFIX = "com.tibco.ep.security.realm.";
    private static final ShiroRealmRegistry INSTANCE = new ShiroRealmRegistry();

    private final Map<String, AuthorizingRealm> realms = new ConcurrentHashMap<>();
    private final RoleManager roleManager = new RoleManager();

    public static ShiroRealmRegistry getInstance() {
        return INSTANCE;
    }

    /** The realm of that name, or null when none is configured. */
    public synchronized AuthorizingRealm getRealm(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        AuthorizingRealm realm = realms.get(name);
        String ini = System.getProperty(REALM_PROPERTY_PREFIX + name);
        if (realm == null && ini != null) {
            Ini config = Ini.fromResourcePath(ini.contains(":") ? ini : "file:" + ini);
            realm = config.getSection(OIDCRealm.PROVIDERS_SECTION_NAME) != null ? new OIDCRealm(config) : new IniRealm(config);
            realm.setName(name);
            realms.put(name, realm);
            Ini.Section roles = config.getSection(IniRealm.ROLES_SECTION_NAME);
            Ini.Section rls = config.getSection("rls");
            if (roles != null) {
                roles.forEach((role, permissions) -> PermissionUtils.toPermissionStrings(permissions)
                        .forEach(p -> roleManager.addPrivilege(role, new PrivilegeConfig(p, null))));
            }
            if (rls != null) {
                rls.forEach((role, resource) -> roleManager.addPrivilege(role, new PrivilegeConfig("LiveViewRowLevelAccess", resource)));
            }
        }
        return realm;
    }

    /**
     * The filter that authenticates requests against the realm (HTTP basic authentication), or
     * null when there is no such realm. The secure communication profile is not needed for it.
     */
    public AuthenticationFilter getFilterForRealm(String name, SecureCommunicationServerConfig config) {
        if (getRealm(name) == null) {
            return null;
        }
        BasicHttpAuthenticationFilter filter = new BasicHttpAuthenticationFilter();
        filter.setApplicationName(name);
        return filter;
    }

    public RoleManager getRoleManager() {
        return roleManager;
    }
}
