/* Stands in for the Yandex Disk client's exception of this name (not served); thrown by TransportClient. */
package com.yandex.disk.client.exceptions;

public class ServerWebdavException extends WebdavException {
    public ServerWebdavException(String message) {
        super(message);
    }
}
