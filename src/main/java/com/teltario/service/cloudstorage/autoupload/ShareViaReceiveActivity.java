/*
 * Receives share intents, turns each shared item into a local file path on a single background
 * thread, and passes the list to AutoUploadSetShareFolder. A browser share that carries a
 * screenshot bitmap is saved as a JPEG in the cache folder. ACTION_SEND and ACTION_SEND_MULTIPLE
 * streams go through paseRealPathFromUri, which reads a path directly, queries the content
 * resolver, or copies the stream into the cache folder. If no account of the service type exists,
 * the list waits in mShareList while a login starts, and the helper's token callback then forwards
 * it to setShareFolder; an empty result shows the unsupported toast instead.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.dataprovider.utils.AsusAccountHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShareViaReceiveActivity extends Activity {
	private final boolean DBG = true;
	private final String TAG = "ShareViaReceiveActivity.java";
	/**
	 * Static, so each onCreate replaces the helper seen by every instance of this activity.
	 */
	private static AsusAccountHelper mAsusAccountHelper;
	/**
	 * Cache subfolder that receives saved bitmaps and copied streams; it is created in onCreate
	 * and created again before each write if it has gone missing.
	 */
	private File tempDir;
	/**
	 * A single thread, so share tasks from repeated launches run one after another, never in
	 * parallel.
	 */
	private ExecutorService mIOTaskExecutor;

	/**
	 * Paths held while a login is pending; it stays null unless executeShare finds no account, and
	 * onDestroy clears it.
	 */
	ArrayList<String> mShareList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		String cachePath = getCacheDir().getAbsolutePath() + File.separator 
				+ ConstantValues.AUTO_UPLOAD_CACHE;
		tempDir = new File(cachePath);
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}

		// The helper must exist before the task starts, because executeShare and the token
		// callback both use it.
		mAsusAccountHelper = new MyAsusAccountHelper(this);
		mAsusAccountHelper.onActivityCreated();

		// The executor has to be created before executeShareTask, which submits to it.
		mIOTaskExecutor = Executors.newSingleThreadExecutor();
		executeShareTask();
	}

	/*
	 * Close the screen right away; the share task keeps running in the background.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		finish();
	}

	@Override
	protected void onDestroy() {
		// After this, a token callback that arrives later finds no pending list and forwards
		// nothing.
		mShareList = null;
		mAsusAccountHelper.onDestroy();
		
		super.onDestroy();
	}

	/**
	 * Routes the account helper's token results back into the share flow.
	 */
	class MyAsusAccountHelper extends AsusAccountHelper {

		public MyAsusAccountHelper(Context context) {
			super(context);
		}

		@Override
		protected void HandleTokenRequest(Bundle bnd) {
			Log.d(TAG,"HandleTokenRequest");
			if (bnd != null) {
				final String command = bnd.getString("TOKEN_ACTION_COMMAND");
				final String accountType = bnd.getString("accountType");
				final String accountName = bnd.getString("authAccount");
				
				Log.d(TAG,"command:"+command);
				if (accountName == null || accountType == null) {
					return;
				}
				if ("token_action_get".equals(command)) {
					Log.d(TAG,"MyAsusAccountHelper ConstantValues.TOKEN_ACTION_GET refresh token");
					if (mShareList != null && mShareList.size() > 0) {
						Log.d(TAG,"MyAsusAccountHelper continue to set share folder mShareList.size():" + mShareList.size());
						setShareFolder(mShareList);
					}
				} else if ("token_action_is_login".equals(command)) {
					Log.d(TAG,"MyAsusAccountHelper ConstantValues.TOKEN_ACTION_ISLOGIN refresh token");
				} else {
					Log.d(TAG,"MyAsusAccountHelper command other");
				}
			}
		}
	}

	/**
	 * Returns true only for ACTION_SEND with a text/plain type whose EXTRA_TEXT is accepted by
	 * isLink.
	 */
	private boolean isFromBrowser(Intent intent) {

		boolean isFromBrowser = false;

		String action = intent.getAction(); 
		if (action.equals(Intent.ACTION_SEND)) { 
			String type = intent.getType(); 
			if (type != null && type != "" && type.startsWith("text/plain")) { 
				String urlText = intent.getStringExtra(Intent.EXTRA_TEXT); 
				if (urlText != null && urlText != "") { 
					isFromBrowser = isLink(urlText); 
				} 
			} 
		} 
		return isFromBrowser; 
	}

	/**
	 * A string counts as a link only when it has no space and starts with the http or https
	 * scheme, so a sentence that contains a link is rejected because of its spaces.
	 */
	private boolean isLink(String str) { 
		if ((str != null) && (str != "") 
				&& (!str.contains(" ")) 
				&& ((str.startsWith("http://")) || (str.startsWith("https://"))) ) {
			return true;
		} else {
			return false; 
		} 
	}

	private void executeShareTask() {
		// doInBackground builds the path list off the main thread and returns null when no branch
		// applies. onPostExecute then runs on the main thread, where the toast and startActivity
		// need to happen.
		new AsyncTask<Void, Long, ArrayList<String>>() {
			@Override
			protected ArrayList<String> doInBackground(Void... params) {
				
				ArrayList<String> shareFilePathList = new ArrayList<String>();
				Intent intent = getIntent();
				if (intent != null) {
					if (isFromBrowser(intent)) {
						Log.d(TAG,"isFromBrowser");
						// A browser share yields a path only when a screenshot Bitmap extra is
						// attached; otherwise control falls through to return null.
						if (intent.hasExtra("share_screenshot")) {
							Log.d(TAG,"isFromBrowser hasExtra(share_screenshot)");
							Object bitmap = intent.getParcelableExtra("share_screenshot");
							if (bitmap instanceof Bitmap) {
								String realPath = getFilePathFromBitmap((Bitmap)bitmap);
								if (realPath != null) {
									shareFilePathList.add(realPath);
									return shareFilePathList;

								} else {
									Log.e(TAG,"isFromBrowser realPath == null");
								}
							}
						}
					} else {
						String action = intent.getAction();
						Log.d(TAG,"executeShareTask action:" + action);
						if (Intent.ACTION_SEND.equals(action)) {
							String mType = intent.getType();
							Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
							Log.d(TAG,"ACTION_SEND type=" + mType + ", uri=" + uri);
							// A share with no type resolves to nothing and ends in the null
							// return.
							if (mType == null) {

							} else if ("text/plain".equals(mType)) {
								// For text/plain, streams are accepted only from file URIs or the
								// media provider.
								if (uri != null && (uri.toString().startsWith("file://")
										|| uri.toString().startsWith("content://media"))) {
									String realPath = paseRealPathFromUri(uri);
									if (realPath != null) {
										shareFilePathList.add(realPath);
										return shareFilePathList;

									} else {
										Log.e(TAG,"ACTION_SEND text/plain realPath == null");
									}
								}
							} else {
								// For every other type, file, media, downloads, download-documents
								// and mobisocial.osm URIs are accepted; any other URI is logged
								// and ends in the null return.
								if (uri != null && (uri.toString().startsWith("file://")
										|| uri.toString().startsWith("content://media")
										|| uri.toString().startsWith("content://downloads")
										|| uri.toString().startsWith("content://com.android.providers.downloads.documents")
										|| uri.toString().startsWith("content://mobisocial.osm"))) {
									String realPath = paseRealPathFromUri(uri);
									if (realPath != null) {
										shareFilePathList.add(realPath);

										return shareFilePathList;
									} else {
										Log.e(TAG,"ACTION_SEND other realPath == null");
									}
								} else {
									Log.e(TAG,"ACTION_SEND URI is illegal.");
								}
							}
						} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
							Bundle extras = intent.getExtras();
							// Every URI is filtered by scheme and then by prefix. Rejected or
							// unresolved items are skipped, so a partial list can be returned, and
							// an empty list also leads to the toast.
							if (extras.containsKey(Intent.EXTRA_STREAM)) {
								ArrayList<Parcelable> mList = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
								for (Parcelable pa : mList) {
									Uri mUri = (Uri) pa;
									Log.d(TAG,"ACTION_SEND_MULTIPLE uri=" + mUri);
									String mScheme = mUri.getScheme();
									Log.d(TAG,"ACTION_SEND_MULTIPLE scheme=" + mScheme);
									// A URI whose scheme is neither content nor file is skipped
									// without a log line.
									if (mScheme != null && (mScheme.equals("content") || mScheme.equals("file"))) {
										if (mUri != null && (mUri.toString().startsWith("file://")
												|| mUri.toString().startsWith("content://media")
												|| mUri.toString().startsWith("content://downloads")
												|| mUri.toString().startsWith("content://com.android.providers.downloads.documents")
												|| mUri.toString().startsWith("content://mobisocial.osm"))) {
											String realPath = paseRealPathFromUri(mUri);
											if (realPath != null) {
												shareFilePathList.add(realPath);
											} else {
												Log.e(TAG,"ACTION_SEND_MULTIPLE realPath == null");
												continue;
											}
										} else {
											Log.e(TAG,"ACTION_SEND_MULTIPLE URI is illegal.");
											continue;
										}
									}
								}
								return shareFilePathList;
							}
							return shareFilePathList;
						}
					}
				}
				// Reached when there is no intent, when a browser share has no usable bitmap, or
				// when a single share could not be resolved.
				return null;
			}

			@Override
			protected void onPostExecute(ArrayList<String> result) {
				if (result == null || result.size() == 0) {
					Log.e(TAG,"executeShareTask result == null || result.size() == 0");
					showToast();
				} else {
					Log.d(TAG,"executeShareTask result.size():" + result.size());
					executeShare(result);
				}
			}
		}.executeOnExecutor(mIOTaskExecutor);
	}

	private void showToast() {
		Toast.makeText(ShareViaReceiveActivity.this,
				R.string.sharevia_unsupport,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * With at least one account of the service type, the share folder is set at once. With none,
	 * the list is copied into mShareList and a login starts, and HandleTokenRequest continues from
	 * there.
	 */
	private void executeShare(ArrayList<String> sharePathList) {
		if (sharePathList != null && sharePathList.size() > 0) {
			AccountManager manager = AccountManager.get(this);
			Account[] accountList = manager.getAccountsByType("com.teltario.account.asusservice");
			if (accountList.length == 0) {
				Log.d(TAG,"executeShare accountList.length == 0");
				
				mShareList = new ArrayList<String>();
				mShareList.addAll(sharePathList);

				mAsusAccountHelper.login("com.teltario.account.asusservice",
						"<ASUS_SERVICE_APP_ID>");
			} else {
				setShareFolder(sharePathList);
			}
		}
	}

	/**
	 * Shows the toast, then launches AutoUploadSetShareFolder with setenable true and the paths
	 * under the fileuri key.
	 */
	private void setShareFolder(ArrayList<String> sharePathList) {
		Log.d(TAG,"setShareFolder realPathList.size():" + sharePathList.size());

		Toast.makeText(ShareViaReceiveActivity.this,
				R.string.setsharefoldertoast,
				Toast.LENGTH_LONG ).show();

		Bundle args = new Bundle();
		args.putBoolean("setenable", true);
		args.putStringArrayList("fileuri", sharePathList);

		Intent tmp = new Intent(ShareViaReceiveActivity.this, AutoUploadSetShareFolder.class);
		// The current time as the action makes every launch intent distinct from earlier ones.
		tmp.setAction(String.valueOf(System.currentTimeMillis()));
		// Starts the target in a fresh task that replaces any existing one and keeps it out of
		// recents.
		tmp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		tmp.putExtras(args);
		startActivity(tmp);
	}

	/**
	 * Picks one of four strategies by URI prefix and returns an absolute path, or null when the
	 * item cannot be resolved.
	 */
	private String paseRealPathFromUri(Uri contentUri) {
		String realPath = null;
		Log.d(TAG,"paseRealPathFromUri contentUri:" + contentUri);
		if (contentUri.toString().startsWith("file://")) {
			realPath = contentUri.getPath();
			// The path is used as it stands, but it is turned into null when it resolves inside
			// this app's data directory.
			if (realPath != null && isInsideAppData(realPath)) {
				Log.e(TAG,"paseRealPathFromUri path inside app data is not shareable");
				realPath = null;
			}
		} else if (contentUri.toString().startsWith("content://mobisocial.osm")) {
			// Removes the blob prefix and any ?localOnly= suffix and keeps only the last name
			// segment. For example, blob id abc with ?localOnly=true becomes abc, which is then
			// copied to tempDir/abc.jpg.
			String fileName = contentUri.toString().replace("content://mobisocial.osm/blobs/", "");
			int index = fileName.indexOf("?localOnly=");
			if (index != -1) {
				fileName = fileName.substring(0, index);
			} 
			// keep the copy inside the cache folder
			fileName = new File(fileName).getName();
			Log.d(TAG,"parseRealPathFromURI fileName:" + fileName);
			File tmpfile = new File(tempDir.getAbsolutePath() + File.separator + fileName + ".jpg");
			realPath = getFilePath(contentUri, tmpfile);
		} else if (contentUri.toString().startsWith("content://com.android.providers.downloads.documents")) {
			Cursor cursor = null;
			try {
				String id = DocumentsContract.getDocumentId(contentUri);
				// An id that is not all digits is copied into tempDir under its last segment with
				// ':' replaced by '_', so id raw:a.pdf becomes raw_a.pdf. A numeric id is looked
				// up in the public downloads table and its data column is read.
				if (!id.matches("\\d+")) {
					File tmpfile = new File(tempDir, new File(id.replace(':', '_')).getName());
					realPath = getFilePath(contentUri, tmpfile);
				} else {
					Uri uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
					cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
					if (cursor != null) {
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						if (cursor.moveToFirst()) {
							realPath = cursor.getString(column_index);
						}
					}
				}
			} catch (Exception ex) {
				// Any failure in this branch gives null; the finally block still closes the
				// cursor.
				Log.e(TAG,"parseRealPathFromURI Exception:" + ex.toString());
				realPath = null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			Cursor cursor = null;
			try {
				String[] proj = {MediaStore.Images.Media.DATA};
				cursor = getContentResolver().query(contentUri, proj, null, null, null);
				if (cursor != null) {
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					if (cursor.moveToFirst()) {
						realPath = cursor.getString(column_index);
					}
				}
			} catch (Exception ex) {
				Log.e(TAG,"parseRealPathFromURI 11 Exception:" + ex.toString());
				
				// Unlike the downloads branch, a failed query here falls back to the URI's own
				// path instead of null.
				realPath = contentUri.getPath();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		Log.d(TAG,"jsmith realPath:" + realPath);
		return realPath;
	}

	/**
	 * Compares canonical paths, so .. segments and links are resolved before the test. Adding the
	 * separator keeps a sibling such as /data/data/xy from matching the data directory
	 * /data/data/x. An IOException counts as inside, so that path is rejected.
	 */
	private boolean isInsideAppData(String path) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
		} catch (IOException ex) {
			return true;
		}
	}

	/**
	 * Writes the bitmap as a JPEG at quality 100, named by the current milliseconds, and returns
	 * its path, or null on any failure.
	 */
	private String getFilePathFromBitmap(Bitmap bitmap) {
		String realPath = null;
		Log.d(TAG,"getFilePathFromBitmap");
		FileOutputStream out = null;
		try {
			if (!tempDir.exists()) {
				tempDir.mkdirs();
			}
			File file = new File(tempDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg");
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			realPath = file.getAbsolutePath();
		} catch (Exception ex1) {
			ex1.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception ex2) {
			}
		}
		return realPath;
	}

	/**
	 * Copies the stream into tmpfile, or into the next free name, and returns the copy's absolute
	 * path. It returns null when the stream cannot be opened or the copy fails.
	 */
	private String getFilePath(Uri contentUri, File tmpfile) {
		String realPath = null;
		InputStream is = null;
		BufferedOutputStream buff = null;
		try {
			if (!tempDir.exists()) {
				tempDir.mkdirs();
			}
			// Asks FileUtility for new names until one is unused, so an existing cached file is
			// never overwritten.
			while (tmpfile.exists()) {
				String tmpFileName = FileUtility.getNextAvailableFileName(tmpfile.getAbsolutePath());
				tmpfile = new File(tmpFileName);
			}
			Log.d(TAG,"getFilePath tmpfile:" + tmpfile.getAbsolutePath());

			is = getContentResolver().openInputStream(contentUri);
			if (is == null) {
				Log.e(TAG,"is == null");
				return null;
			}
			buff = new BufferedOutputStream(new FileOutputStream(tmpfile));
			// A 1 MiB buffer (1 × 1024 × 1024 bytes).
			byte[] buffer = new byte[1 * 1024 * 1024];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				buff.write(buffer, 0, len);
			}
			buff.flush();
			realPath = tmpfile.getAbsolutePath();
		} catch (FileNotFoundException ex1) {
			Log.e(TAG,"getFilePath FileNotFoundException:" + ex1.toString());
			ex1.printStackTrace();
		} catch (Exception ex2) {
			Log.e(TAG,"getFilePath Exception:" + ex2.toString());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex1) {
				}
			}
			if (buff != null) {
				try {
					buff.close();
				} catch (Exception ex2) {
				}
			}
		}
		return realPath;
	}
}
