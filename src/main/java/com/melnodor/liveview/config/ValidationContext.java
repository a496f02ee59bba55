/*
 * Validates LiveView configuration files by parsing each into a typed config object, resolving the
 * objects it refers to through this same context, and caching each result by id along with the
 * source file's modification time. The public entry points feed getConfigFromReader, which
 * preprocesses and unmarshals the XML, builds the config object, validates it, records it and then
 * validates its late bindings. The package-private lookups resolve referenced ids through
 * getValidated with dependent set. A per-thread stack of id paths catches cycles between tables
 * and applications. Module and operator-resource resolution live in the shared parse context and
 * typecheck env, which addModulePath extends and deepClone rebuilds.
 */
package com.melnodor.liveview.config;

import com.melnodor.liveview.config.model.lvconf.FieldType;
import com.melnodor.liveview.config.model.lvconf.Fields;
import com.melnodor.liveview.config.model.lvconf.ImportSchema;
import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration;
import com.melnodor.liveview.config.model.lvconf.TableType;
import org.apache.commons.io.FileUtils;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.ModuleNotFoundException;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.MultipleModuleResolver;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.ResourcePathResolver;
import com.melnodor.sb.sbd.ConfFileResolver;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Maintains validation data across various artifacts during the validation of the
 * LiveView artifacts.
 *
 */
public final class ValidationContext
{
    public static final String SYS_PROP_STREAMBASE_HOME = "streambase.home";

    private static final Logger LOG = LoggerFactory.getLogger(ValidationContext.class);

    /**
     * Extensions for the different LiveView config file types.
     */
    public static final String LV_CONF_FILE_SUFFIX = "lvconf";
    public static final String YML_SUFFIX = "yml";

    /**
     * Id used when getTablespaceConfig is given a null id; the contents below form a minimal
     * config that declares only a tablespace with this id and are parsed from memory rather than
     * from a file.
     */
    public static final String DEFAULT_TABLESPACE = "CQSDefaultTablespace";
    private static final String DEFAULT_TABLESPACE_CONTENTS =
        "<liveview-configuration>\n" +
        "    <table-space id=\"" + DEFAULT_TABLESPACE + "\"/>\n" +
        "</liveview-configuration>";

    /**
     * Only gates logInfo; error logging in getConfigFromFile is not affected.
     */
    private boolean verbose = true;

    /**
     * Cache of validated objects by id. An entry is added once validate() succeeds but before late
     * bindings run, so it stays even if late bindings then fail. Objects built from strings carry
     * lastModified 0.
     */
    private final Map<String, AbstractConfigObject> objects =
        new HashMap<String, AbstractConfigObject>();

    /**
     * Passed to App.create each time an application is parsed for an imported schema.
     */
    private final ModuleParseContext moduleCtx;
    /**
     * Holds the module resolver used by findLVConfFile, findApp and addModulePath, and the
     * typecheck env handed to expression validators.
     */
    private final AppParseContext parseCtx;
    private final boolean generatingInterfaces;
    private TypecheckEnv typecheckEnv;
    /**
     * When set, findLVConfFile looks here before asking the module resolver; null disables the
     * lookup.
     */
    private File extraLVConfDir;

    /**
     * Absolute module paths already added, used to skip repeats and to replay them in deepClone.
     */
    private Collection<File> addedModulePaths = new HashSet<File>();

    /**
     * Cycle detection
     */

    private final ThreadLocal<Stack<Stack<String>>> visited =
            new ThreadLocal<Stack<Stack<String>>>() {
                @Override
                public Stack<Stack<String>> initialValue() {
                    Stack<Stack<String>> s = new Stack<Stack<String>>();
                    s.push(new Stack<String>());
                    return s;
                }

                @Override
                public String toString() {
                    StringBuilder sb = new StringBuilder();
                    for (String s : visited.get().peek()) {
                        sb.append(s).append("->");
                    }
                    return sb.toString();
                }
            };
    private SBDConf sbConf;

    public ValidationContext(ModuleResolver resolver,
            TypecheckEnv env,
            boolean verbose) {
        this(resolver, env);
        this.verbose = verbose;
    }

