/*
 * POSTs a remove body to the file removal address. The body holds the token, the entry id and the
 * group-aware flag. The reply is parsed only for the common fields, and FolderRemoveHelper reuses
 * this body with another URL.
 */
package net.obmevia.aws.api.helper;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiResponse;

/**
 * Removes a file by id.
 */
public class FileRemoveHelper extends BaseHelper {
    private String id;
    private String isGroupAware;

    public FileRemoveHelper(String id) {
        // Without a flag, "0" is sent.
        this(id, "0");
    }

    public FileRemoveHelper(String id, String isGroupAware) {
        this.id = id;
        this.isGroupAware = isGroupAware;
    }

    @Override
    protected String getUrl(ApiConfig apiCfg) {
        return "https://" + apiCfg.infoRelay + "/file/remove/";
    }

    @Override
    protected String getBody(ApiConfig apiCfg) {
        return "<remove>" + element("token", apiCfg.token) + element("id", id)
                + element("isgroupaware", isGroupAware) + "</remove>";
    }

    @Override
    protected ApiResponse createResponse() {
        return new ApiResponse();
    }
}
