/*
 * Fetches thumbnails for one or more files as a background task. It reads the API config, the size
 * argument and the file list, then submits one runnable per file to a shared pool of five threads.
 * Each runnable requests the file's info as XML and checks its status and mime type. It then
 * builds an image-resize or video-snapshot URL, downloads and decodes a bitmap, and reports it
 * through sendCallbackMessage; its failure paths report through sendMsgCheckCancel. Both reporting
 * methods increment mTaskCounter and notify mTaskFinishObject, which doInBackground waits on until
 * the count reaches the file count, the task is cancelled, or mErrCode holds 206 or 6005.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsFileInfo;
import com.teltario.service.cloudstorage.homecloud.request.getAwsThumnail;
import com.teltario.service.cloudstorage.homecloud.utils.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiCookies;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The executor is static, so the per-file runnables of all instances of this task share the same
 * five threads and queue behind one another.
 */
public class GetFileThumnail extends UserConnectionTask {
    private static final String TAG = "GetFileThumnail.java";
    private static final int MAX_THREADS = 5;
    /**
     * Nothing in this class shuts the pool down; it lives as long as the class.
     */
    private static final ExecutorService sExecutorService = Executors.newFixedThreadPool(MAX_THREADS);
    /**
     * With this on, every subtask logs its progress, including the decoded display name and the
     * built URL stage.
     */
    private static final boolean DBG = true;

    // variables used to save the error code which will be returned.
    private AtomicInteger mErrCode = new AtomicInteger(0);
    // variables used to count  all subTasks have finished work or not
    private AtomicInteger mTaskCounter = new AtomicInteger(0);
    // flag to set true when sendMsgCheckCancel has been sent first cancel msg
    private AtomicBoolean mIsFirstCanceled = new AtomicBoolean(true);
    // flag to set true when sendMsgCheckCancel has been sent first IOException msg
    private AtomicBoolean mIsFirstIOException = new AtomicBoolean(true);
    // variables used save the synchronization monitor
    private Object mTaskFinishObject = new Object();

    public GetFileThumnail(UserContext userContext, MsgObj msgObj, Messenger callbackMessenger, HcConnection hcConnection) {
        super(userContext, msgObj, callbackMessenger, hcConnection);
    }

    @Override
    int getResponseType() {
        return 107;
    }

