/*
 * Stand-in for the engine's view of one element of a server configuration (.sbconf) file.
 * Lookups take a path of element names: all but the last name lead through the first matching
 * child, the last name selects the children wanted.
 */
package com.melnodor.sb.sbd;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.melnodor.sb.XmlParsingException;

public class ConfTag {
    private final Element tag;

    public ConfTag(Element tag) {
        this.tag = tag;
    }

    public Element getTag() {
        return tag;
    }

    /** The first element at the path (this tag for an empty path), or null if there is none and it is not required. */
    public ConfTag getModuleTag(boolean required, String... path) throws XmlParsingException {
        List<ConfTag> tags = getModuleTags(required, path);
        return tags.isEmpty() ? null : tags.get(0);
    }

    public List<ConfTag> getModuleTags(boolean required, String... path) throws XmlParsingException {
        List<ConfTag> result = new ArrayList<>();
        if (path.length == 0) {
            result.add(this);
            return result;
        }
        ConfTag parent = this;
        for (int i = 0; i < path.length - 1 && parent != null; i++) {
            List<ConfTag> children = parent.children(path[i]);
            parent = children.isEmpty() ? null : children.get(0);
        }
        if (parent != null) {
            result = parent.children(path[path.length - 1]);
        }
        if (required && result.isEmpty()) {
            throw new XmlParsingException("missing <" + String.join("/", path) + "> in <" + tag.getTagName() + ">");
        }
        return result;
    }

    public List<ConfTag> getAllModuleTags(String name, boolean required) throws XmlParsingException {
        return getModuleTags(required, name);
    }

    /** The value of the child {@code <param name="..." value="..."/>} of this tag. */
    public String getParameter(boolean required, String name) throws XmlParsingException {
        for (ConfTag param : children("param")) {
            if (name.equals(param.tag.getAttribute("name"))) {
                return param.tag.getAttribute("value");
            }
        }
        if (required) {
            throw new XmlParsingException("missing parameter " + name + " in <" + tag.getTagName() + ">");
        }
        return null;
    }

    public String attribute(String name, boolean required) throws XmlParsingException {
        if (tag.hasAttribute(name)) {
            return tag.getAttribute(name);
        }
        if (required) {
            throw new XmlParsingException("missing attribute " + name + " of <" + tag.getTagName() + ">");
        }
        return null;
    }

    private List<ConfTag> children(String name) {
        List<ConfTag> result = new ArrayList<>();
        for (Node n = tag.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                result.add(new ConfTag((Element) n));
            }
        }
        return result;
    }
}
