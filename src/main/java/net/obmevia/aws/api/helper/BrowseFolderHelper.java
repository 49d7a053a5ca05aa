/*
 * Builds a browse body from the folder id, type, option, page size and page number fixed at
 * construction, plus sort fields set later. It POSTs the body to the info relay and parses the
 * reply as a BrowseFolderResponse.
 */
package net.obmevia.aws.api.helper;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiResponse;
import net.obmevia.aws.api.entity.BrowseFolderResponse;

/**
 * Lists one page of a folder: pageSize entries from page pageNum (counted from 1); a pageSize of
 * 0 lists every entry. The sort options are sent only once set.
 */
public class BrowseFolderHelper extends BaseHelper {
    private String folderId;
    private int type;
    private int option;
    private int pageSize;
    private int pageNum;
    /**
     * -1 means unset, and any other negative value set later also leaves the element out.
     */
    private int sort = -1;
    private int sortByDesc = -1;

    public BrowseFolderHelper(String folderId, int type, int option, int pageSize, int pageNum) {
        this.folderId = folderId;
        this.type = type;
        this.option = option;
        this.pageSize = pageSize;
        this.pageNum = pageNum;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setSortByDesc(int sortByDesc) {
        this.sortByDesc = sortByDesc;
    }

    @Override
    protected String getUrl(ApiConfig apiCfg) {
        return "https://" + apiCfg.infoRelay + "/inforelay/browsefolder/";
    }

    @Override
    protected String getBody(ApiConfig apiCfg) {
        // The elements go in the order token, folderid, type, option, pagesize, page. sortby and
        // sortdesc follow only when they are 0 or more. A null folder id gives an empty folderid
        // element.
        return "<browse>" + element("token", apiCfg.token) + element("folderid", folderId)
                + element("type", type) + element("option", option) + element("pagesize", pageSize)
                + element("page", pageNum) + (sort >= 0 ? element("sortby", sort) : "")
                + (sortByDesc >= 0 ? element("sortdesc", sortByDesc) : "") + "</browse>";
    }

    @Override
    protected ApiResponse createResponse() {
        return new BrowseFolderResponse();
    }
}
