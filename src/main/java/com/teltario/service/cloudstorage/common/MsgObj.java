/*
 * Defines a Parcelable message and its nested value types, used to carry cloud storage requests
 * and results across Android process boundaries. A MsgObj holds one StorageObj account, an
 * optional FileObj path, arrays of FileObj entries and StorageObj accounts, and copy-progress,
 * result and paging fields. Each type writes its fields to a Parcel in a fixed order and rebuilds
 * itself by reading them back in that same order, through its Parcel constructor and CREATOR. A
 * FileObj can nest an ImageObj, an AudioObj and a Bitmap thumbnail, which are parceled through
 * writeParcelable. Message identity for equals and hashCode rests on msgId alone.
 */
package com.teltario.service.cloudstorage.common;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;

/**
 * A mutable holder: every setter just assigns, so the message shares whatever arrays and objects a
 * caller passes in rather than copying them.
 */
public class MsgObj implements Parcelable {

	static {
		// Runs once, when the class is first initialized and before any instance exists, and logs
		// a fixed string under the "version" tag.
		Log.d("version", "cfs-api-beta15");
	}

    /**
     * Each list is lowercase extensions separated by single spaces, with package-private access; a
     * lookup should match whole tokens, because a bare substring test for "mp" would also hit
     * "mp3" and "mp4".
     */
    static final String FILE_EXT_IMAGE = "jpg gif png jpeg bmp";
    static final String FILE_EXT_MUSIC = "mp3 m4a mid xmf ogg wav amr flac";
    static final String FILE_EXT_VIDEO = "avi mp4 mpeg mpg m4v mov mkv vob vcd svcd rm rmvb divx wmv 3gp 3gpp flv";
    
    /**
     * Copy and move are told apart by the strings "0" and "1", so compare them with equals rather
     * than ==.
     */
    public static final String UPDATE_CLOUD_COPY = "0";
    public static final String UPDATE_CLOUD_MOVE = "1";

    /**
     * Storage type codes kept in StorageObj.mType and parceled as a plain int. The known types run
     * from 1 to 9 with no 0, and -1 is the same value StorageObj.mToOtherType starts with.
     */
    public static final int TYPE_UNKNOWN_STORAGE = -1;
    public static final int TYPE_WIFIDIRECT_STORAGE = 1;
    public static final int TYPE_GOOGLE_DRIVE_STORAGE = 2;
    public static final int TYPE_DROPBOX_STORAGE = 3;
    public static final int TYPE_SKYDRIVE_STORAGE = 4;
    public static final int TYPE_ASUSWEBSTORAGE_STORAGE = 5;
    public static final int TYPE_HOMECLOUD_STORAGE = 6;
    public static final int TYPE_BAIDUPCS_STORAGE = 7;
    public static final int TYPE_AUCLOUD_STORAGE = 8;
    public static final int TYPE_YANDEX_STORAGE = 9;

    /**
     * Entry-kind codes 201 and 202 sit in their own range, apart from the media codes 101 to 103.
     */
    public static final int TYPE_FOLDER = 201;
    public static final int TYPE_FILE = 202;
    
    /**
     * The media codes are not in declaration order: music is 101, image is 102 and video is 103.
     */
    public static final int MEDIA_TYPE_IMAGE = 102;
    public static final int MEDIA_TYPE_MUSIC = 101;
    public static final int MEDIA_TYPE_VIDEO = 103;
    
    /**
     * Set through the StorageObj constructor or setStorageObj, and may stay null; writeParcelable
     * and readParcelable carry a null through as null.
     */
    private StorageObj mStorageObj;
    private FileObj mPath;
    /**
     * Kept as Parcelable[] because readParcelableArray returns that type; getFileObjFiles casts
     * each element back into a fresh FileObj[].
     */
    private Parcelable[] mFiles;
    private int mResultCode;
    /**
     * Set together with mCopyTotalSize by setCopyProgress, so a caller can derive a fraction such
     * as 25.0 / 100.0 = 0.25.
     */
    private double mCopySize;
    private double mCopyTotalSize;
    private String mArgument;
    /**
     * An int rather than a boolean; it is stored and parceled exactly as given, so the sender and
     * the receiver must agree on its values.
     */
    private int isNeedRefreshToken;
    private int mErrMsg; // for show error message
    private boolean mRetry = false;
    private Parcelable[] mStorages;
    /**
     * copyType and copyStatus start at -1 for an instance built with new, and the Parcel
     * constructor overwrites both with the values that were written.
     */
    private int copyType = -1;
    private int copyStatus = -1;
    /**
     * This is the only field that equals and hashCode look at, so two messages with the same msgId
     * count as equal however much else differs.
     */
    private String msgId;
    private String taskId;
    /**
     * The four counters are stored and parceled as given; nothing here checks that currentFile
     * stays within fileCounter or that currentFileProgress stays within currentFileSize.
     */
    private int fileCounter;
    private int currentFile;
    private double currentFileSize;
    private double currentFileProgress;
    private boolean isShowNotificationBar;
    private String appName;
    private String groupId;
	/**
	 * mPageNum and mEndPage are plain values set by their setters and parceled as an int and a 1/0
	 * int.
	 */
	private int mPageNum;
	private boolean mEndPage;
	private int mThumbnailType;
    
