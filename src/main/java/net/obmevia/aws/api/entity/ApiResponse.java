/*
 * Subclasses override parse, call this version for the status, and read their own fields through
 * the package helpers, which look only at the direct children of an element.
 */
package net.obmevia.aws.api.entity;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A reply of the XML API. The root element holds a status child, 0 for success, and the reply's
 * own fields, which subclasses read in parse.
 */
public class ApiResponse {
    private int status;

    public int getStatus() {
        return status;
    }

    public void parse(Element root) {
        // A missing status defaults to 999, so it never reads as success; whitespace is trimmed,
        // and a non-numeric value throws NumberFormatException.
        status = Integer.parseInt(text(root, "status", "999").trim());
    }

    /** The text of the first direct child named tag, or def when there is none. */
    static String text(Element parent, String tag, String def) {
        List<Element> list = children(parent, tag);
        return list.isEmpty() ? def : list.get(0).getTextContent();
    }

    static long number(Element parent, String tag) {
        String value = text(parent, tag, null);
        // A missing or blank value gives 0, and " 42 " gives 42.
        return value == null || value.trim().length() == 0 ? 0L : Long.parseLong(value.trim());
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<Element>();
        // Walks direct children only, unlike getElementsByTagName, so a same-named element deeper
        // down is ignored.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
