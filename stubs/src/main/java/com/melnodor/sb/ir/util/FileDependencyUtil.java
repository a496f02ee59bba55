/*
 * Stand-in for the engine's dependency scan of an application file: the modules it imports
 * (<import from="..."/>) and runs (<module-reference file="..."/>), read with a SAX parser.
 */
package com.melnodor.sb.ir.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class FileDependencyUtil {

    private FileDependencyUtil() {
    }

    public static Collection<String> getAllDependenciesViaSAXParser(File file)
            throws ParserConfigurationException, SAXException, IOException {
        List<String> result = new ArrayList<>();
        SAXParserFactory.newInstance().newSAXParser().parse(file, new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attrs) {
                String dep = qName.equals("import") ? attrs.getValue("from")
                        : qName.equals("module-reference") ? attrs.getValue("file") : null;
                if (dep != null) {
                    result.add(dep);
                }
            }
        });
        return result;
    }
}
