/*
 * Downloads one remote file into a local temporary file over HTTP, resuming after whatever bytes
 * that file already holds, and reports progress, completion or failure to a download listener.
 * doInBackground drives each run: it opens the file, checks free space with getAvailSpace, asks
 * the connection for a URL, builds a fresh client with getHttpClient (whose https sockets come
 * from MySSLSocketFactory), then streams the response body into the file. Every failure path ends
 * as an errorCode that is both passed to the listener and returned. The client, stream and file
 * are all released in one finally block, so each run owns its own client.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.content.Context;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsDownload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Download extends UserConnectionTask {
	
	private static final String TAG = "Download.java";
	private boolean DBG = true;
	/**
	 * Read buffer of 1 MiB, allocated anew on each run.
	 */
	private static final int BUFFER_SIZE = 1024 * 1024;
	/**
	 * Resume offset in bytes; the constructor value is replaced by the temporary file's length as
	 * soon as the run starts.
	 */
	private long progress = 0;
	private File constTmpFile;
	private String srcFile;
	private Context context = null;
	private HomeCloudManager.HomeCloudDownloadOpertationListener downloadListener;
	/**
	 * Stays 0 unless a failure path sets it, so 0 is what a successful run returns.
	 */
	private int errorCode;
	private String errorString;
	/**
	 * Total remote size in bytes, used only for the free-space check.
	 */
	private long size = 0;

	private HttpClient mHttpClient = null;
	private static int CONNECT_TIMEOUT_IN_MS = 30000;
	private static int SOCKET_TIMEOUT_IN_MS = 30000;

	/**
	 * Creates sockets from its own TLS context, initialised with the platform's default trust
	 * managers, rather than from the key store handed to the superclass; getHttpClient passes an
	 * empty store.
	 */
	public static class MySSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// Use the platform's default trusted certificates
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);

			sslContext.init(null, tmf.getTrustManagers(), null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}

	public Download(UserContext usercontext, Context context, File file,
			long pro, String srcFile, long size,
			HomeCloudManager.HomeCloudDownloadOpertationListener listener,
			HcConnection connection) {
		// Built without a message object or reply messenger, so results reach the caller only
		// through the listener.
		super(usercontext, null, null, connection);
		this.srcFile = srcFile;
		downloadListener = listener;
		progress = pro;
		constTmpFile = file;
		this.context = context;
		this.size = size;
	}

	@Override
	int getResponseType() {
		return 109;
	}

	@Override
	public void onError(int erroCode) {
		if (downloadListener != null) {
			downloadListener.onDownloadFailed(erroCode, "");
		}
	}

	@Override
	protected Integer doInBackground(Object... params) {
		if (DBG)
			if (DBG)
				Log.d(TAG, "Download Task start time:"
						+ new Date(System.currentTimeMillis()));
		boolean result = false;
		InputStream inputStream = null;
		RandomAccessFile rf = null;
		try {
			if (DBG)
				Log.d(TAG, "FilePath=" + constTmpFile.getAbsolutePath());

			// Resume after the bytes already stored in the temporary file
			rf = new RandomAccessFile(constTmpFile, "rw");
			// The file's real length, not the constructor value, sets the resume point, so bytes
			// left by an interrupted run are kept and the offset passed to getAwsDownload matches
			// them.
			progress = rf.length();
			rf.seek(progress);
			if (DBG) {
				if (DBG)
					Log.d(TAG,
							"RandomAccessFile offset=" + progress + " time:"
									+ new Date(System.currentTimeMillis()));
			}
			long bytesReadTotal = 0;

			if (progress != 0) {
				bytesReadTotal = progress;
			}
			// Remaining size in KB, compared with the free space in KB
			long sdSize = (size - progress) >> 10;
			// Example: size 10,485,760 and progress 2,097,152 leave 8,388,608 bytes, which shifts
			// to 8192 KB; if getAvailSpace reports 4096 KB, code 3 is set and no request is sent.
			// A 0 from getAvailSpace fails any remainder of 1 KB or more.
			if (sdSize > getAvailSpace(context, constTmpFile.getAbsolutePath())) {
				Log.e(TAG, "executeDownloadFile insufficient storage");
				errorCode = 3;
				errorString = "insufficient storage";
			} else {

				// getDownloadUrl, getHttpClient and execute can throw HcOperationException, which
				// is handled below.
				String srcPath = getHcConnection().getDownloadUrl(srcFile);

				mHttpClient = getHttpClient();

				getAwsDownload toDownload = new getAwsDownload(getUserContext(),
						mHttpClient, srcPath, progress);
				HttpResponse response = toDownload.execute();

				Log.d(TAG, "toDownload.getStatusCode():"
						+ toDownload.getStatusCode() + " time:"
						+ new Date(System.currentTimeMillis()));
				// 206 (Partial Content) carries a body to append at the current offset; 200 carries
				// the full body, which is written from the start of the file.
				// Any other status is mapped through HcAwsErrorCoverter.
				if (toDownload.getStatusCode() == 200
						|| toDownload.getStatusCode() == 206) {

					// A 200 after resuming means the full body is coming, so the partial bytes are
					// dropped and writing restarts at offset 0; otherwise old and new bytes would
					// be mixed.
					if (toDownload.getStatusCode() == 200 && progress != 0) {
						rf.setLength(0);
						rf.seek(0);
						bytesReadTotal = 0;
					}
					inputStream = response.getEntity().getContent();

					int bytesReadSize = 0;
					byte[] buffer = new byte[BUFFER_SIZE];
					// The loop ends when read returns -1 at the end of the stream.
					while ((bytesReadSize = inputStream.read(buffer, 0,
							BUFFER_SIZE)) > 0) {
						if (DBG)
							Log.d(TAG, "download read size =" + bytesReadTotal
									+ " time:"
									+ new Date(System.currentTimeMillis()));
						rf.write(buffer, 0, bytesReadSize);
						if (DBG)
							Log.d(TAG, "download write size =" + bytesReadTotal
									+ " time:"
									+ new Date(System.currentTimeMillis()));
						bytesReadTotal = bytesReadTotal + bytesReadSize;
						// Reports an absolute byte count that includes resumed bytes, e.g.
						// resuming at 2,097,152 and reading one full buffer reports 3,145,728.
						downloadListener.onDownloadProgress(bytesReadTotal);
						// Checked after each chunk is written, so the file keeps everything
						// received so far and a later run resumes from there.
						if (isCancelled()) {
							Log.d(TAG, "download cancel");
							break;
						}
					}
					if (isCancelled() == false)
						result = true;
				} else {
					// Any other status is converted to an error code; errorString is left unset
					// here.
					errorCode = HcAwsErrorCoverter.converter(toDownload
							.getStatusCode());
					Log.d(TAG, "else errorCode:" + errorCode);
				}
			}

		} catch (IOException e) {
			Log.e(TAG, e.toString());
			errorCode = 206;
			errorString = e.getMessage();

		} catch (IllegalStateException e) {
			Log.e(TAG, e.toString());
			errorCode = 206;
			errorString = e.getMessage();
		} catch (HcOperationException e){
			// An HcOperationException code of 206 is remapped to 6005, keeping it apart from the
			// 206 set for I/O errors; this branch also receives the 6003 thrown by getHttpClient.
			if(e.getErrCode() == 206)
				errorCode = 6005;
			else
				errorCode = e.getErrCode();
			errorString = e.getMessage();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			errorCode = 999;
			errorString = e.getMessage();

		} finally {

			// Shutting down the connection manager releases the connections that this run's client
			// opened.
			if (mHttpClient != null && mHttpClient.getConnectionManager() != null) {
				Log.d(TAG, "shut down mHttpClient");
				mHttpClient.getConnectionManager().shutdown();
				mHttpClient = null;
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (rf != null) {
				try {
					rf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Log.d(TAG, "result:" + result + " errorCode:" + errorCode + " time:"
				+ new Date(System.currentTimeMillis()));
		// Cancellation overrides any result or error: the listener gets 6004 and that code is
		// returned.
		if (isCancelled()) {
			Log.d(TAG, "isCancelled()");
			downloadListener.onDownloadFailed(6004,
					"the connection has been canceled.");
			errorCode = 6004;
		} else {
			// Exactly one listener callback is made per run.
			if (result)
				downloadListener.onDownloadCompleted();
			else
				downloadListener.onDownloadFailed(errorCode,
						errorString);
		}
		return errorCode;
	}

	/**
	 * Returns free space in KB on the volume the path belongs to, or 0 when the path is empty, no
	 * volume list exists, no volume matches, or an exception occurs. Volumes are checked in list
	 * order and the first match wins: emulated volumes match paths under /sdcard or their own
	 * path, removable ones only the three listed mount paths, and volumes whose path contains USB
	 * match by prefix.
	 */
	public long getAvailSpace(Context context, String path) {

		Log.d(TAG, "getAvailSpace path:" + path);
		long availSpace = 0;
		try {
			StatFs stat = null;
			// Local and always null at this point, so the check below always fetches the service.
			StorageManager mStorageManager = null;

			if (path == null || path.length() == 0)
				return 0;

			if (mStorageManager == null) {
				mStorageManager = (StorageManager) context
						.getSystemService(Context.STORAGE_SERVICE);
			}
			StorageVolume storageVolume[] = mStorageManager.getVolumeList();
			if (storageVolume == null) {
				Log.e(TAG,
						"getAvailSpace storageVolume is null when calling initEnvironment()");
				return 0;
			}
			for (int i = 0; i < storageVolume.length; i++) {
				if (DBG)
					Log.d(TAG, "storageVolume[i]:" + storageVolume[i]);
				if (storageVolume[i].isEmulated()) {
					if (path.startsWith("/sdcard")
							|| path.startsWith(storageVolume[i].getPath())) {
						stat = new StatFs(storageVolume[i].getPath());
						// Example: 50,000 available blocks shift to 48, times a 4096-byte block
						// gives 196,608 KB; shifting the block count first rounds down to whole
						// groups of 1024 blocks.
						availSpace = ((stat.getAvailableBlocks() >> 10) * stat
								.getBlockSize());
						if (DBG)
							if (DBG)
								Log.d(TAG,
										"isEmulated getAvailSpace MEDIA_MOUNTED availSpace: "
												+ availSpace + "KB");
						return availSpace;
					}
				}
				if (storageVolume[i].isRemovable()) {
					if (path.startsWith("/Removable/MicroSD")
							|| path.startsWith("/storage/MicroSD")
							|| path.startsWith("/storage/sdcard1")) {
						// Both the requested path and the volume's own mount path must be among
						// the listed names.
						if (storageVolume[i].getPath().equals(
								"/Removable/MicroSD")
								|| storageVolume[i].getPath().equals(
										"/storage/MicroSD")
								|| storageVolume[i].getPath().equals(
										"/storage/sdcard1")) {
							stat = new StatFs(storageVolume[i].getPath());
							availSpace = ((stat.getAvailableBlocks() >> 10) * stat
									.getBlockSize());
							if (DBG)
								if (DBG)
									Log.d(TAG,
											"isRemovable getAvailSpace MEDIA_MOUNTED availSpace: "
													+ availSpace + "KB");
							return availSpace;
						}
					}
				}
				if (storageVolume[i].getPath().contains("USB")) {
					if (path.startsWith(storageVolume[i].getPath())) {
						File usb = new File(storageVolume[i].getPath());
						// Usable bytes shifted by 10 give KB directly, e.g. 1,073,741,824 bytes
						// become 1,048,576 KB.
						availSpace = usb.getUsableSpace() >> 10;
						if (DBG)
							if (DBG)
								Log.d(TAG,
										"getAvailSpace usb MEDIA_MOUNTED availSpace: "
												+ availSpace + "KB");
						return availSpace;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getAvailSpace exception:" + e.toString());
		}

		return availSpace;
	}
	/**
	 * Builds a new client on each call with 30 s connect and read timeouts and HTTP/1.1, plain
	 * http on port 80 and https on port 443. Any setup exception is rethrown as
	 * HcOperationException 6003.
	 */
	private HttpClient getHttpClient() throws HcOperationException {
		HttpParams httpParams = new BasicHttpParams();
		
		HttpConnectionParams.setConnectionTimeout(httpParams,
				CONNECT_TIMEOUT_IN_MS);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT_IN_MS);
		ConnManagerParams.setMaxTotalConnections(httpParams, 100);

		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			// Loading with null creates an empty key store, which only satisfies the
			// MySSLSocketFactory constructor.
			trustStore.load(null, null);

			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", sf, 443));

			// doInBackground shuts this manager down in its finally block.
			ClientConnectionManager cm = new ThreadSafeClientConnManager(
					httpParams, schemeRegistry);

			return new DefaultHttpClient(cm, httpParams);
		} catch (Exception ex) {
			Log.e(TAG, "getHttpClient() Exception:" + ex.toString());
			throw new HcOperationException(6003, ex.getLocalizedMessage());
		}

	}
}
