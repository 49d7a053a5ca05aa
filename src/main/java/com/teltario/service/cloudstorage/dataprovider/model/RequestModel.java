/*
 * Carries a client's request across processes. writeToParcel flattens the nine fields in a fixed
 * sequence, and CREATOR rebuilds an instance through the Parcel constructor, which reads them back
 * in that sequence.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable request of a client app, sent under the bundle key "requestdmodel". The read order in
 * the Parcel constructor must match writeToParcel exactly.
 */
public class RequestModel implements Parcelable {
	public String accountName;
	public String accountType;
	public String authTokenType;
	public String deviceID;
	public String token;
	/**
	 * Initialised at declaration, so the Parcel constructor can fill it in place and a fresh
	 * instance never starts with a null list.
	 */
	public List<Integer> fileIdList = new ArrayList<Integer>();
	public int folderID;
	public String downloadPath;
	public String packageName;

	public RequestModel() {
		super();
	}

	public RequestModel(Parcel in) {
		accountName = in.readString();
		accountType = in.readString();
		authTokenType = in.readString();
		deviceID = in.readString();
		token = in.readString();
		// readList appends to the existing list; with a null class loader the Integers still come
		// back, because Parcel writes them as a built-in value type.
		in.readList(fileIdList, null);
		folderID = in.readInt();
		downloadPath = in.readString();
		packageName = in.readString();
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(accountName);
		dest.writeString(accountType);
		dest.writeString(authTokenType);
		dest.writeString(deviceID);
		dest.writeString(token);
		dest.writeList(fileIdList);
		dest.writeInt(folderID);
		dest.writeString(downloadPath);
		dest.writeString(packageName);
	}

	public static final Parcelable.Creator<RequestModel> CREATOR = new Creator<RequestModel>() {
		@Override
		public RequestModel[] newArray(int size) {
			return new RequestModel[size];
		}

		public RequestModel createFromParcel(Parcel in) {
			return new RequestModel(in);
		}
	};
}
