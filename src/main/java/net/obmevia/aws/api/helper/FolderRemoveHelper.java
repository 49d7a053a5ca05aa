/*
 * Sends FileRemoveHelper's remove body, default flag included, to the folder removal address; only
 * getUrl differs.
 */
package net.obmevia.aws.api.helper;

import net.obmevia.aws.api.ApiConfig;

/**
 * Removes a folder by id: the file's request, sent to the folder's address.
 */
public class FolderRemoveHelper extends FileRemoveHelper {

    public FolderRemoveHelper(String id) {
        super(id);
    }

    public FolderRemoveHelper(String id, String isGroupAware) {
        super(id, isGroupAware);
    }

    @Override
    protected String getUrl(ApiConfig apiCfg) {
        return "https://" + apiCfg.infoRelay + "/folder/remove/";
    }
}
