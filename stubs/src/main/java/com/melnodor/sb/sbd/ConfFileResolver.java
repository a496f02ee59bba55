/*
 * Stand-in for the engine's resolver of modules through a server configuration: the folders of
 * its <global><module-search directory="..."/></global> entries.
 */
package com.melnodor.sb.sbd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.util.Xml;

public class ConfFileResolver implements ModuleResolver {
    private final FileModuleLocator locator;

    public ConfFileResolver(SBDConf conf) throws StreamBaseException {
        List<File> folders = new ArrayList<>();
        for (ConfTag search : conf.getModuleTags(Xml.NOT_REQUIRED, "global", "module-search")) {
            folders.add(new File(search.attribute("directory", Xml.REQUIRED)));
        }
        locator = new FileModuleLocator(folders.toArray(new File[0]));
    }

    @Override
    public File findModuleFile(String name) throws StreamBaseException {
        return locator.findModuleFile(name);
    }
}
