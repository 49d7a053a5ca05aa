/* Stands in for the Yandex Disk client's exception of this name (not served), which the callers test for. */
package com.yandex.disk.client.exceptions;

public class CancelledUploadingException extends WebdavException {
}
