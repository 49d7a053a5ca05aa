/*
 * Codes whether content has images, videos, both or neither; toString returns the int code as
 * text.
 */
package com.teltario.service.cloudstorage.dataprovider.utils;

public enum HasFile {
	/** 0 */
	IMG(0),
	/** 1 */
	VIDEO(1),
	/** 2 */
	BOTH(2),

	/** 3 */
	NONE(3);

	private int hasImgValue;

	HasFile(int value) {
		this.hasImgValue = value;
	}

	public int getValue() {
		return hasImgValue;
	}

	public String toString() {
		return String.valueOf(hasImgValue);
	}
}
