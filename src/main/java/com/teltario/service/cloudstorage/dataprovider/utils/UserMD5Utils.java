/*
 * Computes MD5 digests of strings and files and renders them as hex text. String hashes pass
 * through byteArrayToHex and come out in uppercase. File hashes pass through bufferToHex and
 * appendHexPair and come out in lowercase, so results from the two paths do not match as strings.
 * Files are read in 8192-byte blocks, and the File overload first skips a fixed list of image,
 * audio, video and archive extensions. Errors are logged and turned into a fallback return value
 * instead of being thrown.
 */
package com.teltario.service.cloudstorage.dataprovider.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UserMD5Utils {
	private final static String LOG_TAG = "UserMD5Utils";

	// Lookup table of HEX
	protected static char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	/**
	 * Encodes s with the platform default charset before hashing. Returns null if MD5 is
	 * unavailable, and a null s throws NullPointerException at getBytes.
	 */
	public static String getMD5String(String s) {
		MessageDigest messageDigest = null;
		String md5Str = null;

		try {
			messageDigest = MessageDigest.getInstance("MD5");
			byte[] inputByteArray = s.getBytes();
			messageDigest.update(inputByteArray);
			byte[] resultByteArray = messageDigest.digest();
			md5Str = byteArrayToHex(resultByteArray);
		} catch (NoSuchAlgorithmException e) {
		}

		return md5Str;
	}

	/**
	 * Each byte becomes two uppercase digits, high nibble first. For byte 0x9C (-100), the
	 * sign-extended int shifted right by 4 and masked with 0xf gives 9, and the low mask gives 12,
	 * so the output is "9C". An empty array yields an empty string.
	 */
	public static String byteArrayToHex(byte[] bt) {

		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
				'C', 'D', 'E', 'F' };
		char str[] = new char[bt.length * 2];
		int k = 0;
		for (byte byte0 : bt) {
			str[k++] = hexDigits[byte0 >>> 4 & 0xf];
			str[k++] = hexDigits[byte0 & 0xf];
		}
		return new String(str);

	}

	private static final int BUFFER_BLOCK = 8192;
	/**
	 * Extensions, each with its leading dot, for which getFileMD5String(File) skips hashing. They
	 * are matched case-insensitively against the text from the last dot onward.
	 */
	private static String[] szFileExt = { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".tif", ".tiff",
			".mpo", ".jps", ".mp3", ".wma", ".m4a", ".aac", ".ogg", ".amr", ".mid", ".midi", ".wav",
			".wave", ".3gpp", ".mp4", ".avi", ".3gp", ".m4v", ".flv", ".wmv", ".3g2", ".zip", ".rar",
			".ar", ".bz2", ".cbz", ".gz", ".jar", ".lzma", ".tar", ".xz"};

	/**
	 * Returns the marker "dont_compute_md5" when the name's last extension is listed. For example,
	 * "photo.JPG" gives ".JPG", which matches ".jpg". A name with no dot is always hashed. On any
	 * failure the result is the empty string.
	 */
	public static String getFileMD5String(File file) {
		String md5str = "";
		String szFile = file.getName();
		int posIndex = szFile.lastIndexOf(".");

		if (posIndex != -1) {
			String szExtName = szFile.substring(posIndex);
			for (int i = 0; i < szFileExt.length; i++) {
				if (szExtName.equalsIgnoreCase(szFileExt[i])) {
					md5str = "dont_compute_md5";
					return md5str;
				}
			}
		}

		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[BUFFER_BLOCK];
			int length = -1;
			// read returns -1 only at end of stream. Only the first length bytes of each block go
			// into the digest, because the final read usually fills the buffer only partly.
			while ((length = in.read(buffer)) != -1) {
				md.update(buffer, 0, length);
			}
			md5str = bufferToHex(md.digest());
		} catch (NoSuchAlgorithmException e) {
			Log.e(LOG_TAG, "getFileMD5String: " + e.getMessage());
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "getFileMD5String: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(LOG_TAG, "getFileMD5String: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// The stream is closed on every path, including after a read failure. in is still null
			// when opening the file failed.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "getFileMD5String: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		return md5str;
	}

	/**
	 * Hashes the same way as the File overload but applies no extension filter. It returns null
	 * instead of "" when the file cannot be opened or read.
	 */
	public static String getFileMD5String(String file) {
		String md5str = null;
		FileInputStream in = null;
		try {
			File f = new File(file);
			in = new FileInputStream(f);
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[BUFFER_BLOCK];
			int length = -1;
			while ((length = in.read(buffer)) != -1) {
				md.update(buffer, 0, length);
			}
			md5str = bufferToHex(md.digest());
		} catch (NoSuchAlgorithmException e) {
			Log.e(LOG_TAG, "getFileMD5String: " + e.getMessage());
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "getFileMD5String: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(LOG_TAG, "getFileMD5String: " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "getFileMD5String: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		return md5str;
	}

	/**
	 * Hashes pwd through getMD5String, so md5PwdStr must be in uppercase hex to match, because
	 * equals is case-sensitive.
	 */
	public static boolean checkPassword(String pwd, String md5PwdStr) {
		String s = getMD5String(pwd);

		return s.equals(md5PwdStr);

	}

	private static String bufferToHex(byte[] bytes) {
		return bufferToHex(bytes, 0, bytes.length);
	}

	/**
	 * m is the start index and n the count, so bytes m through m+n-1 are rendered into a buffer
	 * sized for exactly 2n characters.
	 */
	private static String bufferToHex(byte[] bytes, int m, int n) {
		StringBuffer stringbuffer = new StringBuffer(2 * n);
		int k = m + n;
		for (int l = m; l < k; l++) {
			appendHexPair(bytes[l], stringbuffer);
		}
		return stringbuffer.toString();

	}

	/**
	 * Uses the lowercase class table. Masking with 0xf0 before the shift drops the sign-extension
	 * bits, so byte 0x9C gives '9' then 'c'.
	 */
	private static void appendHexPair(byte bt, StringBuffer stringbuffer) {
		char c0 = hexDigits[(bt & 0xf0) >> 4];
		char c1 = hexDigits[bt & 0xf];
		stringbuffer.append(c0);
		stringbuffer.append(c1);
	}
}
