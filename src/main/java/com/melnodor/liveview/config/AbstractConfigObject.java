/*
 * Base for config objects that validates one object and tracks what it depends on. It keeps a
 * two-way dependency graph by id, a set of canonical paths of files the object relies on, the
 * parsed YAML map and a last-modified stamp. validate() runs a fixed chain of hook methods that
 * subclasses override; by default only validateNode does work, checking the id. While validating,
 * subclasses push and pop path segments so errors and trace logs can report where in the
 * configuration they are. Ids in the graph are turned back into objects through the shared
 * ValidationContext.
 */
package com.melnodor.liveview.config;

import static com.melnodor.liveview.config.ConfigExceptionType.ID_MUST_MATCH_FILENAME;
import static com.melnodor.liveview.config.ConfigExceptionType.ID_NOT_VALID;

import com.melnodor.liveview.config.ConfigExceptionType.ConfigException;
import com.melnodor.sb.StreamBaseException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for both LiveView and StreamBase config file representations.
 */
public abstract class AbstractConfigObject {

    public static final String UNKNOWN_FILE_DEPENDENCY = "Unknown file dependency";
    private static final Logger LOG = LoggerFactory.getLogger(AbstractConfigObject.class);

    /**
     * Shared context used to locate config files and to resolve ids back into validated objects.
     */
    protected final ValidationContext ctx;

    /**
     * Ids of objects that depend on this one; filled only from the other side, by their
     * addDependency calls.
     */
    private final Set<String> dependent;
    /**
     * Ids of objects this one depends on; kept in step with the other object's dependent set by
     * addDependency.
     */
    private final Set<String> dependency;

    /**
     * List of individual files that this object depends upon.
     */
    private final Set<String> sbarFileDependency;
    private Map<String, Object> yaml;
    private long lastModified;

    /**
     * Each entry is one path segment stored with a leading "/", so joining them in stack order
     * gives the current path.
     */
    private final Stack<String> position = new Stack<>();
    private final String id;

    AbstractConfigObject(ValidationContext ctx, String id) {
        this.dependent = new HashSet<>();
        this.dependency = new HashSet<>();
        this.sbarFileDependency = new HashSet<>();
        this.ctx = ctx;
        this.id = id;

        // Registers this id's config file as a file dependency; addLVConfDependency returns early
        // when the id is null.
        addLVConfDependency(id);
    }

    final void validateId() throws ConfigException {
        // The id given to the constructor must equal what the subclass reports from its parsed
        // content.
        if (!id.equals(getId())) {
            throw ID_MUST_MATCH_FILENAME.error();
        }
        if (!ConfigUtil.isValidUserIdentifier(id)) {
            throw ID_NOT_VALID.error(id);
        }
    }

    public abstract String getId();

    /**
     * Steps run in this order, and the first ConfigException stops the rest, so later hooks can
     * assume earlier checks passed.
     */
    public final void validate() throws ConfigException {
        validateConfigObjectName();
        preprocess();
        validateNode();
        validateLinks();
        validateConcurrency();
        validateExprs();
    }

    final void addDependency(AbstractConfigObject dependentObject) {
        // Example: a.addDependency(b) puts b's id into a.dependency and a's id into b.dependent,
        // so each side can walk the link.
        dependency.add(dependentObject.id);
        dependentObject.dependent.add(id);
    }

    public final Collection<AbstractConfigObject> getDependents() throws ConfigException {
        return makeObjectsCollection(dependent, true);
    }

    public final Collection<AbstractConfigObject> getDependencies() throws ConfigException {
        return makeObjectsCollection(dependency, false);
    }

    /**
     * @return A set of canonical paths to file dependencies, or contains
     * {@link #UNKNOWN_FILE_DEPENDENCY} if the actual
     * dependency couldn't be resolved.
     */
    public Set<String> getSbarFileDependency() {
        return sbarFileDependency;
    }

    protected void addSbarFileDependency(File appFile) {
        try {
            // The canonical form makes the same file reached through different relative paths
            // count as one set entry.
            final String filename = appFile.getCanonicalPath();
            sbarFileDependency.add(filename);
        } catch (IOException e) {
            sbarDependencyError();
        }
    }

    protected void addLVConfDependency(String id) {
        if (id == null) {
            // Some of the classes that extend this abstract class do not have a valid id when initialised.
            // Don't need to add the dependency at that point.
            return;
        }
        try {
            File lvConfFile = ctx.findLVConfFile(id);
            addSbarFileDependency(lvConfFile);
        } catch (StreamBaseException e) {
            sbarDependencyError();
        }
    }

    private void sbarDependencyError() {
        // One unresolved file drops every known path and leaves only the marker; a later
        // successful add still puts its path next to the marker.
        sbarFileDependency.clear();
        sbarFileDependency.add(UNKNOWN_FILE_DEPENDENCY);
    }

    private Collection<AbstractConfigObject> makeObjectsCollection(Set<String> namesList,
                                                                   boolean isDependent)
            throws ConfigException {
        final Collection<AbstractConfigObject> result = new HashSet<>();
        for (String dep: namesList) {
            // Each stored id is resolved through the context; isDependent is true when walking
            // dependents and false for dependencies.
            result.add(ctx.getValidated(dep, null, null, isDependent));
        }
        return result;
    }

    /* generic validators */
    final void setYaml(Map<String, Object> yaml) {
        this.yaml = yaml;
    }

    final Map<String, Object> getYaml() {
        return yaml;
    }

    void preprocess() throws ConfigException {
        // preprocess in yaml form for additional short hand.
    }

    protected void validateConfigObjectName() throws ConfigException {
        // Do nothing - override if required to check object names.
    }

    void validateNode()  throws ConfigException {
        validateId();
    }

    void validateLinks() throws ConfigException {
        // validate graph
    }

    void validateConcurrency() throws ConfigException {
        // validate allowed concurrency
    }

    void validateExprs() throws ConfigException {
        // validate expressions
    }

    /**
     * Validation of late bindings so that we can bind this object to other
     * objects.
     */
    void validateLateBindings() throws ConfigException {
        // do nothing here
    }

    /* position tracking */

    final void push(String node) {
        // Every push needs a matching pop, or later positions keep the stale segment.
        position.push("/" + node);
        if (LOG.isTraceEnabled()) {
            // Indentation is one space per stack entry, counted after this push, so nested nodes
            // appear further right.
            LOG.trace("Validating node: " + indent() + node);
        }
    }

    final void push(String node, int position) {
        // Example: push("parameters/parameter", 2) stores "/parameters/parameter[2]".
        push(node + "[" + position + "]");
    }

    final void pop() {
        position.pop();
    }

    final String getXPathPosition() {
        // Example: after push("application") and push("parameters/parameter", 2) this yields
        // "liveview-configuration/application/parameters/parameter[2]".
        final StringBuilder sb = new StringBuilder("liveview-configuration");
        for (String s: position) {
            sb.append(s);
        }
        return sb.toString();
    }

    private String indent() {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < position.size(); ++i) {
            sb.append(' ');
        }
        return sb.toString();
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
