/*
 * Turns a folder element of a listing into an id, a readable display name, a creation time and an
 * attribute, decoding the name from Base64. Parsing uses the element constructor; the public
 * no-arg constructor and the setters build an entry by hand.
 */
package net.obmevia.aws.api.entity;

import net.obmevia.utility.Base64;

import org.w3c.dom.Element;

/**
 * A folder entry of a folder listing.
 */
public class B_FolderInfo {
    private String id;
    private String display;
    private String createdtime;
    private Attribute attribute;

    public B_FolderInfo() {
    }

    B_FolderInfo(Element entry) {
        id = ApiResponse.text(entry, "id", null);
        // display holds the name as Base64 of its UTF-8 bytes.
        String encoded = ApiResponse.text(entry, "display", null);
        // A missing display child leaves the name null rather than decoding nothing, and the MIME
        // decoder skips any line breaks in the text.
        display = encoded == null ? null
                : new String(Base64.decodeFast(encoded), java.nio.charset.StandardCharsets.UTF_8);
        createdtime = ApiResponse.text(entry, "createdtime", null);
        // Null when the entry has no attribute child.
        attribute = Attribute.of(entry);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public void setCreatedtime(String createdtime) {
        this.createdtime = createdtime;
    }

    public Attribute getAttribute() {
        return attribute;
    }
}
