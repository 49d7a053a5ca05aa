/*
 * Checked exception that carries an integer error code alongside the message and an optional
 * cause, readable through getErrCode.
 */
package com.teltario.service.cloudstorage.homecloud;

public class HcOperationException extends Exception {
	private static final long serialVersionUID = -4169211932185715284L;

	/**
	 * Set once by either constructor; callers branch on it.
	 */
	private int mErrCode;
	
	public HcOperationException(int errCode, String message) {
        super(message);
        mErrCode = errCode;
    }

	public HcOperationException(int errCode, String message, Throwable cause) {
        super(message, cause);
        mErrCode = errCode;
	}

    public int getErrCode() {
        return mErrCode;
    }

}
