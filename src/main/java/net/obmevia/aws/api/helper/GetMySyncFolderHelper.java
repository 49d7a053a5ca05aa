/*
 * POSTs the token and apiCfg.userid to the info relay and reads the sync folder's id from a
 * GetMySyncFolderResponse. It holds no state of its own, so one instance can serve any
 * configuration.
 */
package net.obmevia.aws.api.helper;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiResponse;
import net.obmevia.aws.api.entity.GetMySyncFolderResponse;

/**
 * Looks up the id of the account's root sync folder.
 */
public class GetMySyncFolderHelper extends BaseHelper {
    @Override
    protected String getUrl(ApiConfig apiCfg) {
        return "https://" + apiCfg.infoRelay + "/folder/getmysyncfolder/";
    }

    @Override
    protected String getBody(ApiConfig apiCfg) {
        return "<getmysyncfolder>" + element("token", apiCfg.token) + element("userid", apiCfg.userid)
                + "</getmysyncfolder>";
    }

    @Override
    protected ApiResponse createResponse() {
        return new GetMySyncFolderResponse();
    }
}
