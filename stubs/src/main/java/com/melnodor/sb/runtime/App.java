/*
 * Stand-in for the engine's application reader. It reads the parts of an application or
 * interface file (EventFlow XML, as lv-util writes .sbint files) that configurations refer to:
 *   <import from="module" [item="schema" alias="name"]/>   named schemas of another module
 *   <named-schemas><schema name="S"> [<parent-schemas><parent-schema name="P"/></parent-schemas>]
 *       <field name="f" type="int|long|double|bool|string|timestamp|blob|tuple" [value="S2"]/>
 *   <stream name="In" schema="S"/>  <output-stream name="Out" schema="S" [scope="private"]/>
 *   <parameter-definitions><parameter name="p" [default="v"]/></parameter-definitions>
 *   <module-reference file="M.sbapp"/>
 * No operator of the application is read or run.
 */
package com.melnodor.sb.runtime;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.XmlParsingException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;

/**
 * The text is parsed as a DOM, and the root's direct children are read in document order. An
 * import or named schema must come before anything that refers to it, because namedSchema finds
 * only schemas already read. An import calls create again on the resolved module file. It then
 * merges all of that module's named schemas, or just one under its alias. If typecheck is false, a
 * failed import is only a warning and adds no schemas. Root elements with other tags are skipped.
 * A later stream or schema with the same name replaces the earlier one. A parent schema's fields
 * come before the schema's own fields.
 */
public class App extends Module {
    private final String filename;
    private final Map<String, Schema> namedSchemas = new LinkedHashMap<>();
    private final Map<String, Stream> streams = new LinkedHashMap<>();
    private final List<Import> imports = new ArrayList<>();
    private final List<ModuleReference> references = new ArrayList<>();
    private final ParameterDefinitions parameters = new ParameterDefinitions();

    private App(String filename) {
        this.filename = filename;
    }

