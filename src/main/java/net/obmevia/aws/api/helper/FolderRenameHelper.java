package net.obmevia.aws.api.helper;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiResponse;
import net.obmevia.utility.Base64;

/**
 * Renames a folder by id.
 */
public class FolderRenameHelper extends BaseHelper {
    private String id;
    private boolean isEncrypted;
    private boolean isShared;
    private String name;
    private String isGroupAware;

    public FolderRenameHelper(String id, boolean isEncrypted, boolean isShared, String name) {
        this(id, isEncrypted, isShared, name, "0");
    }

    public FolderRenameHelper(String id, boolean isEncrypted, boolean isShared, String name, String isGroupAware) {
        this.id = id;
        this.isEncrypted = isEncrypted;
        this.isShared = isShared;
        this.name = name;
        this.isGroupAware = isGroupAware;
    }

    @Override
    protected String getUrl(ApiConfig apiCfg) {
        return "https://" + apiCfg.infoRelay + "/folder/rename/";
    }

    @Override
    protected String getBody(ApiConfig apiCfg) {
        return "<rename>" + element("token", apiCfg.token) + element("id", id)
                + element("isencrypted", isEncrypted ? 1 : 0) + element("isshared", isShared ? 1 : 0)
                + element("display", Base64.encodeToBase64String(name))
                + element("isgroupaware", isGroupAware) + "</rename>";
    }

    @Override
    protected ApiResponse createResponse() {
        return new ApiResponse();
    }
}
