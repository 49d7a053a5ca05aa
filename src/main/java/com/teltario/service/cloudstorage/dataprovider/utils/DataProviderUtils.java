/*
 * Static helpers for the cloud data provider: writing a bitmap to a file as JPEG, mapping token
 * types and account types to int cloud-type codes, taking a file name from a path, comparing
 * strings with nulls allowed, reading one key from a JSON string, and building hashed thumbnail
 * file names. The methods stand alone, except that the full thumbnail name wraps the middle name.
 */
package com.teltario.service.cloudstorage.dataprovider.utils;

import android.accounts.Account;
import android.graphics.Bitmap;
import android.util.Log;

import com.teltario.service.cloudstorage.dataprovider.model.AccountModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DataProviderUtils {
	private static String LOG_TAG = DataProviderUtils.class.getSimpleName();

	/**
	 * Opens the file with FileOutputStream, so an existing file is overwritten; quality 100 is the
	 * highest JPEG setting. Errors on close are logged, not thrown.
	 */
	public static void saveBitmaoToFile(Bitmap bitmap, File Imgfile) throws IOException {
		OutputStream out = null;
		try {
			out = new FileOutputStream(Imgfile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

			if (bitmap != null && !bitmap.isRecycled()) {
			}

			out.flush();
		} finally {
			try {
				out.close();
			} catch (Exception ex) {
				Log.d(LOG_TAG, "saveBitmaoToFile exception:" + ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Matches tokenType case-insensitively, so "COM.TELTARIO.ASUSSERVICE.AWS" gives 5. name is
	 * only checked for null; a null argument or an unknown type gives -1.
	 */
	public static int getNeededCloudType(String name, String tokenType) {

		int ret = -1;
		if (name == null || tokenType == null) {
			return ret;
		} else if (tokenType.equalsIgnoreCase("com.teltario.asusservice.aws")) {
			ret = 5;
		} else if (tokenType.equalsIgnoreCase("com.teltario.asusservice.aae")) {
			ret = 6;
		} else if (tokenType.equalsIgnoreCase("com.teltario.service.authentication.dbx")) {
			ret = 3;
		} else if (tokenType.equalsIgnoreCase("com.teltario.service.authentication.sd")) {
			ret = 4;
		} else if (tokenType.equalsIgnoreCase("oauth2: https://www.googleapis.com/auth/drive")) {
			ret = 2;
		} else if (tokenType.equalsIgnoreCase("com.teltario.service.authentication.bd")) {
			ret = 7;
		} else if (tokenType.equalsIgnoreCase("com.teltario.service.authentication.auc")) {
			ret = 8;
		}

		return ret;
	}

	public static String getFileNameFromPath(String folderPath) {
		if (folderPath == null) {
			return null;
		}
		String[] fNames = folderPath.split("/");
		// split drops trailing empty strings, so "a/b/" gives "b". "/" splits to an empty array
		// and returns "/", while "" splits to one empty element and returns "".
		return fNames.length == 0 ? "/" : fNames[fNames.length - 1];
	}

	public static boolean isStringEqual(String string1, String string2) {
		// Two nulls count as equal; a null against any non-null value does not.
		return string1 != null ? string1.equals(string2) : string2 == null;
	}

	/**
	 * Only a String argument is parsed; any other type, malformed JSON or a missing key gives
	 * null.
	 */
	public static String getUidFromJson(Object jsonstr) {
		if (jsonstr == null) {
			return null;
		} else if (jsonstr instanceof String) {
			try {
				JSONObject json = new JSONObject((String) jsonstr);
				String tmp = null;
				if (json.has("ASUS_DROPBOX_UID")) {
					tmp = json.getString("ASUS_DROPBOX_UID");
					return tmp;
				} else {
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static AccountModel buildAccountModelFromAccount(Account account) {
		if (account == null) {
			return null;
		}

		AccountModel am = new AccountModel();
		// The account name is used both as the display name and as the user id.
		am.AccountName = account.name;
		am.UserId = account.name;
		if ("com.dropbox.android.account".equals(account.type)) {
			am.CloudType = 3;
		} else if ("com.google".equals(account.type)) {
			am.CloudType = 2;
		} else if ("com.teltario.account.skydriver".equals(account.type)) {
			am.CloudType = 4;
		} else if ("com.teltario.account.asusservice".equals(account.type)) {
			am.CloudType = 5;
		} else if ("com.teltario.account.aucloud".equals(account.type)) {
			am.CloudType = 8;
		} else {
			// Any other account type, including a null type, gets -1.
			am.CloudType = -1;
		}
		return am;
	}

	public static String getMD5ThumbnailMiddleName(String path, String userId, int cloudType) {
		// For example, path "/a.jpg", userId "u" and cloudType 3 give "tmpthumbnail_/a.jpg_u_3"
		// before hashing, so the same three inputs always give the same name.
		String md5MiddleString = String.format("tmpthumbnail_%s_%s_%s", path, userId, cloudType);
		return UserMD5Utils.getMD5String(md5MiddleString);
	}

	public static String getMD5ThumbnailFullName(String path, String userId, int cloudType) {
		// Puts a fixed prefix and suffix around the hash, giving "AsusDP_<hash>.cloud".
		String md5FullName = "AsusDP_" + getMD5ThumbnailMiddleName(path, userId, cloudType)
				+ ".cloud";
		return md5FullName;
	}
}
