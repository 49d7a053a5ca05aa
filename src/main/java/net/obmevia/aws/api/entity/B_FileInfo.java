/*
 * Extends a folder entry with the file's byte size, which is read from the size child by the same
 * element constructor that fills the inherited fields.
 */
package net.obmevia.aws.api.entity;

import org.w3c.dom.Element;

/**
 * A file entry of a folder listing: a folder entry's fields and the size in bytes.
 */
public class B_FileInfo extends B_FolderInfo {
    private long size;

    public B_FileInfo() {
    }

    B_FileInfo(Element entry) {
        super(entry);
        size = ApiResponse.number(entry, "size");
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
