/*
 * Sends FileRenameHelper's rename body, with the same Base64 name and 1-or-0 flags, to the folder
 * rename address. Only getUrl is overridden, and both constructors pass their arguments straight
 * through.
 */
package net.obmevia.aws.api.helper;

import net.obmevia.aws.api.ApiConfig;

/**
 * Renames a folder by id: the file's request, sent to the folder's address.
 */
public class FolderRenameHelper extends FileRenameHelper {

    public FolderRenameHelper(String id, boolean isEncrypted, boolean isShared, String name) {
        super(id, isEncrypted, isShared, name);
    }

    public FolderRenameHelper(String id, boolean isEncrypted, boolean isShared, String name, String isGroupAware) {
        super(id, isEncrypted, isShared, name, isGroupAware);
    }

    @Override
    protected String getUrl(ApiConfig apiCfg) {
        return "https://" + apiCfg.infoRelay + "/folder/rename/";
    }
}
