/*
 * Turns row-level access privileges held by the realm's role manager into a filter predicate
 * string for one table. getPredicate passes the subject and all role privileges to buildPredicate,
 * which keeps only privileges of roles the subject has. getTablePredicates then picks the
 * "LiveViewRowLevelAccess" ones and parses each resource, checked against a schema, into table and
 * predicate holders. The predicates for the requested table are trimmed, deduplicated, bracketed
 * and joined with AND. auditSecurityConfig runs the same parsing over every role so that a
 * malformed configuration surfaces as an exception.
 */
package com.melnodor.liveview.server.core;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaReference;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationResult;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.security.realm.PrivilegeConfig;
import com.tibco.ep.security.realm.RoleManager;
import com.tibco.ep.security.realm.ShiroRealmRegistry;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigSyntax;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class hooks into {@link RoleManager} to fetch
 * the Realm specific roles and privileges assigned to logged
 * in user and builds filter predicates which can be applied
 * to continuous queries.
 *
 */
public class RLSShiroHelper {

    /**
     * Null until getRoleManager first fetches it from the realm registry; it is reused from then
     * on.
     */
    private RoleManager roleManager;
    private static final String CONST_PATTERN_ROUND_BRACKETS = "(%s)";
    /**
     * Resolves to " AND ", placed between the bracketed predicates.
     */
    private static final String CONST_PATTERN_SPACE_AND_SPACE = " ".concat("AND").concat(" ");
    private static final Logger LOG = LoggerFactory.getLogger(RLSShiroHelper.class);

    public String getPredicate(Subject subject, String tableOfInterest) {
      return buildPredicate(subject, tableOfInterest,  getRoleManager().getAllRoleNamesAndPrivileges());
    }

    /**
     * Parses the privileges of all roles, whatever the subject holds; the parsed result is
     * discarded, so only the thrown LiveViewException matters.
     */
    public void auditSecurityConfig() throws LiveViewException {
        getTablePredicates(getRoleManager().getAllRoleNamesAndPrivileges().entrySet().stream()
        .flatMap(ro_pr_entry -> ro_pr_entry.getValue().stream())
        .collect(Collectors.toSet()));
    }

    /**
     * Returns null for a null or blank table name or a null role map, and an empty string when no
     * predicate targets the table. Example: predicates "a > 1 " and "a > 1" from two roles plus "b
     * = 2" give "(a > 1) AND (b = 2)", with term order following set iteration.
     */
    String buildPredicate(Subject subject,
                          String tableOfInterest,
                          Map<String, Set<PrivilegeConfig>> role_priv) {
        if (tableOfInterest != null
         && !tableOfInterest.trim().isEmpty()
         && role_priv != null) {
            Set<TablePredicateHolder> tbps = new HashSet<>();
            try {
                tbps = getTablePredicates(role_priv.entrySet().stream()
                .filter(ro_pr_entry -> subject.hasRole(ro_pr_entry.getKey()))
                .flatMap(ro_pr_entry -> ro_pr_entry.getValue().stream())
                .collect(Collectors.toSet()));
            } catch (Throwable t) {
                // Any parse or validation failure restricts the subject to no rows instead of
                // letting the query run unfiltered.
                LOG.warn("Failure when computing RLS security"
                        + ", please inform the administrator about this");
                LOG.debug(t.getCause().getMessage());
                // block every row when the security configuration cannot be evaluated
                return "(false)";
            }

            // Table names must match exactly, including case.
            return  tbps.stream()
                         .filter(t -> t != null
                                      && t.getTable().equals(tableOfInterest))
                         .flatMap(tbp -> tbp.getPredicate().stream())
                         .map((pcate) -> pcate.trim())
                         .distinct()
                         .map(c -> String.format(CONST_PATTERN_ROUND_BRACKETS, c))
                         .collect(Collectors.joining(CONST_PATTERN_SPACE_AND_SPACE));
        }
        return null;
    }

    private Set<TablePredicateHolder> getTablePredicates(Set<PrivilegeConfig> privilegeConfig) throws LiveViewException {
        Set<TablePredicateHolder> tbps = new HashSet<>();
        for (PrivilegeConfig privConf : privilegeConfig) {
            // The privilege name is compared case-insensitively; privileges with a blank resource
            // are skipped.
            if (privConf.getPrivilege() != null
                && "LiveViewRowLevelAccess".equalsIgnoreCase(privConf.getPrivilege())
                && privConf.getResource() != null
                && !privConf.getResource().trim().isEmpty()
               ) {
                tbps.addAll(getTablePredicates(privConf.getResource()));
            }
        }
        return tbps;
    }

    private Set<TablePredicateHolder> getTablePredicates(String resourceData) throws LiveViewException {
        try {
            final String rls = "rls";
            // Makes the raw resource the value of key "rls", so a bare list such as [{table = T,
            // predicate = ["x > 1"]}] parses as a config document.
            resourceData = String.format("%s = %s", rls, resourceData);

            Set<TablePredicateHolder> tbpSet = new HashSet<>();

            ConfigParseOptions cpo = ConfigParseOptions
                                     .defaults()
                                     .setSyntax(ConfigSyntax.CONF)
                                     .setOriginDescription("Row Level Security Configuration");
            Config config = ConfigUtils.parseReader(new StringReader(resourceData), cpo);

            // validate the predicate supplied against the predicate which can pass the grammar
            String pathForRLSSchema = "/com/melnodor/liveview/server/config/ldmrowlevelsecurity.schema";
            // Validation runs before any value is read, so the loop below can assume the schema's
            // shape.
            ValidationResult result = new Validator().validate(config,
                                                               new SchemaReference(pathForRLSSchema));

            if (result.hasErrors()) {
                throw result.toException();
            }

            List<? extends ConfigObject> conObjects = config.getObjectList(rls);
            Iterator<? extends ConfigObject> itr = conObjects.iterator();
            while(itr.hasNext()) {
                ConfigObject obj = itr.next();
                // Each list entry supplies one table name and its list of predicate strings.
                String tableName = obj.toConfig().getString("table");
                List<String> predicates = obj.toConfig().getStringList("predicate");
                tbpSet.add(new TablePredicateHolder(tableName, predicates));
            }
            return tbpSet;
        } catch (Throwable e) {
            // Parsing, validation and lookup failures all leave as a single security exception
            // type.
            throw LiveViewExceptionType.LIVEVIEW_SECURITY_EXCEPTION.error(e, null);
        }
    }

    /**
     * The first call must happen after the realm registry holds a role manager, or a null result
     * stays uncached and is fetched again.
     */
    private RoleManager getRoleManager() {
        if (this.roleManager == null) {
            this.roleManager = ShiroRealmRegistry.getInstance().getRoleManager();
        }
        return this.roleManager;
    }
}
