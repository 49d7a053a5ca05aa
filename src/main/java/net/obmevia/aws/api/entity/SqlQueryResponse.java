/*
 * Fills one page of query results: the overall total first, then an EntryInfo for each entry child
 * in turn.
 */
package net.obmevia.aws.api.entity;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * One page of query results and the number of entries found in all.
 */
public class SqlQueryResponse extends ApiResponse {
    private int total;
    private List<EntryInfo> entryList = new ArrayList<EntryInfo>();

    @Override
    public void parse(Element root) {
        super.parse(root);
        // total covers every match: 120 matches with pages of 50 give a total of 120 and at most
        // 50 entries here.
        total = (int) number(root, "total");
        for (Element e : children(root, "entry")) {
            entryList.add(new EntryInfo(e));
        }
    }

    public int getTotal() {
        return total;
    }

    public List<EntryInfo> getEntryList() {
        return entryList;
    }
}
