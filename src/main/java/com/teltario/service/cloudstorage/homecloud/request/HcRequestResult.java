/*
 * Immutable pair set once in the constructor; the success flag is passed in by the caller, not
 * derived from the code, so callers keep the two consistent.
 */
package com.teltario.service.cloudstorage.homecloud.request;

/**
 * Outcome of a home cloud request: the server's status code and whether it counts as success.
 */
public class HcRequestResult {
	private final int mResultCode;
	private final boolean mSuccess;

	public HcRequestResult(int statusCode, boolean success) {
		mResultCode = statusCode;
		mSuccess = success;
	}

	public boolean isResultSuccess() {
		return mSuccess;
	}

	public int getResultCode() {
		return mResultCode;
	}
}
