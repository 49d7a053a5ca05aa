/*
 * POSTs a create body to the info relay and reads the new folder's id from a FolderCreateResponse.
 * The body holds the token, the parent id, the Base64 name, the caller's attribute elements and
 * the group-aware flag.
 */
package net.obmevia.aws.api.helper;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiResponse;
import net.obmevia.aws.api.entity.FolderCreateResponse;
import net.obmevia.utility.Base64;

/**
 * Creates a folder. attribute holds the creationtime, lastaccesstime and lastwritetime elements.
 */
public class FolderCreateHelper extends BaseHelper {
    private String parentId;
    private String name;
    private String attribute;
    private String isGroupAware;

    public FolderCreateHelper(String parentId, String name, String attribute) {
        // Without a flag, "0" is sent.
        this(parentId, name, attribute, "0");
    }

    public FolderCreateHelper(String parentId, String name, String attribute, String isGroupAware) {
        this.parentId = parentId;
        this.name = name;
        this.attribute = attribute;
        this.isGroupAware = isGroupAware;
    }

    @Override
    protected String getUrl(ApiConfig apiCfg) {
        return "https://" + apiCfg.infoRelay + "/folder/create/";
    }

    @Override
    protected String getBody(ApiConfig apiCfg) {
        // attribute is inserted without escaping, so it must already be well-formed elements, such
        // as the text Attribute.toXml() returns; null gives an empty attribute element. The name
        // is Base64 of its UTF-8 bytes and must not be null.
        return "<create>" + element("token", apiCfg.token) + element("parent", parentId)
                + element("display", Base64.encodeToBase64String(name))
                + "<attribute>" + (attribute == null ? "" : attribute) + "</attribute>"
                + element("isgroupaware", isGroupAware) + "</create>";
    }

    @Override
    protected ApiResponse createResponse() {
        return new FolderCreateResponse();
    }
}
