/*
 * Holds the identity of a remote storage folder (owner id, device id and name, folder id and name)
 * and two untyped extras for local use. DbManager takes the owner, device and folder id from it as
 * row keys. Two folders are equal when their device and folder fields match, whatever their owner
 * or extras.
 */
package com.teltario.service.cloudstorage.autoupload;

public class HcFolder {

	private String		mOwnerId;
	private String		mDeviceId;
	private String		mDeviceName;
	private String		mFolderId;	
	private	String	mFolderName;

    /**
     * For local extra param
     */
    private Object mExtra1;

    public Object getExtra1() {
        return mExtra1;
    }

    public void setExtra1(Object mExtra1) {
        this.mExtra1 = mExtra1;
    }
    private Object mExtra2;

    public Object getExtra2() {
        return mExtra2;
    }

    public void setmExtra2(Object mExtra2) {
        this.mExtra2 = mExtra2;
    }

    /**
     * The folderPath argument is stored as the folder name.
     */
    public HcFolder(String ownerId,String deviceId,String deviceName,String folderId,String folderPath){
		mOwnerId 		= ownerId;
		mDeviceId 		= deviceId;
		mDeviceName 	= deviceName;
		mFolderId 		= folderId;
		mFolderName 	= folderPath;		
	}
	
	private boolean isValidString(String string) {
		return string!=null && string.length()>0;
	}
	
	/**
	 * The owner id is not checked, so a folder with no owner can still pass; each of the other
	 * four strings must be non-null and non-empty.
	 */
	public boolean isValid() {		
		return isValidString(mDeviceId) && 
				   isValidString(mDeviceName) && isValidString(mFolderId)	&&
				   isValidString(mFolderName); 
	}
	
	public String getDeviceId() { 
		return mDeviceId; 
	}
	
	public void setDeviceId(String deviceId) {		 
		mDeviceId = deviceId; 
	}
	
	public String getDeviceName() { 
		return mDeviceName; 
	}
	
	public void setDeviceName(String deviceName) {		
		mDeviceName = deviceName; 
	}
	
	public String getFolderName() { 
		return mFolderName; 
	}
	
	public void setFolderName(String folderName) {
		mFolderName = folderName; 
	}
	
	public String getFolderId() { 
		return mFolderId; 
	}
	
	public void setFolderId(String fodlerId) {		
		mFolderId = fodlerId; 
	}
	
	/**
	 * Null-safe compare: two nulls count as equal, and one null against a value does not.
	 */
	private boolean stringEquals(String str1,String str2) {
		return (str1==null && str2==null)|| (str1!=null && str2!=null && str1.equals(str2));
	}

	@Override
	public boolean equals(Object object) {
		 boolean equaled = false;
		 
		 if (this == object) {		   
			equaled = true ;
		 }
		 else if (object != null 
				  && object instanceof HcFolder) {
			  HcFolder folder = (HcFolder)object;			  
			  // Owner id and both extras are left out, so folders that differ only in owner
			  // compare equal.
			  equaled = stringEquals(mDeviceId, folder.mDeviceId) 		&& 
					  	   stringEquals(mDeviceName, folder.mDeviceName) &&
					  	   stringEquals(mFolderId, folder.mFolderId) 	&&
					  	   stringEquals(mFolderName, folder.mFolderName);
		 }		 
		 return equaled;
	}

	@Override
	public String toString() {
		return "OwnerId="+mOwnerId+ " , DeviceId="+mDeviceId +" , DeviceName="+mDeviceName + " , FolderId="+mFolderId + " , FolderName="+mFolderName;				  				  	   
	}

	public String getOwnerId() {
		return mOwnerId;
	}

	public void setOwnerId(String mOwnerId) {
		this.mOwnerId = mOwnerId;
	}
}
