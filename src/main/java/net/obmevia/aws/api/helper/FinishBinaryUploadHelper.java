/*
 * Ends an upload with a GET whose query carries the token, the transaction id, the session id, the
 * group-aware flag and, when given, the checksum. The reply is parsed as a
 * FinishBinaryUploadResponse. The token comes from the constructor, not from apiCfg.
 */
package net.obmevia.aws.api.helper;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiCookies;
import net.obmevia.aws.api.entity.ApiResponse;
import net.obmevia.aws.api.entity.FinishBinaryUploadResponse;

/**
 * Ends an upload transaction once all its bytes are sent; the reply gives the new file's id.
 */
public class FinishBinaryUploadHelper extends BaseHelper {
    private String token;
    private String transactionId;
    private String checksum;
    private String isGroupAware;

    public FinishBinaryUploadHelper(String token, String transactionId, String checksum, String isGroupAware) {
        this.token = token;
        this.transactionId = transactionId;
        this.checksum = checksum;
        this.isGroupAware = isGroupAware;
    }

    @Override
    protected String getUrl(ApiConfig apiCfg) {
        // Only the token and the transaction id are URL-encoded; the other values are appended as
        // they are. A null checksum drops the sg parameter.
        return "https://" + apiCfg.webRelay + "/webrelay/finishbinaryupload/?tk=" + encode(token)
                + "&tx=" + encode(transactionId) + "&dis=" + ApiCookies.sid + "&igw=" + isGroupAware
                + (checksum != null ? "&sg=" + checksum : "");
    }

    @Override
    protected ApiResponse createResponse() {
        return new FinishBinaryUploadResponse();
    }
}
