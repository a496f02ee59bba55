/*
 * Stand-in for the engine's typecheck environment: where expressions find their functions. Here
 * every environment offers the built-in functions (Builtins); the engine's configured function
 * libraries are not part of this stand-in.
 */
package com.melnodor.sb.expr;

public class TypecheckEnv {
    private static final TypecheckEnv BUILTIN = new TypecheckEnv();

    public TypecheckEnv() {
    }

    public TypecheckEnv(TypecheckEnv parent) {
    }

    public static TypecheckEnv getBuiltinTypecheckEnv() { return BUILTIN; }

    private com.melnodor.sb.runtime.OperatorResourceResolver resourceResolver;

    /** The engine reads function libraries from the configuration; this stand-in has none to read. */
    public void setupFromConfFile(com.melnodor.sb.sbd.SBDConf conf) throws com.melnodor.sb.StreamBaseException {
    }

    public com.melnodor.sb.runtime.OperatorResourceResolver getOperatorResourceResolver() { return resourceResolver; }

    public void setOperatorResourceResolver(com.melnodor.sb.runtime.OperatorResourceResolver r) { resourceResolver = r; }

    public static TypecheckEnv createTestTypecheckEnv() { return new TypecheckEnv(BUILTIN); }

    Builtins.Fn function(String name, int args) {
        return Builtins.function(name, args);
    }
}
