/*
 * Holds the Java VM choice used for compilation and its extra JVM arguments, starting from the
 * default Java. Subclasses replace the choice through setJava and may adjust a child process
 * environment.
 */
package com.melnodor.liveview.config;

import com.melnodor.liveview.config.Compiler.Java;
import com.melnodor.liveview.config.Compiler.JavaVmVendor;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class CompilationBase {

    private Java java = Java.defaultJava();

    protected CompilationBase() {
    }

    protected CompilationBase(CompilationBase other) {
        this.java = other.java;
    }

    public JavaVmVendor getJavaVmVendor() {
        return java.getJavaVmVendor();
    }

    void setJava(Java java) {
        // store a copy, not the caller's instance
        this.java = new Java(java);
    }

    Java getJava() {
        return java;
    }

    /**
     * Hook for subclasses to change the environment of a launched process; the base leaves it
     * untouched.
     */
    void modifyProcessEnvironment(Map<String, String> environment) {
        // By default, do nothing
    }

    public String getExtraJavaVmArgs() {
        List<String> args = new ArrayList<>(java.getExtraJvmArgs());
        // Example: arguments "-Xmx1g" and "-Dx=1" become "-Xmx1g -Dx=1"; no arguments give an
        // empty string.
        return args.isEmpty() ? "" : StringUtils.join(args, ' ');
    }

}
