/*
 * Stands in for the Yandex Disk client's exceptions (not served): the base of the errors that
 * TransportClient throws. It is no IOException: the callers catch IOException first.
 */
package com.yandex.disk.client.exceptions;

public class WebdavException extends Exception {
    public WebdavException() {
    }

    public WebdavException(String message) {
        super(message);
    }
}
