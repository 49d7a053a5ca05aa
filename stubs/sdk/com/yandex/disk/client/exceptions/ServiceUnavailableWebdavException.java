/* Stands in for the Yandex Disk client's exception of this name (not served); thrown by TransportClient. */
package com.yandex.disk.client.exceptions;

public class ServiceUnavailableWebdavException extends WebdavException {
    public ServiceUnavailableWebdavException(String message) {
        super(message);
    }
}