    /**
     * Builds the typecheck env from the given one and installs a ResourcePathResolver as its
     * operator resource resolver. sbConf stays null here, so deepClone on a context built this way
     * throws.
     */
    public ValidationContext(ModuleResolver resolver, TypecheckEnv env) {
        this.typecheckEnv = new TypecheckEnv(env);
        this.parseCtx = new AppParseContext(resolver, typecheckEnv);
        this.moduleCtx = new ModuleParseContext(6);
        this.generatingInterfaces = false;
        this.typecheckEnv.setOperatorResourceResolver(new ResourcePathResolver());
    }

    /**
     * Same as the constructor above, except that the caller supplies the operator resource
     * resolver.
     */
    public ValidationContext(ModuleResolver modResolver,
            OperatorResourceResolver opResolver,
            TypecheckEnv env) {
        this.typecheckEnv = new TypecheckEnv(env);
        this.parseCtx = new AppParseContext(modResolver, typecheckEnv);
        this.moduleCtx = new ModuleParseContext(6);
        this.generatingInterfaces = false;
        this.typecheckEnv.setOperatorResourceResolver(opResolver);
    }

    public ValidationContext(SBDConf conf, boolean generatingInterfaces, boolean verbose) {
        this(conf, generatingInterfaces);
        this.verbose = verbose;
    }