    @Override
    protected Integer doInBackground(Object... arg0) {
        Log.d(TAG, "run " + getClass().getName());

        // Resets the shared state at the start of each run: no recorded error, zero finished
        // subtasks, and both send-once flags armed again.
        mErrCode.set(0);
        mTaskCounter.set(0);
        mIsFirstCanceled.set(true);
        mIsFirstIOException.set(true);

        final ApiConfig apiConfig;
        // size of the thumbnail, "1" when not given
        final String size;
        final MsgObj.FileObj files[];

        // initial parameter
        try {
            apiConfig = getHcConnection().getApiConfig(false);
            // if apiConfig is null
            if (apiConfig == null) {
                // A missing config reports and returns 6005 before any subtask exists, so the wait
                // loop below is never reached.
                sendMsgCheckCancel(6005);
                return 6005;
            }

            // A null argument becomes "1"; the value is parsed as an int only when an image URL is
            // built.
            String mSize = getMsgObj().getArgument();
            mSize = mSize == null ? "1" : mSize;
            size = mSize;

            // A single path object takes precedence over the files array and is wrapped in a
            // one-element array, so the loop handles both cases the same way.
            MsgObj.FileObj fo = getMsgObj().getFileObjPath();
            if (fo != null) {
                files = new MsgObj.FileObj[1];
                files[0] = fo;
            } else {
                files = getMsgObj().getFileObjFiles();
            }
            // Nothing to fetch: error 5 is reported once and returned without starting subtasks.
            if (files == null || files.length == 0) {
                mErrCode.set(5);
                sendMsgCheckCancel(mErrCode.get());
                return mErrCode.get();
            }
        } catch (HcOperationException hcEx) {
            // Only error 206 from the connection maps to 6005; every other HcOperationException,
            // and a NullPointerException from any of these lookups, maps to 5.
            if (hcEx.getErrCode() == 206) {
                mErrCode.set(6005);
            } else {
                mErrCode.set(5);
            }
            sendMsgCheckCancel(mErrCode.get());
            return mErrCode.get();
        } catch (NullPointerException nullEx) {
            mErrCode.set(5);
            sendMsgCheckCancel(mErrCode.get());
            return mErrCode.get();
        }

        // Final copies captured by the anonymous runnables below.
        final ApiConfig finalConfig = apiConfig;
        final String finalSize = size;
        final MsgObj.FileObj[] filesSnapshot = files;

        if (DBG) Log.d(TAG, "files.length=" + files.length + " finalSize= " + finalSize);
        // Cancellation is checked before each submit, so once it is seen the remaining files are
        // not queued at all.
        for (int i = 0; i < files.length; i++) {
            // for check cancel
            if (isCancelled()) {
                break;
            }

            // The loop index is copied into a final local because the runnable cannot capture the
            // changing i.
            final int counter = i;
            sExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    String entryId = filesSnapshot[counter].getFileId();
                    String mimeType = null;
                    int errorCode;

                    try {
                        if (DBG) Log.d(TAG, "doInBackground ganxin getFileId index " + counter + " start subTask entryId:" + entryId);

                        // for check cancel and ioException
                        if (isCancelled()) {
                            if (DBG) Log.d(TAG, "index " + counter + " isCancelled ");
                            sendMsgCheckCancel(6004);
                            return;
                        }

                        // if ioException occur in the different thread
                        if (isIoException(mErrCode.get())) {
                            if (DBG) Log.d(TAG, "index " + counter + " isIoException ");
                            sendMsgCheckCancel(mErrCode.get());
                            return;
                        }

                        // REQUEST AWS REQUEST_FILE_INFO ======================================
                        {
                            // Requests info for entryId from the config's infoRelay with its
                            // token; any HTTP status other than 200 reports 999.
                            getAwsFileInfo requestFileInfo = new getAwsFileInfo(getUserContext(), finalConfig.infoRelay, finalConfig.token, "0", entryId);
                            HttpResponse httpResponse = requestFileInfo.execute();
                            int iReturnCode = httpResponse.getStatusLine().getStatusCode();
                            if (iReturnCode != 200) {
                                if (DBG) Log.d(TAG, "index " + counter + "getStatusCode is not 200");
                                errorCode = 999;
                                sendMsgCheckCancel(errorCode);
                                return;
                            }
                            // parse the doc and get status code
                            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                            // Turns off DOCTYPE declarations where the parser supports the
                            // feature; a parser that rejects it throws
                            // ParserConfigurationException, which is ignored so parsing still goes
                            // ahead.
                            try {
                                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                            } catch (ParserConfigurationException ignored) {
                                // feature not supported by this parser
                            }
                            DocumentBuilder mDocBuilder = factory.newDocumentBuilder();
                            Document doc = mDocBuilder.parse(httpResponse.getEntity().getContent());
                            final Element root = doc.getDocumentElement();
                            if (DBG) Log.d(TAG, "index " + counter + " doc: " + root.getTextContent());

                            // download file status: 0(OK)
                            final NodeList getPosts = root.getElementsByTagName("status");
                            // Passes only when there is exactly one status element whose text is
                            // "0". Example: a single status "3" gives
                            // HcAwsErrorCoverter.converter(3); if that yields 206 or 6005,
                            // compareAndSet(0, ...) stores it only when no error is stored yet,
                            // which halts later subtasks. Zero or several status elements give
                            // 999, and non-numeric status text throws into the catch below, also
                            // 999.
                            if ((getPosts.getLength() != 1) || !getPosts.item(0).getTextContent().equals("0")) {
                                if (getPosts.getLength() == 1) {
                                    errorCode = HcAwsErrorCoverter.converter(Integer.valueOf(getPosts.item(0).getTextContent()));
                                    if (DBG) Log.d(TAG, "index " + counter + " statuses.getLength() == 1, errCode=" + errorCode);
                                    if (isIoException(errorCode)) {
                                        mErrCode.compareAndSet(0, errorCode);
                                    }
                                } else {
                                    errorCode = 999;
                                    if (DBG) Log.d(TAG, "index " + counter + " statuses.getLength() != 1, errCode=" + errorCode);
                                }
                                sendMsgCheckCancel(errorCode);
                                return;
                            }

                            // check if folder
                            String isfolder;
                            // Only a non-folder ("0") reads mimetype; a folder leaves mimeType
                            // null, which is rejected with 999 further down.
                            isfolder = root.getElementsByTagName("isfolder").item(0).getTextContent();
                            if (isfolder.equals("0")) {
                                mimeType = root.getElementsByTagName("mimetype").item(0).getTextContent();
                            }

                            // The display name is Base64-decoded as UTF-8 and used only in the log
                            // line, yet a missing element or bad encoding still fails the subtask
                            // through the catch.
                            String name = root.getElementsByTagName("display").item(0).getTextContent();
                            String decodedName = new String(Base64.decodeFast(name), "UTF8");
                            if (DBG) Log.d(TAG, "index " + counter + " GetFileThumnail : name = " + decodedName + " isfolder = " + isfolder + " mimeType = " + mimeType);
                        }//===================================================================
                    } catch (Exception ex) {
                        errorCode = 999;
                        if (DBG) Log.d(TAG, "index " + counter + " HttpOperation error, " + ex.toString());
                        sendMsgCheckCancel(errorCode);
                        return;
                    }

                    // for check cancel and ioException
                    if (isCancelled()) {
                        if (DBG) Log.d(TAG, "index " + counter + " isCancelled ");
                        sendMsgCheckCancel(6004);
                        return;
                    }

                    // if ioException occur in the different thread
                    if (isIoException(mErrCode.get())) {
                        if (DBG) Log.d(TAG, "index " + counter + " isIoException ");
                        sendMsgCheckCancel(mErrCode.get());
                        return;
                    }

                    // REQUEST IMAGE THUMBNAIL ============================================
                    String url;
                    try {
                        // Reached with null when the entry is a folder.
                        if (mimeType == null) {
                            if (DBG) Log.d(TAG, "index " + counter + " mimeType is null");
                            errorCode = 999;
                            sendMsgCheckCancel(errorCode);
                            return;
                        }

                        String pinfo;
                        // indexOf(...) == 0 is a prefix test: "image/jpeg" takes the resize
                        // branch, "video/mp4" the snapshot branch, and something like
                        // "application/pdf" reports 999.
                        if (mimeType.indexOf("image") == 0) {
                            // Example: entryId "abc" and size "1" give "pfd=abc,st=1,pv=1", which
                            // is Base64-encoded as UTF-8 into the path segment before ".jpg"; the
                            // session id from ApiCookies goes in the dis query parameter.
                            pinfo = "pfd=" + entryId
                                + ",st=" + Integer.parseInt(finalSize)
                                + ",pv=1";
                            url = "https://" + finalConfig.webRelay
                                + "/webrelay/getresizedphoto/"
                                + finalConfig.token
                                + "/" + Base64.encodeToBase64String(pinfo,"UTF-8") + ".jpg"
                                + "?dis=" + ApiCookies.sid
                                + "&ecd=1";
                        } else if (mimeType.indexOf("video") == 0) {
                            // Video snapshots carry no size parameter, so the size argument only
                            // affects images.
                            pinfo = "fi=" + entryId
                                + ",pv=1";
                            url = "https://" + finalConfig.webRelay
                                + "/webrelay/getvideosnapshot/"
                                + finalConfig.token
                                + "/" + Base64.encodeToBase64String(pinfo,"UTF-8") + ".jpg"
                                + "?dis=" + ApiCookies.sid
                                + "&ecd=1";
                        } else {
                            if (DBG) Log.d(TAG, "index " + counter + " mimeType is invaild");
                            errorCode = 999;
                            sendMsgCheckCancel(errorCode);
                            return;
                        }
                    } catch (UnsupportedEncodingException ex) {
                        if (DBG) Log.d(TAG, "index " + counter + " UnsupportedEncodingException");
                        errorCode = 6002;
                        sendMsgCheckCancel(errorCode);
                        return;
                    }
                    if (DBG) Log.d(TAG, "index " + counter + " url created");
                    //===================================================================

                    // REQUEST AWS THUMNAIL ===============================================
                    InputStream in = null;
                    try {
                        getAwsThumnail requestThumnail = new getAwsThumnail(getUserContext(), url);
                        HttpResponse downloadResponse = requestThumnail.execute();
                        in = downloadResponse.getEntity().getContent();
                        // BitmapFactory.decodeStream returns null for data it cannot decode, and
                        // that null is still passed on as the thumbnail.
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        if (DBG) Log.d(TAG, "index " + counter + " bmp=" + bmp);

                        // Sets the thumbnail on the object returned by MsgObj.FileObj.clone rather
                        // than on the snapshot array entry.
                        MsgObj.FileObj fo = MsgObj.FileObj.clone(filesSnapshot[counter]);
                        fo.setThumbnail(bmp);
                        // The message object is shared by all subtasks, so setting its path and
                        // sending the callback happen under the task's lock; otherwise another
                        // subtask could replace the path before this message goes out.
                        synchronized (GetFileThumnail.this) {
                            getMsgObj().setFileObjPath(fo);
                            // it won't use sendMsgCheckCancel,
                            // because mTaskCounter++ will be done in the sendCallbackMessage.
                            sendCallbackMessage(1);
                        }
                    } catch (IllegalStateException ex) {
                        if (DBG) Log.d(TAG, "index " + counter + " IllegalStateException " + ex.toString());
                        errorCode = 999;
                        sendMsgCheckCancel(errorCode);
                    } catch (IOException ex) {
                        if (DBG) Log.d(TAG, "index " + counter + " IOException " + ex.toString());
                        errorCode = 206;
                        mErrCode.compareAndSet(0, errorCode);
                        sendMsgCheckCancel(errorCode);
                    } catch (HcOperationException ex) {
                        if (DBG) Log.d(TAG, "index " + counter + " HttpOperation error, " + ex.toString());
                        // Error 206 from the request maps to 6005 and is stored; any other code is
                        // reported unchanged and not stored, so other subtasks carry on.
                        if (ex.getErrCode() == 206) {
                            errorCode = 6005;
                            mErrCode.compareAndSet(0, errorCode);
                        } else {
                            errorCode = ex.getErrCode();
                        }
                        sendMsgCheckCancel(errorCode);
                    } catch (Exception ex) {
                        if (DBG) Log.d(TAG, "index " + counter + " Exception, " + ex.toString());
                        errorCode = 999;
                        sendMsgCheckCancel(errorCode);
                    } finally {
                        // Close errors are swallowed so they cannot turn a reported success into a
                        // second report.
                        try {
                            if (in != null) in.close();
                        } catch (Exception ex) {
                        }
                    }
                    //===================================================================
                }
            });
        }

        // synchronized mTaskFinishObject to monitor all subTasks to be finished.
        while (!isCancelled() && files.length != mTaskCounter.get() && !isIoException(mErrCode.get())) {
            synchronized (mTaskFinishObject) {
                try {
                    if (DBG) Log.d(TAG, "mTaskFinishObject.wait()...");
                    if (!isCancelled() && files.length != mTaskCounter.get() && !isIoException(mErrCode.get())) {
                        mTaskFinishObject.wait();
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early; the result is then computed from whatever
                    // state exists at that point.
                    Log.e(TAG, e.toString());
                    break;
                }
            }
        }

        if (DBG) Log.d(TAG, "finish errCode = " + mErrCode.get() + " isCancelled()=" + isCancelled());
        if (DBG) Log.d(TAG, "finish taskCounter = " + mTaskCounter.get() + " files.length=" + files.length);

        Integer errorCode;
        // Cancellation takes precedence: 6004 is returned even if an error was recorded, otherwise
        // the first stored 206 or 6005, or 0.
        if (isCancelled()) {
            errorCode = Integer.valueOf(6004);
        } else {
            errorCode = Integer.valueOf(mErrCode.get());
        }
        return errorCode;
    }

    @Override
    protected void sendCallbackMessage(int type) {
        if (DBG) Log.d(TAG, "sendCallbackMessage...");
        synchronized (this) {
            super.sendCallbackMessage(type);
            // Although the task counter is shared, the usage of task counter is limited in doInBackground.
            // So it is no problem for it to increase in sendCallbackMessage.
            mTaskCounter.incrementAndGet();
            // synchronized mTaskFinishObject to notify doInBackground to check all subTasks have finished work or not.
            synchronized (mTaskFinishObject) {
                mTaskFinishObject.notify();
            }
        }
    }

    /**
     * Errors that stop the remaining sub tasks.
     * @param errorCode
     * @return
     */
    private boolean isIoException(int errorCode) {
        return errorCode == 206
            || errorCode == 6005
            ;
    }

    /**
     * Sends one message and counts one finished subtask per call. When the task is cancelled, 6004
     * is sent once for the whole task, whatever errCode is. Codes 206 and 6005 are sent once too.
     * Any other code is sent every time. Example: three subtasks hitting 206 send one 206 message,
     * yet the counter still rises by three.
     */
    private void sendMsgCheckCancel(int errCode) {
        synchronized (this) {
            if (DBG) Log.d(TAG, "---sendMsgCheckCancel start, errCode=" + errCode + " isCancelled()=" + isCancelled());
            if (isCancelled()) {
                if (mIsFirstCanceled.compareAndSet(true, false)) {
                    Log.w(TAG, "sendMsgCheckCancel send cancel");
                    sendErrorMessage(6004);
                }
            } else if (isIoException(errCode)) {
                if (mIsFirstIOException.compareAndSet(true, false)) {
                    Log.w(TAG, "sendMsgCheckCancel send isIoException");
                    sendErrorMessage(errCode);
                }
            } else {
                if (DBG) Log.d(TAG, "sendMsgCheckCancel send errCode");
                sendErrorMessage(errCode);
            }

            // Although the task counter is shared, the usage of task counter is limited in doInBackground.
            // So it is no problem for it to increase in sendMsgCheckCancel.
            mTaskCounter.incrementAndGet();
            // synchronized mTaskFinishObject to notify doInBackground to check all subTasks have finished work or not.
            synchronized (mTaskFinishObject) {
                mTaskFinishObject.notify();
            }
            if (DBG) Log.d(TAG, "---sendMsgCheckCancel end ");
        }
    }
}
