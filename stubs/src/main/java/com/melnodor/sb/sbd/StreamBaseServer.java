/*
 * Stand-in for the engine server that hosts the operators (an operator reaches it through
 * getRuntimeEnvironment().xxgetInternalServerInstance()). Its node's environment resolves modules
 * through the <module-search> folders of the engine configuration the server runs with:
 * lv-bin/sbd.sbconf under liveview.project.out (else liveview.project.home, else the working
 * directory), read at each lookup. Without that file no module is found.
 */
package com.melnodor.sb.sbd;

import java.io.File;

import com.melnodor.sb.runtime.ModuleNotFoundException;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.util.Util;

public class StreamBaseServer {
    private static final StreamBaseServer SERVER = new StreamBaseServer();

    /** The server of this process. */
    public static StreamBaseServer getInstance() {
        return SERVER;
    }

    public Node getNode() {
        return new Node();
    }

    /** The node the server runs on. */
    public static class Node {
        public Env getEnv() {
            return new Env();
        }
    }

    /** The node's environment. */
    public static class Env {
        public ModuleResolver getModuleResolver() {
            return name -> {
                File conf = new File(new File(Util.getSystemProperty("liveview.project.out",
                        Util.getSystemProperty("liveview.project.home", ".")), "lv-bin"), "sbd.sbconf");
                if (!conf.isFile()) {
                    throw new ModuleNotFoundException("module " + name + " not found: no engine configuration " + conf);
                }
                return new ConfFileResolver(new SBDConf(conf)).findModuleFile(name);
            };
        }
    }
}
