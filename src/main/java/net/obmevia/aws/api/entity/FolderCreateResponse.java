/*
 * After the common fields, reads the created folder's numeric id from the reply's id child.
 */
package net.obmevia.aws.api.entity;

import org.w3c.dom.Element;

/**
 * The id of a created folder.
 */
public class FolderCreateResponse extends ApiResponse {
    private long id;

    @Override
    public void parse(Element root) {
        super.parse(root);
        id = number(root, "id");
    }

    public long getId() {
        return id;
    }
}
