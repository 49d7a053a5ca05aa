/*
 * Reads and writes small text and Properties files in the app's private files directory through
 * Context.openFileOutput and openFileInput, and deletes a file by its full path. The string writer
 * throws IOException. The other methods log failures and signal them with false or null, except
 * readFileToProperties, which returns whatever it loaded.
 */
package com.teltario.service.cloudstorage.dataprovider.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class UserFileUtils {

	private static final String LOG_TAG = "UserFileUtils";

	/**
	 * Returns true or throws; it never returns false. mode is a Context file mode, such as
	 * MODE_PRIVATE to overwrite or MODE_APPEND to add.
	 */
	public static boolean saveToFile(Context ct, final String path, String content, int mode)
			throws IOException {
		FileOutputStream out = null;
		try {
			// context.getFilesDir + / + fileName
			out = ct.openFileOutput(path, mode);
			// getBytes encodes with the default charset, the same one readFileToString uses to
			// decode.
			out.write(content.getBytes());
			out.flush();
		} finally {
			try {
				out.close();
			} catch (Exception ex) {
				Log.d(LOG_TAG, "saveBitmaoToFile exception:" + ex.getMessage());
				ex.printStackTrace();
			}
		}

		return true;
	}

	public static boolean saveToFile(Context ct, final String path, Properties properties, int mode) {
		try {

			FileOutputStream out = ct.openFileOutput(path, mode);
			properties.store(out, "");
			return true;
		} catch (Exception e) {
			Log.d(LOG_TAG, "saveToFile ex " + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * With a replacing mode, opening truncates the file and writing zero bytes leaves it empty;
	 * with MODE_APPEND the content stays as it was.
	 */
	public static boolean clearFile(Context ct, final String fileName, int mode) {
		try {
			FileOutputStream out = ct.openFileOutput(fileName, mode);
			String clean = "";
			out.write(clean.getBytes());
			out.close();

			return true;
		} catch (Exception e) {
			Log.d(LOG_TAG, "clearFile ex " + e.getMessage());
			e.printStackTrace();
		}

		return false;
	}

	public static boolean deleteFile(final String fullFileName) {
		try {
			File file = new File(fullFileName);
			if (file.exists())
				file.delete();

			// Also returns true when the file was missing or delete failed.
			return true;
		} catch (Exception e) {
			Log.d(LOG_TAG, "deleteFile ex " + e.getMessage());
			e.printStackTrace();
		}

		return false;
	}

	public static String readFileToString(Context ct, final String fileName) {
		byte[] buffer;
		try {

			FileInputStream in;
			in = ct.openFileInput(fileName);
			// The buffer is sized from available() and filled by a single read.
			buffer = new byte[in.available()];
			in.read(buffer);
			in.close();
			return new String(buffer);
		} catch (Exception e) {
			Log.d(LOG_TAG, "deleteFile ex " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	public static Properties readFileToProperties(Context ct, final String fileName) {
		Properties properties = new Properties();
		try {

			FileInputStream in;
			in = ct.openFileInput(fileName);
			properties.load(in);
		} catch (Exception e) {
			Log.d(LOG_TAG, "deleteFile ex " + e.getMessage());
			e.printStackTrace();
		}
		// Never null: a missing or unreadable file gives an empty or partly filled Properties.
		return properties;
	}

}