    /**
     * Track metadata attached to a FileObj, parceled as three strings followed by a long.
     */
    public static class AudioObj implements Parcelable {

        private String mTrackName; // song name
        private String mAlbum;
        private String mArtist;
        private long mDuration; // length

        /**
         * The title argument is stored as mTrackName, and getTrackName returns it.
         */
        public AudioObj(String title, String album, String artist, long duration) {
            mTrackName = title;
            mAlbum = album;
            mArtist = artist;
            mDuration = duration;
        }

        public void setTrackName(String trackName) {
            mTrackName = trackName;
        }

        public String getTrackName() {
            return mTrackName;
        }

        public void setAlbum(String album) {
            mAlbum = album;
        }

        public String getAlbum() {
            return mAlbum;
        }

        public void setArtist(String artist) {
            mArtist = artist;
        }

        public String getArtist() {
            return mArtist;
        }

        public void setDuration(long duration) {
            mDuration = duration;
        }

        public long getDuration() {
            return mDuration;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(mTrackName);
            out.writeString(mAlbum);
            out.writeString(mArtist);
            out.writeLong(mDuration);
        }

        /**
         * Parcel.readParcelable looks up this static field named CREATOR to rebuild an AudioObj
         * from the class name it recorded.
         */
        public static final Parcelable.Creator<AudioObj> CREATOR = new Parcelable.Creator<AudioObj>() {
            @Override
            public AudioObj createFromParcel(Parcel in) {
                return new AudioObj(in);
            }

            @Override
            public AudioObj[] newArray(int size) {
                return new AudioObj[size];
            }
        };

        /**
         * Reads the values back in the order writeToParcel wrote them; a null string round-trips
         * as null.
         */
        public AudioObj(Parcel in) {
            mTrackName = in.readString();
            mAlbum = in.readString();
            mArtist = in.readString();
            mDuration = in.readLong();
        }
    }
    
    /**
     * Image metadata attached to a FileObj: pixel size, camera make and model, location and
     * orientation.
     */
    public static class ImageObj implements Parcelable {
        private int mWidth;
        private int mHeight;
        private String mCameraMake;
        private String mCameraModel;
        /**
         * The location values default to 0.0 when they are never set, which is the same as a real
         * fix at latitude 0 and longitude 0.
         */
        private double mLocationLatitude;
        private double mLocationLongitude;
        private double mLocationAltitude;
        private String mOrientation;

        /**
         * Leaves the numbers at 0 and the strings null, so an ImageObj built this way reports 0 by
         * 0 until the setters run.
         */
        public ImageObj() {
        }

        /**
         * Note the parameter order is width, then height.
         */
        public ImageObj(int width, int height) {
            mHeight = height;
            mWidth = width;
        }

        public void setWidth(int width) {
            mWidth = width;
        }

        public int getWidth() {
            return mWidth;
        }
        
        public void setHeight(int height) {
            mHeight = height;
        }

        public int getHeight() {
            return mHeight;
        }
        
        public void setCameraMake(String cameraMake) {
            mCameraMake = cameraMake;
        }

        public String getCameraMake() {
            return mCameraMake;
        }

        public void setCameraModel(String cameraModel) {
            mCameraModel = cameraModel;
        }

        public String getCameraModel() {
            return mCameraModel;
        }

        public void setLocationLatitude(double locationLatitude) {
            mLocationLatitude = locationLatitude;
        }

        public double getLocationLatitude() {
            return mLocationLatitude;
        }

        public void setLocationLongitude(double locationLongitude) {
            mLocationLongitude = locationLongitude;
        }

        public double getLocationLongitude() {
            return mLocationLongitude;
        }

        public void setLocationAltitude(double locationAltitude) {
            mLocationAltitude = locationAltitude;
        }

        public double getLocationAltitude() {
            return mLocationAltitude;
        }
        
        public String getOrientation() {
            return mOrientation;
        }

