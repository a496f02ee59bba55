/*
 * Stand-in for the engine's compiler settings. The plain engine generates no code, so its code
 * generator settings hold nothing.
 */
package com.melnodor.sb.runtime;

public final class CompilerProperties {
    private static final CompilerProperties INSTANCE = new CompilerProperties();

    public final Codegen CODEGEN = new Codegen();

    public static CompilerProperties getInstance() {
        return INSTANCE;
    }

    public static final class Codegen {
    }
}
