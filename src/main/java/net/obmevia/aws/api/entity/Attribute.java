/*
 * Holds an entry's three times as text, read from an attribute element of a reply and written back
 * as child elements for a request. of picks the first attribute child of an entry, or gives null
 * when there is none. The constructor copies each time's text. toXml emits only the times that are
 * set, always in the order creation, last access, last write.
 */
package net.obmevia.aws.api.entity;

import org.w3c.dom.Element;

/**
 * An entry's times, in seconds: the children of its attribute element.
 */
public class Attribute {
    private String creationtime;
    private String lastaccesstime;
    private String lastwritetime;

    public Attribute(Element attribute) {
        // Each time stays null when the element lacks that child, and toXml then leaves it out.
        creationtime = ApiResponse.text(attribute, "creationtime", null);
        lastaccesstime = ApiResponse.text(attribute, "lastaccesstime", null);
        lastwritetime = ApiResponse.text(attribute, "lastwritetime", null);
    }

    /** Reads the attribute child of entry; null when it has none. */
    static Attribute of(Element entry) {
        java.util.List<Element> list = ApiResponse.children(entry, "attribute");
        // Only the first attribute child is read; any further ones are ignored.
        return list.isEmpty() ? null : new Attribute(list.get(0));
    }

    public String getCreationtime() {
        return creationtime;
    }

    public String getLastaccesstime() {
        return lastaccesstime;
    }

    public String getLastwritetime() {
        return lastwritetime;
    }

    /** The children in the form requests take for an attribute, missing times left out. */
    public String toXml() {
        // With creationtime "100" and the other two null, the result is a single creationtime
        // element holding 100; with all three null it is the empty string.
        StringBuilder xml = new StringBuilder();
        if (creationtime != null) xml.append("<creationtime>").append(creationtime).append("</creationtime>");
        if (lastaccesstime != null) xml.append("<lastaccesstime>").append(lastaccesstime).append("</lastaccesstime>");
        if (lastwritetime != null) xml.append("<lastwritetime>").append(lastwritetime).append("</lastwritetime>");
        return xml.toString();
    }
}
