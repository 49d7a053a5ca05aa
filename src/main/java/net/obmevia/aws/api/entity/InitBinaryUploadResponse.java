/*
 * Reads the transaction id and the offset of an opened upload, and reads a file id only when the
 * reply carries one.
 */
package net.obmevia.aws.api.entity;

import org.w3c.dom.Element;

/**
 * The upload transaction and the bytes the service already holds; a file id instead when the
 * service already has the same content and no bytes need to be sent.
 */
public class InitBinaryUploadResponse extends ApiResponse {
    private String transactionId;
    private long offSet;
    private Long fileId;

    @Override
    public void parse(Element root) {
        super.parse(root);
        transactionId = text(root, "transactionid", null);
        // With 4096 of 10000 bytes already held, the offset is 4096 and the bytes from index 4096
        // onward remain to be sent.
        offSet = number(root, "offset");
        // fileid is read only when it has text, so a non-null getFileId means the content already
        // exists and no bytes need to be sent.
        if (text(root, "fileid", null) != null) {
            fileId = number(root, "fileid");
        }
    }

    public String getTransactionId() {
        return transactionId;
    }

    public long getOffSet() {
        return offSet;
    }

    public Long getFileId() {
        return fileId;
    }
}
