/*
 * After the common fields, reads the fileid child of the reply that ends an upload, boxed into a
 * Long.
 */
package net.obmevia.aws.api.entity;

import org.w3c.dom.Element;

/**
 * The id of the file an upload transaction made.
 */
public class FinishBinaryUploadResponse extends ApiResponse {
    private Long fileId;

    @Override
    public void parse(Element root) {
        super.parse(root);
        fileId = number(root, "fileid");
    }

    public Long getFileId() {
        return fileId;
    }
}
