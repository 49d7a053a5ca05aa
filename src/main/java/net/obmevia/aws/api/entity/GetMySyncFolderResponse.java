/*
 * After the common fields, keeps the reply's id child as text; it is null when the reply has none.
 */
package net.obmevia.aws.api.entity;

import org.w3c.dom.Element;

/**
 * The id of the account's root sync folder.
 */
public class GetMySyncFolderResponse extends ApiResponse {
    private String id;

    @Override
    public void parse(Element root) {
        super.parse(root);
        id = text(root, "id", null);
    }

    public String getId() {
        return id;
    }
}
