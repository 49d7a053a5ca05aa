/*
 * Holds one upload job: a file path, its HcFolder target, a cloud type, a share flag and an int
 * state taken from State. The constructor always starts a job in State.NONE, and isRunning reports
 * only the RUNNING value.
 */
package com.teltario.service.cloudstorage.autoupload;

public class UploadTask {
	

	/**
	 * Plain int constants rather than an enum, so setState accepts any int.
	 */
	public class State {

		public static final int NONE = 0;

		public static final int RUNNING = 1;

		public static final int STOP = 2;

		public static final int ERROR = 3;
	}

	
	private boolean isShare;
	public boolean isShare() {
		return isShare;
	}

	public void setShare(boolean b) {
		this.isShare = b;
	}

	private int mState;

	public void setState(int state) {
		this.mState = state;
	}
	public int getState() {
		return mState;
	}

	public boolean isRunning() {
		return mState == State.RUNNING;
	}

	public UploadTask(HcFolder hcFolder, String filePath, String cloudType) {
		
		setFilePath(filePath);
		setHcFolder(hcFolder);
		setState(State.NONE);
		setCloudType(cloudType);
	}
	
	
	private HcFolder mHcFolder;
	
	public HcFolder getHcFolder() {
		return mHcFolder;
	}

	public void setHcFolder(HcFolder mHcFolder) {
		this.mHcFolder = mHcFolder;
	}

	private String mFilePath;
	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String mFilePath) {
		this.mFilePath = mFilePath;
	}

	private String mCloudType;
	public String getCloudType() {
		return mCloudType;
	}

	public void setCloudType(String mCloudType) {
		this.mCloudType = mCloudType;
	}
	
	/**
	 * The cloud type aucloud gives a short form without the folder; any other type calls
	 * mHcFolder.toString(). Both branches need mCloudType to be non-null.
	 */
	@Override
	public String toString(){
		String mString=(mCloudType.equals("aucloud"))?"AuCloud AutoUpload Task , FilePath="
				+mFilePath:"HomeCloud AutoUpload Task,"+mHcFolder.toString()+" , FilePath="+mFilePath;
		return mString;
	}
}
