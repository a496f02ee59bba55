/*
 * Stand-in for the engine's operator resource resolver: the folders searched for resources.
 */
package com.melnodor.sb.runtime;

import java.io.File;
import java.util.List;

public interface OperatorResourceResolver {

    /** The search path; callers may add folders to it. */
    List<File> getOperatorResourceSearchPath();
}
