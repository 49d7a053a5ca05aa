/*
 * Pairs a file path with its target HcFolder and an int state, which the constructor sets to
 * State.NONE; callers then move it on with setState, and isRunning is true only for State.RUNNING.
 */
package com.teltario.service.cloudstorage.autoupload;

public class HcUploadTask {

	public class State {
		public static final int NONE = 0;
		public static final int RUNNING = 1;
		public static final int STOP = 2;
		public static final int ERROR = 3;
	}

	private int mState;

	/**
	 * Any int is stored unchecked, so a value outside the State constants just makes isRunning
	 * false.
	 */
	public void setState(int mState) {
		this.mState = mState;
	}

	public int getState() {
		return this.mState;
	}

	public boolean isRunning() {
		return mState == State.RUNNING;
	}

	public HcUploadTask(HcFolder folder, String filePath) {
		setFilePath(filePath);
		setHcFolder(folder);
		setState(State.NONE);
	}

	private HcFolder mHcFolder;
	private String mFilePath;

	public HcFolder getHcFolder() {
		return mHcFolder;
	}

	public void setHcFolder(HcFolder mHcFolder) {
		this.mHcFolder = mHcFolder;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String mFilePath) {
		this.mFilePath = mFilePath;
	}

	@Override
	public String toString() {
		// Needs a non-null folder, or this throws NullPointerException.
		return mHcFolder.toString() + " , FilePath=" + mFilePath;
	}
}
