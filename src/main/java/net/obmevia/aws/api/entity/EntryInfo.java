/*
 * Reads one entry element of query results into an id, a raw name, a parent id, a size, an
 * attribute and a kind. The constructor is package-private, so only this package's parsing creates
 * entries.
 */
package net.obmevia.aws.api.entity;

import org.w3c.dom.Element;

/**
 * One entry found by a query.
 */
public class EntryInfo {
    /** The entry's kind: 1 for a folder, 2 for a file. */
    public static class KIND {
        /**
         * KIND defines no equals, so two instances holding the same value differ under ==; compare
         * their getInt() results instead.
         */
        private final int value;

        KIND(int value) {
            this.value = value;
        }

        public int getInt() {
            return value;
        }
    }

    private String id;
    private String rawentryname;
    private String parent;
    private long size;
    private Attribute attribute;
    private KIND kind;

    EntryInfo(Element entry) {
        id = ApiResponse.text(entry, "id", null);
        rawentryname = ApiResponse.text(entry, "rawentryname", null);
        parent = ApiResponse.text(entry, "parent", null);
        size = ApiResponse.number(entry, "size");
        // Null when the entry has no attribute child.
        attribute = Attribute.of(entry);
        // The kind child is read only when it has text, so getKind returns null for an entry
        // without one.
        if (ApiResponse.text(entry, "kind", null) != null) {
            kind = new KIND((int) ApiResponse.number(entry, "kind"));
        }
    }

    public String getId() {
        return id;
    }

    public String getRawentryname() {
        return rawentryname;
    }

    public String getParent() {
        return parent;
    }

    public long getSize() {
        return size;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public KIND getKind() {
        return kind;
    }
}
