/*
 * Holds the parameters of a paged query and renders them as an XML string whose root element is
 * sqlquery. The constructor fixes user, kind and offset, and the setters adjust the rest before
 * toXml is called. Each toXml call rebuilds the string from the current field values, so later
 * setter calls affect later output.
 */
package net.obmevia.aws.api.entity;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class SqlQueryRequest {

    private String _userId;
    /**
     * Defaults to empty, so the keyword element carries empty text when no keyword is set.
     */
    private String _keyword = "";
    private String _markId;
    private int _kind;
    private String _ancestorId;
    /**
     * A page size of 10 applies unless setPageSize is called.
     */
    private int _pageSize = 10;
    private int _offset;
    private String _ext = "";

    public SqlQueryRequest(String userId, int kind, int offet) {
        _userId = userId;
        _kind = kind;
        _offset = offet;
    }

    public void setKeyword(String keyword) {
        _keyword = keyword;
    }

    public void setMarkId(String markId) {
        _markId = markId;
    }

    public void setAncestorId(String ancestorId) {
        _ancestorId = ancestorId;
    }

    public void setPageSize(int pageSize) {
        _pageSize = pageSize;
    }

    public void setExtensions(String ext) {
        _ext = ext;
    }

    /**
     * Returns an empty string if any serializer step throws, because xml is only assigned after
     * endDocument completes.
     */
    public String toXml() {
        String xml = "";
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);

            // The true argument marks the document as standalone in the XML declaration.
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag("", "sqlquery");

            xmlSerializer.startTag("", "userid");
            xmlSerializer.text(_userId);
            xmlSerializer.endTag("", "userid");

            // Keyword and mark id are exclusive, and a set mark id wins: markId "7" with keyword
            // "abc" yields only a markid element holding 7.
            if(_markId == null) {
                xmlSerializer.startTag("", "keyword");
                xmlSerializer.text(_keyword);
                xmlSerializer.endTag("", "keyword");
            }
            else {
                xmlSerializer.startTag("", "markid");
                xmlSerializer.text(_markId);
                xmlSerializer.endTag("", "markid");
            }

            xmlSerializer.startTag("", "kind");
            xmlSerializer.text(Integer.toString(_kind));
            xmlSerializer.endTag("", "kind");

            // The ancestorid element is left out entirely when no ancestor id was set.
            if(_ancestorId != null) {
                xmlSerializer.startTag("", "ancestorid");
                xmlSerializer.text(_ancestorId);
                xmlSerializer.endTag("", "ancestorid");
            }

            xmlSerializer.startTag("", "pagesize");
            xmlSerializer.text(Integer.toString(_pageSize));
            xmlSerializer.endTag("", "pagesize");

            xmlSerializer.startTag("", "offset");
            xmlSerializer.text(Integer.toString(_offset));
            xmlSerializer.endTag("", "offset");

            // The ext element is always written, with empty text by default.
            xmlSerializer.startTag("", "ext");
            xmlSerializer.text(_ext);
            xmlSerializer.endTag("", "ext");

            xmlSerializer.endTag("", "sqlquery");
            xmlSerializer.endDocument();
            xml = writer.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return xml;
    }
}