        public void setOrientation(String orientation) {
            mOrientation = orientation;
        }
        
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(mWidth);
            out.writeInt(mHeight);
            out.writeString(mCameraMake);
            out.writeString(mCameraModel);
            out.writeDouble(mLocationLatitude);
            out.writeDouble(mLocationLongitude);
            out.writeDouble(mLocationAltitude);
        }

        public static final Parcelable.Creator<ImageObj> CREATOR = new Parcelable.Creator<ImageObj>() {
            @Override
            public ImageObj createFromParcel(Parcel in) {
                return new ImageObj(in);
            }

            @Override
            public ImageObj[] newArray(int size) {
                return new ImageObj[size];
            }
        };

        /**
         * Each read mirrors one write in writeToParcel, in the same position.
         */
        public ImageObj(Parcel in) {
            mWidth = in.readInt();
            mHeight = in.readInt();
            mCameraMake = in.readString();
            mCameraModel = in.readString();
            mLocationLatitude = in.readDouble();
            mLocationLongitude = in.readDouble();
            mLocationAltitude = in.readDouble();
        }
    }
    
    /**
     * One file or folder entry: name and parent path, size, timestamps, permission text,
     * identifiers, URIs and optional thumbnail, image and audio data.
     */
    public static class FileObj implements Parcelable {
        private String mFileName;
        private String mFileParentPath;
        private boolean mIsDirectory;
        /**
         * Size is held as a double even though setFileSize takes a long; the constructor and
         * getFileSize use double.
         */
        private double  mFileSize;
        private long mLastModified;
        private long mCreateTime;
        private String mFilePermission;
        private boolean mHasChild;
        private double mAllChildCount;
        /**
         * Typed as Parcelable so it can go through writeParcelable; setThumbnail accepts only a
         * Bitmap, and getThumbnail casts the value back.
         */
        private Parcelable mThumbnail;
        private String mRootShareFilePath;
        private String mFileId;
        private String mParentId;
        private boolean mHasThumbnail;
        private String mSourceUri;
        private String mThumbnailUri;
        private ImageObj mImage;
        private AudioObj mAudio;
        private String mParentName;
        private long mParentLastModified;
        private long mParentCreateTime;
        private String mCoverId;
        private String mMimetype;
        private long mUrlExpiresIn;

        /**
         * Fills only the core fields. The create time, ids, URIs, thumbnail and media data stay at
         * 0, false or null until their setters run.
         */
        public FileObj(String fileName, String fileParentPath, boolean isDirectory,
                double fileSize, long lastModified, String filePermission, boolean hasChild) {
            mFileName = fileName;
            mFileParentPath = fileParentPath;
            mIsDirectory = isDirectory;
            mFileSize = fileSize;
            mLastModified = lastModified;
            mFilePermission = filePermission;
            mHasChild = hasChild;
        }

        /**
         * Builds a new FileObj with the seven-argument constructor, then copies each remaining
         * field by assignment. The thumbnail, ImageObj and AudioObj references are shared rather
         * than duplicated, so changing the original's ImageObj through its setters also changes
         * what the copy sees. A null argument throws NullPointerException on the first field
         * access.
         */
        public static FileObj clone(FileObj orignFileObj){
        	FileObj newFileObj = new FileObj(orignFileObj.mFileName, orignFileObj.mFileParentPath,
        			orignFileObj.mIsDirectory, 
        			orignFileObj.mFileSize, orignFileObj.mLastModified, orignFileObj.mFilePermission, 
        			orignFileObj.mHasChild);
        	newFileObj.mCreateTime = orignFileObj.mCreateTime;
        	newFileObj.mAllChildCount = orignFileObj.mAllChildCount;
        	newFileObj.mThumbnail = orignFileObj.mThumbnail;
        	newFileObj.mRootShareFilePath = orignFileObj.mRootShareFilePath;
        	newFileObj.mFileId = orignFileObj.mFileId;
        	newFileObj.mParentId = orignFileObj.mParentId;
        	newFileObj.mHasThumbnail = orignFileObj.mHasThumbnail;
        	newFileObj.mSourceUri = orignFileObj.mSourceUri;
        	newFileObj.mThumbnailUri = orignFileObj.mThumbnailUri;
        	newFileObj.mImage = orignFileObj.mImage;
        	newFileObj.mAudio = orignFileObj.mAudio;
        	newFileObj.mParentName = orignFileObj.mParentName;
        	newFileObj.mParentLastModified = orignFileObj.mParentLastModified;
        	newFileObj.mParentCreateTime = orignFileObj.mParentCreateTime;
        	newFileObj.mCoverId = orignFileObj.mCoverId;
        	newFileObj.mMimetype = orignFileObj.mMimetype;
        	newFileObj.mUrlExpiresIn = orignFileObj.mUrlExpiresIn;
        	return newFileObj;
        }
        
        public String getFileName() {
            return mFileName;
        }

        public void setFileName(String fileName) {
            mFileName = fileName;
        }

        public String getFileParentPath() {
            return mFileParentPath;
        }

        public void setFileParentPath(String fileParentPath) {
            mFileParentPath = fileParentPath;
        }

        /**
         * Joins the parent and the name with java.io.File, which inserts the separator and
         * normalizes it. For a parent of "/a/b/" and a name of "c.txt" the result is "/a/b/c.txt".
         * A null parent yields just the name, and a null name throws NullPointerException.
         */
        public String getFullPath() {
            String path = new File(mFileParentPath, mFileName).getPath();
            return path;
        }

        public boolean getIsDirectory() {
            return mIsDirectory;
        }

        public void setIsDirectory(boolean isDirectory) {
            mIsDirectory = isDirectory;
        }

        public double getFileSize() {
            return mFileSize;
        }

        /**
         * The long argument is widened into the double field.
         */
        public void setFileSize(long fileSize) {
            mFileSize = fileSize;
        }

        public long getLastModified() {
            return mLastModified;
        }

        public void setLastModified(long lastModified) {
            mLastModified = lastModified;
        }

        public long getCreateTime() {
            return mCreateTime;
        }

        public void setCreateTime(long createTime) {
            mCreateTime = createTime;
        }

        public String getFilePermission() {
            return mFilePermission;
        }

        public void setFilePermission(String filePermission) {
            mFilePermission = filePermission;
        }

        public boolean getHasChild() {
            return mHasChild;
        }

        public void setHasChild(boolean hasChild) {
            mHasChild = hasChild;
        }

        /**
         * The count is stored as a double and returned unchanged.
         */
        public double getAllChildCount() {
            return mAllChildCount;
        }

        public void setAllChildCount(double allChildCount) {
            mAllChildCount = allChildCount;
        }

        /**
         * Casts the stored Parcelable. A null stays null, and a non-Bitmap value read from a
         * parcel would throw ClassCastException here.
         */
        public Bitmap getThumbnail() {
            return (Bitmap)mThumbnail;
        }

        public void setThumbnail(Bitmap thumbnail) {
            mThumbnail = thumbnail;
        }

        public void setRootShareFilePath(String rootShareFilePath) {
            mRootShareFilePath = rootShareFilePath;
        }

        public String getRootShareFilePath() {
            return mRootShareFilePath;
        }

        public void setFileId(String fileId) {
            mFileId = fileId;
        }

        public String getFileId() {
            return mFileId;
        }

        public void setParentId(String parentId) {
            mParentId = parentId;
        }
        
        public String getParentId() {
            return mParentId;
        }

        public void setHasThumbnail(boolean hasThumbnail) {
            mHasThumbnail = hasThumbnail;
        }

        public boolean getHasThumbnail() {
            return mHasThumbnail;
        }

        public void setSourceUri(String uri) {
            mSourceUri = uri;
        }
        
        public String getSourceUri() {
            return mSourceUri;
        }
        
        public void setThumbnailUri(String thumbnailUri) {
            mThumbnailUri = thumbnailUri;
        }
        
        public String getThumbnailUri() {
            return mThumbnailUri;
        }
        
        public void setImage(ImageObj image) {
            mImage = image;
        }
        
        public ImageObj getImage() {
            return mImage;
        }

        public void setAudio(AudioObj audio) {
            mAudio = audio;
        }
        
        public AudioObj getAudio() {
            return mAudio;
        }
        
        public void setParentName(String parentName) {
            mParentName = parentName;
        }

        public String getParentName() {
            return mParentName;
        }

        public long getParentLastModified() {
            return mParentLastModified;
        }

        public void setParentLastModified(long lastModified) {
            mParentLastModified = lastModified;
        }
        
        public long getParentCreateTime() {
            return mParentCreateTime;
        }

        public void setParentCreateTime(long createTime) {
            mParentCreateTime = createTime;
        }
        
        public String getCoverId(){
        	return mCoverId;
        }
        
        public void setCoverId(String coverId){
        	mCoverId = coverId; 
        }
        
        public String getMimeType(){
        	return mMimetype;
        }
        public void setMimeType(String mimetype){
        	mMimetype = mimetype; 
        }
        public long getUrlExpiresIn(){
        	return mUrlExpiresIn;
        }
        public void setUrlExpiresIn(long expiresIn){
        	mUrlExpiresIn = expiresIn;
        }
        
        /**
         * Packs three negative tests into decimal digits: the units digit is 1 if the path is not
         * a directory, the tens digit is 1 if it cannot be read, and the hundreds digit is 1 if it
         * cannot be written. A readable but read-only regular file gives 1 + 100 = 101, and a
         * readable, writable directory gives 0. A missing path is not a directory and can be
         * neither read nor written, so it scores 111.
         */
        public static int getAttrSimple(File file) {
            int result = 0;
            if (!file.isDirectory()) {
                result += 1;
            }
            if (!file.canRead()) {
                result += 10;
            }
            if (!file.canWrite()) {
                result += 100;
            }
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(mFileName);
            out.writeString(mFileParentPath);
            out.writeInt(mIsDirectory ? 1 : 0);
            out.writeDouble(mFileSize);
            out.writeLong(mLastModified);
            out.writeLong(mCreateTime);
            out.writeString(mFilePermission);
            out.writeInt(mHasChild ? 1 : 0);
            out.writeDouble(mAllChildCount);
            out.writeParcelable(mThumbnail, flags);
            out.writeString(mRootShareFilePath);
            out.writeString(mFileId);
            out.writeString(mParentId);
            out.writeInt(mHasThumbnail ? 1 : 0);
            out.writeString(mSourceUri);
            out.writeString(mThumbnailUri);
            out.writeParcelable(mImage, flags);
            out.writeParcelable(mAudio, flags);
            out.writeString(mParentName);
            out.writeLong(mParentLastModified);
            out.writeLong(mParentCreateTime);            
        }

        public static final Parcelable.Creator<FileObj> CREATOR = new Parcelable.Creator<FileObj>() {
            @Override
            public FileObj createFromParcel(Parcel in) {
                return new FileObj(in);
            }
            
            @Override
            public FileObj[] newArray(int size) {
                return new FileObj[size];
            }
        };

        public FileObj(Parcel in) {
            mFileName = in.readString();
            mFileParentPath = in.readString();
            // A boolean reads back true only when the stored int is exactly 1; any other value
            // gives false.
            mIsDirectory = (in.readInt() == 1) ? true : false;
            mFileSize = in.readDouble();
            mLastModified = in.readLong();
            mCreateTime = in.readLong();
            mFilePermission = in.readString();
            mHasChild = (in.readInt() == 1) ? true : false;
            mAllChildCount = in.readDouble();
            // Passes Bitmap's class loader so that the class name recorded by writeParcelable
            // resolves; a null that was written comes back as null.
            mThumbnail = in.readParcelable(Bitmap.class.getClassLoader());
            mRootShareFilePath = in.readString();
            mFileId = in.readString();
            mParentId = in.readString();
            mHasThumbnail = (in.readInt() == 1) ? true : false;
            mSourceUri = in.readString();
            mThumbnailUri = in.readString();
            // Each nested read uses the loader of the expected class, and its position must match
            // the writeParcelable call for that field.
            mImage = in.readParcelable(ImageObj.class.getClassLoader());
            mAudio = in.readParcelable(AudioObj.class.getClassLoader());
            mParentName = in.readString();
            mParentLastModified = in.readLong();
            mParentCreateTime = in.readLong();
        }
    }

    /**
     * One storage account or device: type code, name, address, connection state, quota figures, an
     * opaque account token and optional target-storage fields.
     */
    public static class StorageObj implements Parcelable {
        private int mType;
        private String mStorageName;
        private String mStorageAddress;
        private int mState;
        /**
         * Both quota values start at -1 rather than 0, so an unset quota differs from a real zero
         * unless a setter writes -1.
         */
        private long mQuota = -1;
        private long mQuotaUsed = -1;
        /**
         * Held as Object and written with Parcel.writeValue, so it must be a type writeValue can
         * marshal, such as a String, a Bundle or a Parcelable; any other type throws a
         * RuntimeException when the object is parceled.
         */
        private Object mAccount;
        private String passWD;
        private String userId;
        private int connectedCount;
        private int maxConnection;
        private String mDeviceId;
        private int mToOtherType = -1;
        private String mToStorageName;
        private String mToDeviceId;
        private boolean mIsTokenInvalidate;

        /**
         * Sets only the type, name and token; the address stays null and mState stays 0, which is
         * State.FIND.
         */
        public StorageObj(int cloudType, String accountName, Object token){
        	mType = cloudType;
        	mStorageName = accountName;
        	mAccount = token;
        }
        
        public StorageObj(int cloudType, String accountName, String storageAddress, int state, Object token){
        	mType = cloudType;
        	mStorageName = accountName;
        	mStorageAddress = storageAddress;
        	mState = state;
        	mAccount = token;
        }
    	/**
    	 * Sets the type, token, user id and password, but leaves mStorageName and mStorageAddress
    	 * null.
    	 */
    	public StorageObj(int cloudType, String userId, String passWD, Object token){
    	     mType = cloudType;
    	     mAccount = token;
    	     this.userId = userId;
    	     this.passWD = passWD;
    	}
        /**
         * Reads the 16 values in the order writeToParcel writes them; the final int becomes true
         * only when it equals 1.
         */
        public StorageObj(Parcel in) {
            mType = in.readInt();
            mStorageName = in.readString();
            mStorageAddress = in.readString();
            mState = in.readInt();
            mQuota = in.readLong();
            mQuotaUsed = in.readLong();
            mAccount = in.readValue(Object.class.getClassLoader());
            passWD = in.readString();
            userId = in.readString();
            connectedCount = in.readInt();
            maxConnection = in.readInt();
            mDeviceId = in.readString();
            mToOtherType = in.readInt();
            mToStorageName = in.readString();
            mToDeviceId = in.readString();
            mIsTokenInvalidate = in.readInt() == 1 ? true : false;
        }
        
        public String getDeviceId() {
            return mDeviceId;
        }

        public void setDeviceId(String mDeviceId) {
            this.mDeviceId = mDeviceId;
        }

        public int getMaxConnection() {
            return maxConnection;
        }

        public void setMaxConnection(int maxConnection) {
            this.maxConnection = maxConnection;
        }

        public int getConnectedCount() {
            return connectedCount;
        }

        public void setConnectedCount(int connectedCount) {
            this.connectedCount = connectedCount;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getPassWD() {
            return passWD;
        }

        public void setPassWD(String passWD) {
            this.passWD = passWD;
        }

        /**
         * Defaults to -1 until a setter runs, the same value as TYPE_UNKNOWN_STORAGE.
         */
        public int getmToOtherType() {
            return mToOtherType;
        }

        public void setmToOtherType(int mToOtherType) {
            this.mToOtherType = mToOtherType;
        }

        public String getmToStorageName() {
            return mToStorageName;
        }

        public void setmToStorageName(String mToStorageName) {
            this.mToStorageName = mToStorageName;
        }
        
        public String getToDeviceId() {
            return mToDeviceId;
        }

        public void setToDeviceId(String mToDeviceId) {
            this.mToDeviceId = mToDeviceId;
        }

        public boolean getIsTokenInvalidate() {
            return mIsTokenInvalidate;
        }

        public void setIsTokenInvalidate(boolean istokenInvalidate) {
            mIsTokenInvalidate = istokenInvalidate;
        }
        
        public int getStorageType() {
            return mType;
        }

        public void setStorageType(int type) {
            mType = type;
        }

        public String getStorageName() {
            return mStorageName;
        }

        public void setStorageName(String storageName) {
            mStorageName = storageName;
        }

        public String getStorageAddress() {
            return mStorageAddress;
        }

        public void setStorageAddress(String storageAddress) {
            mStorageAddress = storageAddress;
        }

        public int getState() {
            return mState;
        }

        public void setState(int state) {
            mState = state;
        }
        
        public long getStorageQuota() {
            return mQuota;
        }

        public void setStorageQuota(long quota) {
            mQuota = quota;
        }
        
        public long getStorageQuotaUsed() {
            return mQuotaUsed;
        }

        public void setStorageQuotaUsed(long quotaUsed) {
            mQuotaUsed = quotaUsed;
        }
        
        public Object getAccount() {
            return mAccount;
        }

        public void setAccount(Object account) {
            mAccount = account;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(mType);
            out.writeString(mStorageName);
            out.writeString(mStorageAddress);
            out.writeInt(mState);
            out.writeLong(mQuota);
            out.writeLong(mQuotaUsed);
            out.writeValue(mAccount); 
            out.writeString(passWD);
            out.writeString(userId);
            out.writeInt(connectedCount);
            out.writeInt(maxConnection);
            out.writeString(mDeviceId);
            out.writeInt(mToOtherType);
            out.writeString(mToStorageName);
            out.writeString(mToDeviceId);
            out.writeInt(mIsTokenInvalidate ? 1 : 0);
        }

        /**
         * Parcel.readParcelable and readParcelableArray use this field to rebuild StorageObj
         * instances.
         */
        public static final Parcelable.Creator<StorageObj> CREATOR = new Parcelable.Creator<StorageObj>() {
            @Override
            public StorageObj createFromParcel(Parcel in) {
                return new StorageObj(in);
            }

            @Override
            public StorageObj[] newArray(int size) {
                return new StorageObj[size];
            }
        };

        /**
         * Connection-state codes 0 to 3 for StorageObj.mState. Because constructors that omit the
         * state leave the field at 0, such objects read as FIND.
         */
        public static class State {
            public static final int FIND = 0;
            public static final int UNFIND = 1;
            public static final int CONNECTED = 2;
            public static final int DISCONNECTED = 3;
        }
    }

    /**
     * Every field keeps its Java default except mRetry, which is false, and copyType and
     * copyStatus, which are -1.
     */
    public MsgObj() {
    }

    /**
     * Reads the 25 values in the exact order writeToParcel writes them, which is not the field
     * declaration order: mEndPage comes before mRetry. A new field needs a write and a read
     * appended at matching positions.
     */
    public MsgObj(Parcel in) {
        mStorageObj = in.readParcelable(StorageObj.class.getClassLoader());
        mPath = in.readParcelable(FileObj.class.getClassLoader());
        // Passes FileObj's loader so each element's recorded class name resolves. The result stays
        // a Parcelable[] until getFileObjFiles casts it.
        mFiles = in.readParcelableArray(FileObj.class.getClassLoader());
        mResultCode = in.readInt();
        mCopySize = in.readDouble();
        mCopyTotalSize = in.readDouble();
        mArgument = in.readString();
        isNeedRefreshToken = in.readInt();
        mErrMsg = in.readInt();
        mStorages = in.readParcelableArray(StorageObj.class.getClassLoader());
        copyType = in.readInt();
        copyStatus = in.readInt();
        msgId = in.readString();
        taskId = in.readString();
        fileCounter = in.readInt();
        currentFile = in.readInt();
        currentFileSize = in.readDouble();
        currentFileProgress = in.readDouble();
        // These int-encoded booleans read back true only for a stored 1.
        isShowNotificationBar = (in.readInt() == 1) ? true : false;
        appName = in.readString();
        groupId = in.readString();
        mPageNum = in.readInt();
        mEndPage = in.readInt() == 1;
        mRetry = in.readInt() == 1;
        mThumbnailType = in.readInt();
    }

    /**
     * Only the storage is set here; everything else keeps the defaults described for the
     * no-argument constructor.
     */
    public MsgObj(StorageObj storageObj) {
        mStorageObj = storageObj;
    }

    public void setStorageObj(StorageObj storageObj) {
        mStorageObj = storageObj;
    }

    public StorageObj getStorageObj() {
        return mStorageObj;
    }
    
    public void setFileObjPath(FileObj path) {
    	mPath = path;
    }
    
    public FileObj getFileObjPath() {
    	return mPath;
    }
    
    /**
     * Stores the caller's array itself, so later changes to that array show up in this message.
     */
    public void setStorageObjs(StorageObj[] storages) {
    	mStorages = storages;
    }
    
    public boolean getIsRetry() {       
    	return mRetry;
    }
    
    public void setIsRetry(boolean value) {
    	mRetry = value;
    }
    
    /**
     * Returns a fresh StorageObj[] filled element by element from the stored Parcelable[]. A null
     * array gives null, an empty array gives an empty array, and an element that is not a
     * StorageObj throws ClassCastException.
     */
    public StorageObj[] getStorageObjs() {
    	StorageObj[] files = null;
        if (mStorages != null) {
        	files = new StorageObj[mStorages.length];
            for (int i = 0; i < mStorages.length; i++) {
                files[i] = (StorageObj) mStorages[i];
            }
        }
        return files;
    }
    
    public void setFileObjFiles(FileObj[] files) {
    	mFiles = files;
    }
    
    /**
     * Works like getStorageObjs: it returns null for null and otherwise a new typed array, casting
     * each element to FileObj.
     */
    public FileObj[] getFileObjFiles() {
    	FileObj[] files = null;
        if (mFiles != null) {
        	files = new FileObj[mFiles.length];
            for (int i = 0; i < mFiles.length; i++) {
                files[i] = (FileObj) mFiles[i];
            }
        }
        return files;
    }
    
    /**
     * Sets both values in one call, so the done and total figures never come from different
     * updates.
     */
    public void setCopyProgress(double copySize, double copyTotalSize) {
    	mCopySize = copySize;
    	mCopyTotalSize = copyTotalSize;
    }
    
    public double getCopySize() {
    	return mCopySize;
    }
    
    public double getCopyTotalSize() {
    	return mCopyTotalSize;
    }
    
    public void setResultCode(int resultCode){
    	mResultCode = resultCode;
    }
    
    public int getResultCode(){
    	return mResultCode;
    }
    
    public void setArgument(String argument){
    	mArgument = argument;
    }
    
    public String getArgument(){
    	return mArgument;
    }
    
    public void setNeedRefreshToken(int isNeed){
    	isNeedRefreshToken = isNeed;
    }
    
    public int getNeedRefreshToken(){
    	return isNeedRefreshToken;
    }

    public void setErrMsg(int errMsg){
        mErrMsg = errMsg;
    }
    
    public int getErrMsg(){
        return mErrMsg;
    }
    
    public int getCopyType(){
        return copyType;
    }
    
    public void setCopyType(int copyType){
        this.copyType = copyType;
    }
    
    public int getCopyStatus(){
        return copyStatus;
    }
    
    public void setCopyStatus(int copyStatus){
        this.copyStatus = copyStatus;
    }
    
    public String getMsgId(){
        return msgId;
    }
    
    public void setMsgId(String msgId){
        this.msgId = msgId;
    }
    
    public String getTaskId(){
        return taskId;
    }
    
    public void setTaskId(String taskId){
        this.taskId = taskId;
    }
    
    public int getFileCounter(){
        return fileCounter;
    }
    
    public void setFileCounter(int fileCounter){
        this.fileCounter = fileCounter;
    }
    
    public int getCurrentFile(){
        return currentFile;
    }
    
    public void setCurrentFile(int currentFile){
        this.currentFile = currentFile;
    }
    
    public double getCurrentFileSize(){
        return currentFileSize;
    }
    
    public void setCurrentFileSize(double currentFileSize){
        this.currentFileSize = currentFileSize;
    }
    
    public double getCurrentFileProgress(){
        return currentFileProgress;
    }
    
    public void setCurrentFileProgress(double currentFileProgress){
        this.currentFileProgress = currentFileProgress;
    }
    
    public boolean isShowNotificationBar(){
        return isShowNotificationBar;
    }
    
    public void setShowNotificationBar(boolean isShowNotificationBar){
        this.isShowNotificationBar = isShowNotificationBar;
    }
    
    public String getAppName(){
        return appName;
    }
    
    public void setAppName(String appName){
        this.appName = appName;
    }
    
    public String getGroupId(){
        return groupId;
    }
    
    public void setGroupId(String groupId){
        this.groupId = groupId;
    }

	public void setPageNum(int curPage){
		mPageNum = curPage;
	}
	
	public int getPageNum(){
		return mPageNum;
	}
	
	public void setEndPage(boolean isEndPage){
		mEndPage = isEndPage;
	}
	
	public boolean getEndPage(){
		return mEndPage;
	}
	
	public void setThumbnailType(int thumbnailType){
		mThumbnailType = thumbnailType;
	}
	
	public int getThumbnailType(){
		return mThumbnailType;
	}
	
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    	out.writeParcelable(mStorageObj, flags);        
        out.writeParcelable(mPath, flags);
        out.writeParcelableArray(mFiles, flags);
        out.writeInt(mResultCode);     
        out.writeDouble(mCopySize);
        out.writeDouble(mCopyTotalSize);
        out.writeString(mArgument);
        out.writeInt(isNeedRefreshToken);
        out.writeInt(mErrMsg);
        out.writeParcelableArray(mStorages, flags);
        out.writeInt(copyType);
        out.writeInt(copyStatus);
        out.writeString(msgId);
        out.writeString(taskId);
        out.writeInt(fileCounter);
        out.writeInt(currentFile);
        out.writeDouble(currentFileSize);
        out.writeDouble(currentFileProgress);
        out.writeInt(isShowNotificationBar ? 1 : 0);
        out.writeString(appName);
        out.writeString(groupId);
        out.writeInt(mPageNum);
        out.writeInt(mEndPage ? 1 : 0);
        out.writeInt(mRetry ? 1 : 0);
        out.writeInt(mThumbnailType);
    }

    /**
     * Parcel readers and Intent extras use this field to rebuild a MsgObj from its written fields.
     */
    public static final Parcelable.Creator<MsgObj> CREATOR = new Parcelable.Creator<MsgObj>() {
        @Override
        public MsgObj createFromParcel(Parcel in) {
            return new MsgObj(in);
        }

        @Override
        public MsgObj[] newArray(int size) {
            return new MsgObj[size];
        }
    };
    
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((msgId == null) ? 0 : msgId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MsgObj other = (MsgObj) obj;
		if (msgId == null) {
			if (other.msgId != null)
				return false;
		} else if (!msgId.equals(other.msgId))
			return false;
		return true;
	}
}
