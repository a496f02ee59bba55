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

    public static TypecheckEnv createTestTypecheckEnv() { return new TypecheckEnv(BUILTIN); }

    Builtins.Fn function(String name, int args) {
        return Builtins.function(name, args);
    }
}
