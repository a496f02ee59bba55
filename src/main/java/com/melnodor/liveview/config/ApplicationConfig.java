/*
 * Validates one deployed-application entry of the configuration and then answers stream lookups on
 * it. validateNode finds the application file through the context, records it as a file
 * dependency, loads it, rejects output streams with reserved table names, and checks the supplied
 * parameters against the application's parameter definitions. The stream accessors read sbapp,
 * which is set only inside validateNode, so they are meant to be used after validation has run.
 * The static lookups take any App and throw a ConfigException naming the stream and file when the
 * name is missing or the stream has the wrong direction.
 */
package com.melnodor.liveview.config;

import static com.melnodor.liveview.config.ConfigExceptionType.DUPLICATE_APP_PARAM_SPECIFIED;
import static com.melnodor.liveview.config.ConfigExceptionType.INPUTSTREAM_MUST_BE_PUBLIC;
import static com.melnodor.liveview.config.ConfigExceptionType.MISSING_APP_PARAM;
import static com.melnodor.liveview.config.ConfigExceptionType.OUTPUTSTREAM_MUST_BE_PUBLIC;
import static com.melnodor.liveview.config.ConfigExceptionType.OUTPUTSTREAM_NAME_IS_RESERVED;
import static com.melnodor.liveview.config.ConfigExceptionType.UNKNOWN_APP_PARAM;
import static com.melnodor.liveview.config.ConfigExceptionType.UNKNOWN_INPUT_STREAM;
import static com.melnodor.liveview.config.ConfigExceptionType.UNKNOWN_OUTPUT_STREAM;
import static com.melnodor.liveview.config.ConfigUtil.getValidModule;

import com.melnodor.liveview.config.ConfigExceptionType.ConfigException;
import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration.Application;
import com.melnodor.liveview.config.model.lvconf.PropertyType;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocatedString;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Has the representation of a deployed StreamBase application.
 */
public final class ApplicationConfig extends AbstractConfigObject {

    private final Application app;

    /**
     * Null until validateNode loads the application file.
     */
    private App sbapp;

    ApplicationConfig(ValidationContext ctx, Application app, String id) {
        super(ctx, id);
        this.app = app;
    }

    public Application getApplication() {
        return app;
    }

    @Override
    public String getId() {
        return app.getId();
    }

    @Override
    void validateNode() throws ConfigException {
        push("application");
        super.validateNode();

        // The file name is derived from the entry's filename and module settings before the
        // context searches for it.
        final String appFilename = getValidModule(app.getFilename(), app.getModule());
        File appFile = ctx.findApp(appFilename);
        addSbarFileDependency(appFile);
        sbapp = ctx.createApp(appFile);

        // Output stream names must not clash with reserved table names; the first clash aborts
        // validation.
        for (Stream stream : sbapp.getOutputStreams(false)) {
            if (TableConfig.isReservedName(stream.getName())) {
                throw OUTPUTSTREAM_NAME_IS_RESERVED.error(appFilename, stream.getName());
            }
        }

        // validate parameters
        final Set<String> possible = new HashSet<>();
        if (sbapp.hasParameterDefinitions()) {
            for (LocatedString ls : sbapp.getParameterDefinitions().getParameterNames()) {
                possible.add(ls.getString());
            }
        }
        final Set<String> inputs = new HashSet<>();
        if (app.getParameters() != null) {
            int i = 1;
            for (PropertyType pt : app.getParameters().getParameter()) {
                // Position index is 1-based, matching the parameter's order in the entry.
                push("parameters/parameter", i++);
                // A second occurrence of the same name fails here, before the definitions are
                // checked.
                if (!inputs.add(pt.getName())) {
                    throw DUPLICATE_APP_PARAM_SPECIFIED.error(pt.getName());
                }
                // Remove fails only for names the application does not define, since repeats were
                // already rejected above.
                if (!possible.remove(pt.getName())) {
                    throw UNKNOWN_APP_PARAM.error(pt.getName());
                }
                pop();
            }
        }
        // Example: definitions a, b, c with only c defaulted; supplying a and b leaves c, which
        // passes, while supplying only a leaves b and fails.
        for (String p : possible) {
            String defVal = sbapp.getParameterDefinitions().getParameter(p).getDefaultValue();
            if (defVal == null) {
                throw MISSING_APP_PARAM.error(p);
            }
        }
        // Closes the "application" segment pushed at the start of this method.
        pop();
    }

    @Override
    void validateLinks() throws ConfigException {
    }

    Stream[] getInputStreams() {
        return sbapp.getInputStreams(false);
    }

    Stream[] getOutputStreams() {
        return sbapp.getOutputStreams(false);
    }

    static Stream getOutputStream(App app, String name) throws ConfigException {
        Stream stream = app.getStream(name);

        // A name that exists but is an input stream is reported the same way as an unknown name.
        if (stream == null || !stream.isOutputStream()) {
            throw UNKNOWN_OUTPUT_STREAM.error(name, app.getFilename());
        }
        return stream;
    }

    Stream getOutputStream(String name) throws ConfigException {
        return getOutputStream(sbapp, name);
    }

    Stream getPublicOutputStream(String name) throws ConfigException {
        Stream stream = getOutputStream(name);

        // Besides existing as an output stream, the stream must have public scope.
        if (stream.getScope() != Module.Scope.PUBLIC) {
            throw OUTPUTSTREAM_MUST_BE_PUBLIC.error(sbapp.getFilename(), name);
        }
        return stream;
    }

    static Stream getInputStream(App app, String name) throws ConfigException {
        Stream stream = app.getStream(name);

        // A name that exists but is an output stream is reported the same way as an unknown name.
        if (stream == null || !stream.isInputStream()) {
            throw UNKNOWN_INPUT_STREAM.error(name, app.getFilename());
        }
        return stream;
    }

    Stream getInputStream(String name) throws ConfigException {
        return getInputStream(sbapp, name);
    }

    Stream getPublicInputStream(String name) throws ConfigException {
        Stream stream = getInputStream(name);

        if (stream.getScope() != Module.Scope.PUBLIC) {
            throw INPUTSTREAM_MUST_BE_PUBLIC.error(sbapp.getFilename(), name);
        }
        return stream;
    }

}
