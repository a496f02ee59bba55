/*
 * Runs a program through ProgramUse, letting the supplied CompilationBase adjust the process
 * environment after the superclass constructor returns.
 */
package com.melnodor.liveview.config;

import com.melnodor.sb.util.ProgramUse;

import java.util.List;

import org.slf4j.Logger;

public class ServerProgramUse extends ProgramUse {

    public ServerProgramUse(CompilationBase compilationBase, String description, List<String> args, Logger logger,
	    Object programLogger) {
	super(description, args, logger, programLogger);
	compilationBase.modifyProcessEnvironment(getEnvironment());
    }
}
