/*
 * Codes a media kind as image, video or neither; toString returns the int code, such as "1" for
 * VIDEO.
 */
package com.teltario.service.cloudstorage.dataprovider.utils;

public enum MimeType {
	/** 0 */
	IMG(0),
	/** 1 */
	VIDEO(1),
	/** 2 */
	NONE(2);

	private int mimeTypeValue;

	MimeType(int value) {
		this.mimeTypeValue = value;
	}

	public int getValue() {
		return mimeTypeValue;
	}

	public String toString() {
		return String.valueOf(mimeTypeValue);
	}
}
