/*
 * Parcelable result holding device lists, result codes and account fields, passed across processes
 * by writing and then reading a Parcel. writeToParcel and the Parcel constructor must keep the
 * same field order, since Parcel reads are positional. isFirstRequest is not written, so it
 * arrives as 0 after unparceling. toString renders the object as JSON through UserGsonUtils.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.service.cloudstorage.dataprovider.utils.UserGsonUtils;

import java.util.ArrayList;
import java.util.List;

public class ResponseModel implements Parcelable{
	/**
	 * The lists are created at declaration so the Parcel constructor can fill them in place.
	 */
	public List<String> deviceNameList = new ArrayList<String>();
	public List<String> deviceIDList = new ArrayList<String>();
	public List<Integer> deviceStateList = new ArrayList<Integer>();
	public int resultCode;
	public int ErrMsg;
	public String resultText;
	public int isFirstRequest;
	public int isLogin;
	public String accountName;
	public String accountType;
	public String authTokenType;
	
	public ResponseModel() {
		super();
	}
	
	/**
	 * Reads follow writeToParcel exactly: three lists, three ints, then four strings in the same
	 * order.
	 */
	public ResponseModel(Parcel in) {
		in.readStringList(deviceNameList);
		in.readStringList(deviceIDList);
		in.readList(deviceStateList, null);
		resultCode = in.readInt();
		ErrMsg = in.readInt();
		isLogin = in.readInt();
		resultText = in.readString();
		accountType = in.readString();
		authTokenType = in.readString();
		accountName = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(deviceNameList);
		dest.writeStringList(deviceIDList);
		dest.writeList(deviceStateList);
		dest.writeInt(resultCode);
		dest.writeInt(ErrMsg);
		dest.writeInt(isLogin);
		dest.writeString(resultText);
		dest.writeString(accountType);
		dest.writeString(authTokenType);
		dest.writeString(accountName);
	}
	
	public static final Parcelable.Creator<ResponseModel> CREATOR = new Creator<ResponseModel>() {  
	    @Override  
	    public ResponseModel[] newArray(int size) {  
	        return new ResponseModel[size];  
	    }  
	    
	    public ResponseModel createFromParcel(Parcel in) {  
	        return new ResponseModel(in);  
	    }  
	};  
	
	@Override
	public String toString() {
		return UserGsonUtils.toJson(this);
	}
}
