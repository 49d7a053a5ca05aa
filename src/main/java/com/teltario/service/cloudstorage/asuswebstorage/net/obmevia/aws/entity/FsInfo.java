/*
 * Copies the id, display name and attribute out of the API's folder and file records into one
 * mutable shape. Both record constructors go through the two-argument one to set the type and the
 * name.
 */
package com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity;

import net.obmevia.aws.api.entity.Attribute;
import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;

/**
 * One entry of a folder listing as the tasks use it. entryType is 1 for a folder and 0 for a
 * file; parent is left for the task to fill in.
 */
public class FsInfo {
    public int entryType;
    public String display;
    public String entryId;
    /**
     * Null from every constructor until a task assigns it.
     */
    public String parent;
    /**
     * Set only from a file record; a folder keeps 0.
     */
    public long size;
    public Attribute attribute;

    public FsInfo() {
    }

    public FsInfo(int entryType, String display) {
        this.entryType = entryType;
        this.display = display;
    }

    public FsInfo(B_FolderInfo folder) {
        this(1, folder.getDisplay());
        entryId = folder.getId();
        attribute = folder.getAttribute();
    }

    public FsInfo(B_FileInfo file) {
        this(0, file.getDisplay());
        entryId = file.getId();
        attribute = file.getAttribute();
        size = file.getSize();
    }
}
