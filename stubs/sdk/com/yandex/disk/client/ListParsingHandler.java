/*
 * Stands in for the Yandex Disk client's com.yandex.disk.client.ListParsingHandler (not served):
 * gets each entry of a PROPFIND answer, then the count of entries it took for the page.
 */
package com.yandex.disk.client;

public abstract class ListParsingHandler {
    /** Returns true if the item is taken. */
    public abstract boolean handleItem(ListItem item);

    public abstract void onPageFinished(int itemsOnPage);
}
