/*
 * Opens or resumes an upload with a GET. The query always carries the token, parent folder, Base64
 * name, size, session id and group-aware flag, and may add an attribute, checksum, description and
 * transaction id. getUrl reads the fields at call time, so calling setTransactionId before process
 * turns a fresh start into a resume. The reply is parsed as an InitBinaryUploadResponse.
 */
package net.obmevia.aws.api.helper;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiCookies;
import net.obmevia.aws.api.entity.ApiResponse;
import net.obmevia.aws.api.entity.InitBinaryUploadResponse;
import net.obmevia.utility.Base64;

/**
 * Opens (or, with a transaction id set, reopens) an upload of fileSize bytes into folder
 * parentId. The reply gives the transaction and how many bytes the service already holds; the
 * bytes then go to /webrelay/resumebinaryupload/ and the upload ends with
 * FinishBinaryUploadHelper.
 */
public class InitBinaryUploadHelper extends BaseHelper {
    private String token;
    private long parentId;
    private String fileName;
    private String attribute;
    private long fileSize;
    private String checksum;
    private String description;
    private String isGroupAware;
    private String transactionId;

    public InitBinaryUploadHelper(String token, long parentId, String fileName, String attribute,
            long fileSize, String checksum, String description, String isGroupAware) {
        this.token = token;
        this.parentId = parentId;
        this.fileName = fileName;
        this.attribute = attribute;
        this.fileSize = fileSize;
        this.checksum = checksum;
        this.description = description;
        this.isGroupAware = isGroupAware;
    }

    /**
     * Null, the default, opens a new transaction; the transaction id from an earlier reply resumes
     * that one.
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    protected String getUrl(ApiConfig apiCfg) {
        // The name is Base64 of its UTF-8 bytes and is then URL-encoded, since Base64 may hold +,
        // / and =. A null name throws NullPointerException.
        StringBuilder url = new StringBuilder("https://").append(apiCfg.webRelay)
                .append("/webrelay/initbinaryupload/?tk=").append(encode(token))
                .append("&pa=").append(parentId)
                .append("&na=").append(encode(Base64.encodeToBase64String(fileName)))
                .append("&fs=").append(fileSize)
                .append("&dis=").append(ApiCookies.sid)
                .append("&igw=").append(isGroupAware);
        // Each optional parameter is left out when null. The attribute, description and
        // transaction id are URL-encoded; the checksum is appended as it is.
        if (attribute != null) url.append("&at=").append(encode(attribute));
        if (checksum != null) url.append("&sg=").append(checksum);
        if (description != null) url.append("&de=").append(encode(description));
        if (transactionId != null) url.append("&tx=").append(encode(transactionId));
        return url.toString();
    }

    @Override
    protected ApiResponse createResponse() {
        return new InitBinaryUploadResponse();
    }
}
