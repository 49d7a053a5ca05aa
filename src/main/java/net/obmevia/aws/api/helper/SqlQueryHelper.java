/*
 * Turns the search settings into a SqlQueryRequest, POSTs its XML to the search server with the
 * token in the query, and reads the results into a SqlQueryResponse. getBody builds a new request
 * from the current fields on every call, so a setter such as setOffset used between calls to
 * process changes the next query.
 */
package net.obmevia.aws.api.helper;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiCookies;
import net.obmevia.aws.api.entity.ApiResponse;
import net.obmevia.aws.api.entity.SqlQueryRequest;
import net.obmevia.aws.api.entity.SqlQueryResponse;

/**
 * Finds the entries of one kind (1 folders, 2 files) whose names hold keyword, under the ancestor
 * folder when set, and with one of the space-separated extensions when set. The query is the
 * SqlQueryRequest body for apiCfg.userid; the token goes as the tk parameter.
 */
public class SqlQueryHelper extends BaseHelper {
    private String keyword;
    private String markId;
    private int kind;
    private int offset;
    private String ancestorId;
    /**
     * -1 means unset, and any negative page size is left to the request's own default.
     */
    private int pageSize = -1;
    private String extensions;

    public SqlQueryHelper(String keyword, String markId, int kind, int offset) {
        this.keyword = keyword;
        this.markId = markId;
        this.kind = kind;
        this.offset = offset;
    }

    public void setAncestorId(String ancestorId) {
        this.ancestorId = ancestorId;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setExtensions(String extensions) {
        this.extensions = extensions;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    protected String getUrl(ApiConfig apiCfg) {
        // The token is URL-encoded, so characters such as + or / in it survive the query string.
        return "https://" + apiCfg.searchServer + "/search/sqlquery/?tk=" + encode(apiCfg.token);
    }

    @Override
    protected String getBody(ApiConfig apiCfg) {
        // The user id, kind and offset always go into the request. For example, kind 2 with
        // extensions "jpg png" asks for files ending in either extension.
        SqlQueryRequest request = new SqlQueryRequest(apiCfg.userid, kind, offset);
        // The request writes its defaults for whatever is left unset here.
        if (keyword != null) request.setKeyword(keyword);
        if (markId != null) request.setMarkId(markId);
        if (ancestorId != null) request.setAncestorId(ancestorId);
        if (pageSize >= 0) request.setPageSize(pageSize);
        if (extensions != null) request.setExtensions(extensions);
        return request.toXml();
    }

    @Override
    protected ApiResponse createResponse() {
        return new SqlQueryResponse();
    }
}
