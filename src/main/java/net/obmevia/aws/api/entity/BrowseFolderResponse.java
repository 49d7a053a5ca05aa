/*
 * Fills one listing page from the reply's root element. It first reads the common fields, then the
 * parent, the folder name and the total. It then builds a B_FolderInfo for each folder child and a
 * B_FileInfo for each file child.
 */
package net.obmevia.aws.api.entity;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * One page of a folder listing: the folder's parent id and name, the folder's total entry count,
 * and this page's folders and files.
 */
public class BrowseFolderResponse extends ApiResponse {
    private String parent;
    private String rawfoldername;
    private int totalcount;
    private List<B_FolderInfo> folderList = new ArrayList<B_FolderInfo>();
    private List<B_FileInfo> fileList = new ArrayList<B_FileInfo>();

    @Override
    public void parse(Element root) {
        super.parse(root);
        parent = text(root, "parent", null);
        rawfoldername = text(root, "rawfoldername", null);
        // The total counts the whole folder, so it can exceed the sizes of both lists added
        // together. The long is narrowed to int.
        totalcount = (int) number(root, "totalcount");
        // Each parse call appends to the lists, so one response object serves one reply. The
        // getters return these same lists.
        for (Element e : children(root, "folder")) {
            folderList.add(new B_FolderInfo(e));
        }
        for (Element e : children(root, "file")) {
            fileList.add(new B_FileInfo(e));
        }
    }

    public String getParent() {
        return parent;
    }

    public String getRawfoldername() {
        return rawfoldername;
    }

    public int getTotalcount() {
        return totalcount;
    }

    public List<B_FolderInfo> getFolderList() {
        return folderList;
    }

    public List<B_FileInfo> getFileList() {
        return fileList;
    }
}
