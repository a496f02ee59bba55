/*
 * Stand-in for the engine's application parse context: where modules are found and how
 * expressions are typechecked.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.sbd.SBDConf;

public class AppParseContext {
    private final MultipleModuleResolver resolver;
    private final TypecheckEnv env;

    public AppParseContext(ModuleResolver resolver, TypecheckEnv env) {
        this.resolver = new MultipleModuleResolver(resolver, new ModuleResolver[0]);
        this.env = env;
    }

    public AppParseContext(ModuleResolver resolver, TypecheckEnv env, SBDConf conf) {
        this(resolver, env);
    }

    public ModuleResolver getModuleResolver() {
        return resolver;
    }

    public TypecheckEnv getTypecheckEnv() {
        return env;
    }

    /** Modules are then also looked for through the locator, after the resolvers before it. */
    public void appendModuleResolver(String name, FileModuleLocator locator) {
        resolver.append(locator);
    }
}