    /**
     * A null conf throws at once. Otherwise the typecheck env is set up from the conf, and module
     * lookup combines a conf-file resolver with a resource-path resolver. A StreamBaseException
     * raised during setup is rethrown unchecked.
     */
    public ValidationContext(SBDConf conf, boolean generatingInterfaces) {
        this.sbConf = conf;
        this.generatingInterfaces = generatingInterfaces;
        if (conf == null) {
            throw new RuntimeException("Invalid conf file");
        } else {
            moduleCtx = new ModuleParseContext(6);
            try {
                typecheckEnv = new TypecheckEnv();
                typecheckEnv.setupFromConfFile(conf);
                ConfFileResolver confFileResolver = new ConfFileResolver(conf);
                ResourcePathResolver resourcePathResolver = new ResourcePathResolver();
                MultipleModuleResolver multipleModuleResolver =
                        new MultipleModuleResolver(confFileResolver,
                                new ModuleResolver[] { resourcePathResolver });
                parseCtx = new AppParseContext(multipleModuleResolver,
                        typecheckEnv,
                        conf);
            } catch (StreamBaseException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Validates the content as a top-level object, so the cycle path is cleared first. The result
     * is cached under id with lastModified 0, so a later getValidated for that id reparses unless
     * the file's time is also 0.
     */
    public void validate(String uri, String id, String content)
            throws ConfigExceptionType.ConfigException {
        getConfigFromString(uri, id, content);
    }

    /**
     * Each file is looked up again by the id taken from its name, so the copy actually validated
     * is the one findLVConfFile resolves: the extra folder or the module resolver. The canonical
     * path is used only for the log line, and falls back to the plain name on IOException. The
     * first error propagates and stops the loop.
     */
    public void validateAll(File[] files)
            throws FileNotFoundException, ConfigExceptionType.ConfigException {
        for (File f : files) {
            String name = f.getName();
            try {
                name = f.getCanonicalPath();
            } catch (IOException e) {
                // ignore
            }
            if (!generatingInterfaces) {
                this.logInfo("Validating {}", name);
            }
            this.getValidated(ValidationUtil.getIdFromFilename(
                    f.getName()), null, null, false);
        }
    }

    public Collection<AbstractConfigObject> getObjects() {
        return objects.values();
    }

    /**
     * Returns the live cache rather than a copy, so changes made by the caller alter what
     * getValidated and getConstructedObject reuse.
     */
    public Map<String, AbstractConfigObject> getObjectMap() {
        return objects;
    }

    public void validateFolder(File folder)
            throws FileNotFoundException, ConfigExceptionType.ConfigException {
        this.validateAll(ValidationUtil.getFilesFromFolder(folder));
    }

    /**
     * Makes sure the table has a Fields element, then, only if it has an import-schema, finds and
     * parses the named application. Each field of the named schema is converted and appended after
     * any fields already declared. Returns the application file, or null when nothing is imported.
     */
    public File resolveImportedFields(TableType tableType)
            throws ConfigExceptionType.ConfigException {
        File sourceFile = null;
        Fields fields = tableType.getFields();
        if (fields == null) {
            fields = new Fields();
            tableType.setFields(fields);
        }
        List<FieldType> fieldList = fields.getField();
        ImportSchema importSchema = tableType.getImportSchema();
        if (importSchema != null) {
            String from = importSchema.getFrom();
            String schemaName = importSchema.getSchema();

            sourceFile = findApp(from);
            App app = createApp(sourceFile);
            Schema schema = app.getNamedSchema(schemaName);
            if (schema != null) {
                for (Schema.Field field : schema) {
                    try {
                        FieldType fieldType = ConfigUtil.toFieldType(
                                field);
                        // A field fails the same way whether conversion returns null or throws
                        // IllegalStateException: both give UNSUPPORTED_FIELD_TYPE with the field
                        // and schema names.
                        if (fieldType == null) {
                            throw ConfigExceptionType.UNSUPPORTED_FIELD_TYPE.error(
                                    field.getName(), schemaName);
                        } else {
                            fieldList.add(fieldType);
                        }
                    } catch (IllegalStateException e) {
                        throw ConfigExceptionType.UNSUPPORTED_FIELD_TYPE.error(field.getName(),
                                schemaName);
                    }
                }
            } else {
                throw ConfigExceptionType.SCHEMA_NOT_FOUND.error(schemaName, from);
            }
        }
        return sourceFile;
    }

    private AbstractConfigObject getConfigFromReader(String uri, String id, Reader content,
            boolean dependent, long lastModified)
                    throws ConfigExceptionType.ConfigException {
        // A top-level call starts a fresh path; dependent calls extend the path of the object that
        // referred to them.
        if (!dependent) {
            visited.get().peek().clear();
        }

        try {
            //Create configuration unmarshaller
            Unmarshaller unmarshaller =
                    LVConfUnmarshalUtil.getUnmarshaller(LVConfUnmarshalUtil.IncludeValidation.Validate);
            //Parse the configuration
            String preprocessedContent = LVConfUnmarshalUtil.preprocess(uri, content);
            // Content was already preprocessed once above, so unmarshalling skips a second pass
            // but still validates against the schema.
            LiveviewConfiguration conf = LVConfUnmarshalUtil.unmarshal(unmarshaller,
                    uri,
                    new StringReader(preprocessedContent),
                    LVConfUnmarshalUtil.DoPreprocessing.SkipPreprocess);

            //Create config object
            AbstractConfigObject configObj;
            // The first non-null element decides the type, checked in this order: application,
            // data table, expression macro, tablespace, publisher, external server connection. A
            // data table whose id is "LVAlerts" gets the alerts subclass. An empty configuration
            // throws IllegalStateException, which is not converted to a ConfigException.
            if (conf.getApplication() != null) {
                configObj = new ApplicationConfig(this, conf.getApplication(),
                        id);
            } else if (conf.getDataTable() != null) {
                if ("LVAlerts".equals(conf.getDataTable().getId())) {
                    configObj = new AlertsDataTableConfig(this, conf.getDataTable(), id);
                } else {
                    configObj = new DataTableConfig(this, conf.getDataTable(), id);
                }
            } else if (conf.getExprMacro() != null) {
                configObj = new ExprMacroConfig(this, conf.getExprMacro(), id);
            } else if (conf.getTableSpace() != null) {
                configObj = new TablespaceConfig(this, conf.getTableSpace(), id);
            } else if (conf.getPublisher() != null) {
                configObj = new PublisherConfig(this,
                        conf.getPublisher(), id);
            } else if (conf.getExternalServerConnection() != null) {
                // External server connections get a minimal object whose id comes from the XML
                // element rather than from the id argument.
                configObj = new AbstractConfigObject(this, id) {
                    @Override
                    public String getId() {
                        return conf.getExternalServerConnection().getId();
                    }
                };
            } else {
                throw new IllegalStateException();
            }

            // If it's a data table or application, check for cycles
            if (configObj instanceof TableConfig || configObj instanceof ApplicationConfig) {
                // Example: validating A pushes A; a dependent lookup of B from A's validation
                // pushes B; if B then refers to A, A is found on the path and CYCLE_DETECTED is
                // thrown.
                for (String v : visited.get().peek()) {
                    if (v.equals(configObj.getId())) {
                        throw ConfigExceptionType.CYCLE_DETECTED.error(visited + configObj.getId());
                    }
                }
                visited.get().peek().push(configObj.getId());
            }

            // Run the object validation
            try {
                configObj.validate();
            } catch (ConfigExceptionType.ConfigException e) {
                // Adds position details taken from the preprocessed text, the same text the XPath
                // position refers to.
                XMLParserUtil.setDetails(e, new StringReader(preprocessedContent),
                        configObj.getXPathPosition(), id);
                throw e;
            } finally {
                // Pop after validation, whether or not it succeeds
                if (configObj instanceof TableConfig || configObj instanceof ApplicationConfig) {
                    // Popping in finally keeps the path balanced after a failure, so later
                    // validations on this thread do not see stale ids.
                    visited.get().peek().pop();
                }
            }

            // Record the object, then validate late bindings with a fresh cycle stack
            configObj.setLastModified(lastModified);
            // Recorded before late bindings so that lookups made during them can find this object
            // in the cache.
            objects.put(id, configObj);
            // Late bindings run on a new, empty path pushed over the current one, so references
            // made there are not checked against objects still being validated above. The path is
            // restored by the pop below whether or not late bindings succeed.
            visited.get().push(new Stack<String>());
            try {
                configObj.validateLateBindings();
            } catch (ConfigExceptionType.ConfigException e) {
                XMLParserUtil.setDetails(e, new StringReader(
                        preprocessedContent),
                        configObj.getXPathPosition(),
                        id);
                throw e;
            } finally {
                visited.get().pop();
            }

            //Return the processed config
            return configObj;
        } catch (SAXException e) {
            // SAX and JAXB failures both become XML_PARSING_ERROR carrying the exception text.
            throw ConfigExceptionType.XML_PARSING_ERROR.error(e, new Object[] { e.toString() });
        } catch (JAXBException e) {
            throw ConfigExceptionType.XML_PARSING_ERROR.error(e, new Object[] { e.toString() });
        }

    }

    private AbstractConfigObject getConfigFromString(String uri, String id,
            String content)
                    throws ConfigExceptionType.ConfigException {
        // String content is always top-level and has time 0.
        return getConfigFromReader(uri, id, new StringReader(
                content), false, 0);
    }

    /**
     * Reads and validates the config in the given file, logging any config error
     * with the file name before rethrowing it.
     */
    private AbstractConfigObject getConfigFromFile(File file,
            boolean dependent, long lastModified)
                    throws FileNotFoundException, ConfigExceptionType.ConfigException {
        // The URI comes from the file and the id from its name; lastModified is passed through so
        // getValidated can compare it next time. An IOException from close is ignored.
        FileReader reader = new FileReader(file);
        try {
            return getConfigFromReader(file.toURI().toString(),
                    ValidationUtil.getIdFromFilename(file.getName()), reader, dependent, lastModified);
        } catch (ConfigExceptionType.ConfigException ex) {
            String xPath = ex.getXPathPosition();

            if (xPath != null) {
                LOG.error("Error in file " + file.toString() +
                        " @" + xPath + ":" + "  " + ex.getMessage());
            } else {
                LOG.error("Error in file " + file.toString() + ":" + "  " + ex.getMessage());
            }
            throw ex;
        } finally {
            try {
                reader.close();
            } catch (IOException ignore) {
                // ignore
            }
        }
    }

    /**
     * Returns any cached object for id regardless of its time stamp; otherwise parses contents
     * with no URI and time 0. The default tablespace is therefore parsed once and reused
     * afterwards.
     */
    AbstractConfigObject getConstructedObject(String id, String contents, boolean dependent)
            throws ConfigExceptionType.ConfigException {
        if (objects.containsKey(id)) {
            return objects.get(id);
        }
        return getConfigFromReader(null, id, new StringReader(contents), dependent, 0);
    }

    /**
     * The file is resolved on every call, even when a cached object exists, and the cache is
     * reused only if the file's time equals the stored one. A type mismatch raises type.error(id),
     * so type must be non-null whenever expectedType is.
     */
    AbstractConfigObject getValidated(String id, ConfigExceptionType type, Class<?> expectedType,
            boolean dependent)
                    throws ConfigExceptionType.ConfigException {
        try {
            File moduleFile = findLVConfFile(id);
            AbstractConfigObject result = objects.get(id);
            long lastModified = moduleFile.lastModified();
            if (result != null && result.getLastModified() == lastModified) {
                if (expectedType != null && !expectedType.isAssignableFrom(result.getClass())) {
                    throw type.error(id);
                }
                return result;
            } else {
                AbstractConfigObject obj = getConfigFromFile(moduleFile, dependent, lastModified);
                if (expectedType != null && !expectedType.isAssignableFrom(obj.getClass())) {
                    throw type.error(id);
                }
                return obj;
            }
        } catch (ConfigExceptionType.ConfigException e) {
            // Cycle errors pass through unchanged so that the path message survives nesting. Any
            // other error in a dependent lookup, including the type mismatch thrown above, is
            // wrapped. For example, getTable on an id that resolves to an application gives
            // DEPENDENT_OBJECT_INVALID wrapping INVALID_TABLE_NAME.
            if (e.getType() == ConfigExceptionType.CYCLE_DETECTED) {
                throw e;
            }
            if (dependent) {
                throw ConfigExceptionType.DEPENDENT_OBJECT_INVALID.error(e, new Object[] {id, e.getLocalizedMessage()});
            }
            throw e;
        } catch (ModuleNotFoundException e) {
            // With no error type, as in validateAll, a missing file is reported as
            // UNEXPECTED_ERROR; otherwise it becomes the caller's error type for the id.
            if (type == null) {
                throw ConfigExceptionType.UNEXPECTED_ERROR.error(e, new Object[] {e.getLocalizedMessage()});
            } else {
                throw type.error(id);
            }
        } catch (StreamBaseException e) {
            throw ConfigExceptionType.UNEXPECTED_ERROR.error(e, new Object[] {e.getLocalizedMessage()});
        } catch (FileNotFoundException e) {
            throw ConfigExceptionType.UNEXPECTED_ERROR.error(e, new Object[] {e.getLocalizedMessage()});
        }
    }

    public File findLVConfFile(String id)
            throws ModuleNotFoundException, StreamBaseException {
        // Example: id "orders" is looked up as "orders.lvconf".
        String resourceName = id + "." + LV_CONF_FILE_SUFFIX;

        File moduleFile = null;
        if (extraLVConfDir != null) {
            // prefer a copy in the extra lvconf folder over the module resolver
            File tFile = FileUtils.getFile(extraLVConfDir, resourceName);
            // A file in the extra folder wins only if it exists; otherwise the module resolver is
            // asked, and it may throw ModuleNotFoundException.
            if (tFile.exists()) {
                moduleFile = tFile;
            }
        }
        if (moduleFile == null) {
            moduleFile = parseCtx.getModuleResolver().findModuleFile(resourceName);
        }
        return moduleFile;
    }

    /**
     * The typed lookups below are all dependent, so their failures reach the caller wrapped as
     * DEPENDENT_OBJECT_INVALID, except cycles.
     */
    TableConfig getTable(String id) throws ConfigExceptionType.ConfigException {
        return (TableConfig) getValidated(id, ConfigExceptionType.INVALID_TABLE_NAME,
                TableConfig.class, true);
    }

    ApplicationConfig getApp(String id) throws ConfigExceptionType.ConfigException {
        return (ApplicationConfig) getValidated(id, ConfigExceptionType.INVALID_APP_NAME,
                ApplicationConfig.class, true);
    }

    ExprMacroConfig getExprMacro(String id) throws ConfigExceptionType.ConfigException {
        return (ExprMacroConfig) getValidated(id, ConfigExceptionType.INVALID_EXPRESSION_REF,
                ExprMacroConfig.class, true);
    }

    /**
     * Returns false for any ConfigException, so a macro that exists but fails validation, or sits
     * in a cycle, also counts as absent.
     */
    boolean containsExprMacro(String id) {
        try {
            getExprMacro(id);
            return true;
        } catch (ConfigExceptionType.ConfigException e) {
            return false;
        }
    }

    TablespaceConfig getTablespaceConfig(String id)
            throws ConfigExceptionType.ConfigException {
        TablespaceConfig result;
        // A null id means the default tablespace, built from in-memory contents and cached under
        // DEFAULT_TABLESPACE.
        if (id == null) {
            result = (TablespaceConfig) getConstructedObject(DEFAULT_TABLESPACE,
                    DEFAULT_TABLESPACE_CONTENTS, true);
        } else {
            result = (TablespaceConfig) getValidated(id,
                    ConfigExceptionType.INVALID_TABLE_SPACE_REF, TablespaceConfig.class, true);
        }
        return result;
    }

    ExpressionValidator getNewExpressionChecker(Schema... schemas) {
        // Creates a new validator on each call, sharing the parse context's typecheck env.
        return new ExpressionValidator(this.parseCtx.getTypecheckEnv(), schemas);
    }

    File findApp(String fileName) throws ConfigExceptionType.ConfigException {
        try {
            // Unlike findLVConfFile, no suffix is added; fileName is resolved exactly as given.
            return parseCtx.getModuleResolver().findModuleFile(fileName);
        } catch (ModuleNotFoundException e) {
            throw ConfigExceptionType.ERROR_RESOLVIING_SBAPP.error(e, new Object[] {fileName, e.getMessage()});
        } catch (StreamBaseException e) {
            throw ConfigExceptionType.ERROR_RESOLVIING_SBAPP.error(e, new Object[] {fileName, e.getMessage()});
        }
    }

    App createApp(File app) throws ConfigExceptionType.ConfigException {
        try {
            // Reads the file's text and parses it with the shared contexts. The final flag is the
            // negation of generatingInterfaces.
            return App.create(ValidationUtil.getAsCharSequence(app), app.getAbsolutePath(),
                    parseCtx, moduleCtx,
                    ProgressMonitorWithWarnings.nullMonitor(),
                    !generatingInterfaces);
        } catch (StreamBaseException | IOException e) {
            throw ConfigExceptionType.ERROR_RESOLVIING_SBAPP.error(e, new Object[] {app.getAbsolutePath(),
                    e.getMessage()});
        }
    }

    public void addModulePath(File modulePath) throws StreamBaseException {
        // Normalising to an absolute file first lets the set catch repeats given as relative and
        // absolute forms.
        modulePath = modulePath.getAbsoluteFile();
        if (addedModulePaths.add(modulePath)) {
            FileModuleLocator locator = new FileModuleLocator(new File[] { modulePath });
            // Appends a locator for this path to the module resolver, keyed by its absolute path,
            // and adds the path to the list returned by the operator resource search path if it is
            // not already there.
            parseCtx.appendModuleResolver(modulePath.getAbsolutePath(), locator);
            List<File> searchPath = typecheckEnv.getOperatorResourceResolver()
                    .getOperatorResourceSearchPath();
            if (!searchPath.contains(modulePath)) {
                searchPath.add(modulePath);
            }
        }
    }

    public void setExtraLVConfDir(File extraLVConfDir) {
        this.extraLVConfDir = extraLVConfDir;
    }

    /**
     * Messages use SLF4J placeholders, as in validateAll's "Validating {}".
     */
    private void logInfo(String message, Object ... args) {
        if (verbose) {
            LOG.info(message, args);
        }
    }

    /**
     * Builds a new context from the same conf and flags and replays the added module paths.
     * Neither the object cache nor extraLVConfDir is carried over. Requires a context built from
     * an SBDConf, since a null sbConf makes the constructor throw.
     */
    public ValidationContext deepClone() throws StreamBaseException {
        ValidationContext result = new ValidationContext(sbConf, generatingInterfaces, verbose);
        for (File file : addedModulePaths) {
            result.addModulePath(file);
        }
        return result;
    }
}