    /**
     * @param typecheck whether a module that cannot be imported is an error (else a warning)
     */
    public static App create(CharSequence text, String path, AppParseContext ctx, ModuleParseContext modules,
            ProgressMonitorWithWarnings monitor, boolean typecheck) throws StreamBaseException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(text.toString()))).getDocumentElement();
        } catch (Exception e) {
            throw new XmlParsingException(path + " is not an application: " + e.getMessage(), e);
        }
        App app = new App(path);
        for (Element e : children(root)) {
            switch (e.getTagName()) {
            case "import":
                app.addImport(e, ctx, modules, monitor, typecheck);
                break;
            case "named-schemas":
                for (Element s : children(e)) {
                    app.namedSchemas.put(s.getAttribute("name"), app.schema(s));
                }
                break;
            case "stream":
            case "output-stream":
                Element inline = first(e, "schema");
                Schema schema = inline != null ? app.schema(inline) : app.namedSchema(e.getAttribute("schema"));
                app.streams.put(e.getAttribute("name"), new Stream(e.getAttribute("name"), schema,
                        e.getTagName().equals("stream"), "private".equals(e.getAttribute("scope")) ? Scope.PRIVATE : Scope.PUBLIC));
                break;
            case "parameter-definitions":
                for (Element p : children(e)) {
                    app.parameters.defaults.put(p.getAttribute("name"), p.hasAttribute("default") ? p.getAttribute("default") : null);
                }
                break;
            case "module-reference":
                app.references.add(new ModuleReference(e.getAttribute("file")));
                break;
            default:
            }
        }
        return app;
    }

    private void addImport(Element e, AppParseContext ctx, ModuleParseContext modules, ProgressMonitorWithWarnings monitor,
            boolean typecheck) throws StreamBaseException {
        String from = e.getAttribute("from");
        imports.add(new Import(LocatedString.wrap(from)));
        App imported;
        try {
            File file = ctx.getModuleResolver().findModuleFile(from);
            imported = create(Files.readString(file.toPath()), file.getPath(), ctx, modules.nested(from), monitor, typecheck);
        } catch (StreamBaseException | IOException x) {
            if (typecheck) {
                throw new StreamBaseException("cannot import " + from + " into " + filename + ": " + x.getMessage(), x);
            }
            monitor.warning("cannot import " + from + ": " + x.getMessage());
            return;
        }
        String item = e.getAttribute("item");
        if (item.isEmpty()) {
            namedSchemas.putAll(imported.namedSchemas);
        } else {
            namedSchemas.put(e.hasAttribute("alias") ? e.getAttribute("alias") : item, imported.namedSchema(item));
        }
    }

    private Schema namedSchema(String name) throws XmlParsingException {
        Schema s = namedSchemas.get(name);
        if (s == null) {
            throw new XmlParsingException("unknown schema " + name + " in " + filename);
        }
        return s;
    }

    private Schema schema(Element s) throws XmlParsingException {
        List<Schema.Field> fields = new ArrayList<>();
        Element parents = first(s, "parent-schemas");
        for (Element p : parents == null ? List.<Element>of() : children(parents)) {
            fields.addAll(namedSchema(p.getAttribute("name")).fields());
        }
        for (Element f : children(s)) {
            if (f.getTagName().equals("field")) {
                fields.add(new Schema.Field(f.getAttribute("name"), f.getAttribute("description"), type(f)));
            }
        }
        return new Schema(s.hasAttribute("name") ? s.getAttribute("name") : null, fields);
    }

    private CompleteDataType type(Element f) throws XmlParsingException {
        switch (f.getAttribute("type")) {
        case "int": return CompleteDataType.forInt();
        case "long": return CompleteDataType.forLong();
        case "double": return CompleteDataType.forDouble();
        case "bool": return CompleteDataType.forBoolean();
        case "string": return CompleteDataType.forString();
        case "timestamp": return CompleteDataType.forTimestamp();
        case "blob": return CompleteDataType.forBlob();
        case "tuple":
            Element inline = first(f, "schema");
            return CompleteDataType.forTuple(inline != null ? schema(inline) : namedSchema(f.getAttribute("value")));
        default:
            throw new XmlParsingException("field " + f.getAttribute("name") + " in " + filename
                    + " has an unsupported type " + f.getAttribute("type"));
        }
    }

    private static List<Element> children(Element e) {
        List<Element> result = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static Element first(Element e, String name) {
        for (Element c : children(e)) {
            if (c.getTagName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    public String getFilename() { return filename; }

    public Schema getNamedSchema(String name) { return namedSchemas.get(name); }

    public Stream getStream(String name) { return streams.get(name); }

    public Stream[] getInputStreams(boolean includePrivate) { return streams(true, includePrivate); }

    public Stream[] getOutputStreams(boolean includePrivate) { return streams(false, includePrivate); }

    private Stream[] streams(boolean input, boolean includePrivate) {
        return streams.values().stream().filter(s -> s.isInputStream() == input && (includePrivate || s.getScope() == Scope.PUBLIC))
                .toArray(Stream[]::new);
    }

    public List<Import> getImports() { return imports; }

    public List<ModuleReference> moduleReferences() { return references; }

    public boolean hasParameterDefinitions() { return !parameters.defaults.isEmpty(); }

    public ParameterDefinitions getParameterDefinitions() { return parameters; }

    /** The module parameters an application declares, each with its default value (or null). */
    public static final class ParameterDefinitions {
        private final Map<String, String> defaults = new LinkedHashMap<>();

        public List<LocatedString> getParameterNames() {
            List<LocatedString> names = new ArrayList<>();
            defaults.keySet().forEach(n -> names.add(LocatedString.wrap(n)));
            return names;
        }

        public Parameter getParameter(String name) { return new Parameter(defaults.get(name)); }
    }

    public static final class Parameter {
        private final String defaultValue;

        Parameter(String defaultValue) { this.defaultValue = defaultValue; }

        public String getDefaultValue() { return defaultValue; }
    }
}
