/*
 * Wraps a photo cloud service's HTTP JSON API for an Android app. It lists albums and media a page
 * at a time, searches by title, fetches thumbnails, file sizes, EXIF-based info and storage quota,
 * and creates, renames and deletes albums and adds or removes media in them. Each public method
 * builds its own URL or form body and sends it through a new HttpOperation that carries the shared
 * bearer token; the finally block of every method shuts that operation down. A 200 response is
 * read into a string, wrapped by AuCloudJsonUtil and branched on its stat field: "ok" gives status
 * 0 with FileObj results, and any other value goes through parseAuErrMsg. Other HTTP codes go
 * through parseHttpErrMsg, and caught exceptions become fixed codes (999 for JSON, 206 for I/O,
 * 6003 for HcOperationException, 999 otherwise), so callers get a status object rather than a
 * thrown exception.
 */
package com.teltario.service.cloudstorage.auCloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudFileInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudListInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudQuotaInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudSimplefieldResponse;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.ImageObj;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps only the token and tags as state, so one instance can serve many calls. Each call runs its
 * request on the calling thread and returns once the response has been read and mapped.
 */
public class AuCloudClient {
    /**
     * Tag for the android Log calls used by the quota, album edit, media edit and search methods.
     * The listing, thumbnail, size and info methods log through MyLog with their own per-method
     * tags instead.
     */
    private String TAG = "AuCloudClient";
    /**
     * Bearer token placed in the Authorization header of every request. Until setAccessToken is
     * called it is null, and string concatenation then sends the literal header value "Bearer
     * null".
     */
    private String accessToken;
    private final String HOST_NAME = "au-cloud-api.auone.jp";

    /**
     * Stores the token without checking it. Headers are rebuilt inside each call, so a new token
     * applies from the next request on, and a request that has already started keeps the old one.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /** convert error message from cloud to app*/
    private static int parseAuErrMsg(int code){
        // Starting value for the fallback; every case and the default assign ret again, so codes
        // that no case lists also end as 999.
        int ret = 999;

        // Maps service error codes to app codes by group: 101 to 104 and 1101 give 6007; 201 and
        // 204 give 2; 1001 gives 5; 701, 702, 801, 901 and 1100 give 205; 1102 gives 108. For
        // example, parseAuErrMsg(702) falls through to the 205 group and returns 205.
        switch (code){
            case 101:
            case 102:
            case 103:
            case 104:
            case 1101:
                ret = 6007;
                break;
            case 201:
            case 204:
                ret = 2;
                break;
            case 1001:
                ret = 5;
                break;
            case 701:
            case 702:
            case 801:
            case 901:
            case 1100:
                ret = 205;
                break;
            case 1102:
                ret = 108;
                break;
            // 1901 is listed on its own but returns the same 999 as the default branch, so
            // removing this case would not change any result.
            case 1901:
                ret = 999;
                break;
            default:
                ret = 999;
        }

        return ret;
    }

    /**
     * Converts a non-200 HTTP status into an app code by range only. 400 to 499 gives 5, and 500
     * and above gives 205. Everything below 400 keeps 999, including other 2xx and 3xx codes,
     * because every caller treats only exactly 200 as success. Examples: 404 returns 5, 503
     * returns 205, 302 returns 999.
     */
    private static int parseHttpErrMsg(int code){
        int ret = 999;

        if(code > 399 && code < 500){
            ret = 5;
        }else if(code > 499 || code == 500){
            ret = 205;
        }

        return ret;
    }

    /** Album list API*/
    public AuCloudListInfoResponse getAlbumList(int amount, int pageIdx){
        // Tag shared by all log lines of this call, so a single listing can be followed in the log
        // apart from the other requests.
        final String getAlbumList_TAG = "AuGetAlbumList";
        MyLog.d(getAlbumList_TAG, "-----------get album list---------");
        MyLog.d(getAlbumList_TAG, "-----------numPerPage: " + amount + "---------");
        MyLog.d(getAlbumList_TAG, "-----------curPage: " + pageIdx + "---------");

        // Album listing uses the v2 endpoint, while most other calls use v1. The page size and
        // page index are appended as plain integers, so amount=20 and pageIdx=1 end the query with
        // "per_page=20&page=1".
        String url = "https://au-cloud-api.auone.jp/v2/service?method=auone.photoapi.album.getList&format=json&&per_page="+amount+"&page="+pageIdx;
        HttpResponse response = null;
        Map<String, String> headers = new HashMap<String, String>();
        String temp = null;
        JSONObject auCloudJsonObject;
        AuCloudJsonUtil auCloudObject;
        int totalSize = 0;
        FileObj[] returnFiles = null;
        // All requests in this client send the same three headers. The Authorization value reads
        // the accessToken field at call time, so a token set after the client was built is still
        // used here.
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);


        // A new HttpOperation is created per call and released in the finally block. Reusing one
        // across calls would need a different shutdown order, because shutDown runs even after a
        // return inside the try.
        HttpOperation httpOperation = new HttpOperation();
        try {
            response = httpOperation.doGet(url, headers);
        //---call to api-----------------------
            int statusCode = response.getStatusLine().getStatusCode();
            // Only exactly 200 counts as success. Any other code skips body parsing and is mapped
            // by parseHttpErrMsg, so a 204 with an empty body returns code 999, not an empty list.
            if(statusCode == 200){
                InputStream is = response.getEntity().getContent();
                // A 200 with no content stream is reported as 999 with no files and hasNext false,
                // the same shape as the other failures.
                if(is==null){
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                    MyLog.d(getAlbumList_TAG,"getAlbumList: "+" ERROR!!, response is null");
                    AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
                    return result;
                }
                // Copies the whole body in 4096-byte reads until read returns -1, so the full JSON
                // sits in memory before parsing. ByteArrayOutputStream.toString decodes it with
                // the platform default charset.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = is.read(b)) != -1;) {
                    out.write(b, 0, n);
                }
                temp = out.toString();
                MyLog.d(getAlbumList_TAG,"response: " + temp);

                // Malformed JSON throws JSONException here, which the first catch turns into code
                // 999 carrying the parser's message.
                auCloudJsonObject = new JSONObject(temp);
                auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
                String stat = auCloudObject.getStat();
                // Success depends only on the stat string being exactly "ok". Any other value,
                // including a differently cased "OK", is read as a service error.
                if(stat.equals("ok")){
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
                    AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
                    // The reported album count is only logged. The result array is sized from the
                    // actual albumFiles length, so the two can differ without affecting the
                    // output.
                    totalSize = auResponse.getAlbumListCount();
                    MyLog.d(getAlbumList_TAG,"album account: " + totalSize);
                    int hasNextPage = auResponse.getHasNextPage();
                    AuCloudJsonUtil.AlbumFile[] albumFiles = auResponse.getAlbumList();
                    // When the page holds no albums, returnFiles stays null while the status is
                    // still 0. Callers must accept a null array on a successful, empty page.
                    if(albumFiles != null && albumFiles.length > 0){
                        returnFiles = new FileObj[albumFiles.length];
                        for(int i=0; i<albumFiles.length; i++){
                            String albumName = albumFiles[i].getAlbumTitle();
                            String albumId = albumFiles[i].getAlbumId();
                            // Albums are always directories here, which picks the "DWR" permission
                            // string in the FileObj constructor call below.
                            boolean isDir = true;

                            String update_time = albumFiles[i].getAlbumUpdateTime();
                            // Parses server times with the pattern yyyy-MM-dd HH:mm:ss in the
                            // device's default time zone. For example, "2020-01-02 03:04:05"
                            // becomes epoch milliseconds for that wall-clock time in the local
                            // zone. A new formatter per item avoids sharing a SimpleDateFormat,
                            // which keeps internal state while parsing.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            long update_time_long = 0;
                            // A ParseException leaves the time at 0 and only prints a stack trace,
                            // so one bad date does not fail the whole page.
                            try {
                                update_time_long = formatter.parse(update_time).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            String create_time = albumFiles[i].getAlbumCreateTime();
                            long create_time_long = 0;
                            try {
                                create_time_long = formatter.parse(create_time).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // The cover media id is copied onto the album FileObj so a caller can
                            // fetch the album's cover thumbnail with getThumbnail later.
                            String cover_id = albumFiles[i].getCoverMediaId();

                            MyLog.d(getAlbumList_TAG, "album name: " + albumName + "; album id: " + albumId + "; modify time: " + update_time_long + "; create time: " + create_time_long + "; cover id: " + cover_id);

                            // Each album becomes a FileObj named by its title, with the parsed
                            // update time as its modification time. The album id, creation time
                            // and cover id are then set through setters.
                            returnFiles[i] = new FileObj(albumName, "", isDir, 0, update_time_long, isDir?"DWR":"-WR", false);
                            returnFiles[i].setFileId(albumId);
                            returnFiles[i].setCreateTime(create_time_long);
                            returnFiles[i].setCoverId(cover_id);
                        }
                    }

                    // The service reports the next-page flag as an integer; only the value 1 means
                    // more pages, and any other value is read as the last page.
                    boolean hasNext = (hasNextPage == 1);
                    MyLog.d(getAlbumList_TAG, "has Next page? " + hasNext);

                    MyLog.d(getAlbumList_TAG,"getAlbumList:  SUCCESS!!");

                    AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, returnFiles, hasNext);

                    return result;

                }else{
                    // On a service error, the raw code is translated by parseAuErrMsg while the
                    // service's own message text is passed through. For example, an error code of
                    // 1102 reaches the caller as 108.
                    int error_code = auCloudObject.getErrorCode();
                    String error_message = auCloudObject.getErrorMessage();
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(error_code), error_message);
                    MyLog.d(getAlbumList_TAG,"getAlbumList: ERROR!!, error code: " + error_code + "; error message: " + error_message);

                    AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
                    return result;
                }
            }else{
                // The raw HTTP status is logged here, while the caller receives only the mapped
                // code and an empty message.
                MyLog.d(getAlbumList_TAG,"getAlbumList: ERROR!!, http response error code: " + statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
                return result;
            }

        //---call to api end-------------------

        }catch (JSONException e1) {
            // JSON failures carry the parser's message as the status text with code 999, so
            // callers can tell them apart only by that text, not by the code.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e1.getMessage());
            MyLog.d(getAlbumList_TAG,"getAlbumList:  ERROR!!, " + e1.getMessage());
            MyLog.d(getAlbumList_TAG,"getAlbumList:  ERROR!!, " + e1.toString());
            AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
            return result;
        }catch (IOException e){
            // I/O failures while sending or reading the body map to 206, which sets network
            // trouble apart from the 999 parse failures.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            MyLog.d(getAlbumList_TAG,"getAlbumList:  ERROR!!, " + e.getMessage());
            MyLog.d(getAlbumList_TAG,"getAlbumList:  ERROR!!, " + e.toString());
            AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
            return result;
        }catch (Exception e){
            // This catch must stay after the JSONException and IOException ones; Java takes the
            // first matching catch, and this one would otherwise catch them all.
            // HcOperationException is picked out by type to return 6003, and everything else, such
            // as a NullPointerException from missing fields, returns 999.
            int err_code = 999;
            if(e instanceof HcOperationException){
                err_code = 6003;
            }
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(err_code, e.getMessage());
            MyLog.d(getAlbumList_TAG,"getAlbumList:  ERROR!!, " + e.getMessage());
            MyLog.d(getAlbumList_TAG,"getAlbumList:  ERROR!!, " + e.toString());
            AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
            return result;
        }finally {
            // Runs after the return value of the try or catch has been computed but before the
            // method returns, so every path, including early returns, releases the HTTP resources.
            httpOperation.shutDown();

        }

    }


    /** Album media list API */
    public AuCloudListInfoResponse getMediaListInAlbum(String albumId, String albumName, String coverMediaId, int amount, int pageIdx){
        // Per-call tag; the album id is also logged on every error line so failures can be matched
        // to an album.
        final String getMeidaList_TAG = "AuGetMediaListInAlbum";
        MyLog.d(getMeidaList_TAG, "-----------get media list in album---------");
        MyLog.d(getMeidaList_TAG, "-----------albumId: " + albumId + "---------");
        MyLog.d(getMeidaList_TAG, "-----------numPerPage: " + amount + "---------");
        MyLog.d(getMeidaList_TAG, "-----------curPage: " + pageIdx + "---------");

        // Media-in-album listing uses the v1 endpoint. albumId is concatenated without URL
        // encoding, so it must already be safe to put in a query string.
        String url = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.album.getMedia&format=json&album_id="+albumId+"&per_page="+amount+"&page="+pageIdx;
        HttpResponse response = null;
        Map<String, String> headers = new HashMap<String, String>();
        String temp = null;
        JSONObject auCloudJsonObject;
        AuCloudJsonUtil auCloudObject;
        int totalSize = 0;
        FileObj[] returnFiles = null;
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);


        HttpOperation httpOperation = new HttpOperation();
        try {
            response = httpOperation.doGet(url, headers);
        //---call to api-----------------------
            int statusCode = response.getStatusLine().getStatusCode();
            // The same rule as album listing: only exactly 200 parses the body, and any other code
            // returns a mapped code with no files.
            if(statusCode == 200){
                InputStream is = response.getEntity().getContent();
                if(is==null){
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                    MyLog.d(getMeidaList_TAG,"getMediaListInAlbum: " + albumId + " ERROR!!, response is null");
                    AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
                    return result;
                }
                // Reads the full response into memory before any JSON parsing, the same way as the
                // other listing calls.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = is.read(b)) != -1;) {
                    out.write(b, 0, n);
                }
                temp = out.toString();
                MyLog.d(getMeidaList_TAG,"response: " + temp);

                auCloudJsonObject = new JSONObject(temp);
                auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
                String stat = auCloudObject.getStat();
                if(stat.equals("ok")){
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
                    AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
                    // The media count is only logged. The loop below uses the mediaFiles array
                    // length, so an inconsistent count does not index past the array.
                    totalSize = auResponse.getMediaListCount();
                    MyLog.d(getMeidaList_TAG,"media account: " + totalSize);
                    int hasNextPage = auResponse.getHasNextPage();
                    AuCloudJsonUtil.MediaFile[] mediaFiles = auResponse.getMediaList();
                    // An empty album gives a null returnFiles with status 0 and hasNext set from
                    // the response.
                    if(mediaFiles != null && mediaFiles.length > 0){
                        returnFiles = new FileObj[mediaFiles.length];
                        for(int i=0; i<mediaFiles.length; i++){
                            String mediaName = mediaFiles[i].getMediaTitle();
                            String mediaId = mediaFiles[i].getMediaId();
                            boolean isDir = false;

                            String update_time = mediaFiles[i].getMediaUpdateTime();
                            // Same time format and local-zone parsing as album listing; a parse
                            // failure leaves the value at 0 for that item only.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            long update_time_long = 0;
                            try {
                                update_time_long = formatter.parse(update_time).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            String create_time = mediaFiles[i].getMediaCreateTime();
                            long create_time_long = 0;
                            try {
                                create_time_long = formatter.parse(create_time).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            MyLog.d(getMeidaList_TAG, "meida name: " + mediaName + "; meida id: " + mediaId + "; modify time: " + update_time_long + "; create time: " + create_time_long);

                            // Media items are never directories, so the permission string is
                            // "-WR".
                            returnFiles[i] = new FileObj(mediaName, "", isDir, 0, update_time_long, isDir?"DWR":"-WR", false);
                            // The MIME type comes from the media title through
                            // FileUtility.getMimeType, not from the server, so a title without a
                            // recognizable name can yield a different type than the stored file.
                            returnFiles[i].setMimeType(FileUtility.getMimeType(mediaName));
                            returnFiles[i].setFileId(mediaId);
                            returnFiles[i].setCreateTime(create_time_long);
                            // The parent id, parent name and cover id come from the caller's
                            // arguments, not the response. Every item on the page gets the same
                            // album context and the same cover id.
                            returnFiles[i].setParentId(albumId);
                            returnFiles[i].setParentName(albumName);
                            returnFiles[i].setCoverId(coverMediaId);
                        }
                    }

                    // Only a server value of 1 sets hasNext; the caller increments pageIdx and
                    // calls again while this stays true.
                    boolean hasNext = (hasNextPage == 1);
                    MyLog.d(getMeidaList_TAG, "has Next page? " + hasNext);

                    MyLog.d(getMeidaList_TAG,"getMediaListInAlbum:  SUCCESS!!");

                    AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, returnFiles, hasNext);

                    return result;

                }else{
                    int error_code = auCloudObject.getErrorCode();
                    String error_message = auCloudObject.getErrorMessage();
                    // The service's error code is translated the same way as in every other call,
                    // so a caller can branch on the app code whatever the operation.
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(error_code), error_message);
                    MyLog.d(getMeidaList_TAG,"getMediaListInAlbum: " + albumId + " ERROR!!, error code: " + error_code + "; error message: " + error_message);
                    AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
                    return result;
                }
            }else{
                MyLog.d(getMeidaList_TAG,"getMediaListInAlbum: " + albumId + " ERROR!!, http response error code: " + statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
                return result;
            }

        //---call to api end-------------------

        }catch (JSONException e1) {
            // A JSONException becomes 999 with no files; the album id is logged to tell which
            // album's page failed to parse.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e1.getMessage());
            MyLog.d(getMeidaList_TAG,"getMediaListInAlbum: " + albumId + " ERROR!!, " + e1.getMessage());
            MyLog.d(getMeidaList_TAG,"getMediaListInAlbum: " + albumId + " ERROR!!, " + e1.toString());
            AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
            return result;
        }catch (IOException e){
            // Network and stream errors return 206, and no partial list is returned even if some
            // bytes were read.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            MyLog.d(getMeidaList_TAG,"getMediaListInAlbum: " + albumId + " ERROR!!, " + e.getMessage());
            MyLog.d(getMeidaList_TAG,"getMediaListInAlbum: " + albumId + " ERROR!!, " + e.toString());
            AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
            return result;
        }catch (Exception e){
            // The fallback again checks for HcOperationException to return 6003; all other runtime
            // failures here map to 999.
            int err_code = 999;
            if(e instanceof HcOperationException){
                err_code = 6003;
            }
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(err_code, e.getMessage());
            MyLog.d(getMeidaList_TAG,"getAlbumList:  ERROR!!, " + e.getMessage());
            MyLog.d(getMeidaList_TAG,"getAlbumList:  ERROR!!, " + e.toString());
            AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
            return result;
        }finally {
            // The HttpOperation is released even when a catch block has already produced the
            // result.
            httpOperation.shutDown();

        }
    }

    /** All media list API*/
    public AuCloudListInfoResponse getAllMediaList(int mediaType, int amount, int pageIdx){
        // Per-call tag for listing every photo or every video of the account, regardless of album.
        final String getAllMediaList_TAG = "AuGetAllMediaList";
        MyLog.d(getAllMediaList_TAG, "-----------get all media list---------");
        MyLog.d(getAllMediaList_TAG, "-----------mediaType: " + mediaType + "---------");
        MyLog.d(getAllMediaList_TAG, "-----------numPerPage: " + amount + "---------");
        MyLog.d(getAllMediaList_TAG, "-----------curPage: " + pageIdx + "---------");

        String url = null;
        // mediaType 102 selects the photo endpoint and 103 the video endpoint. Only pageIdx goes
        // into the query: amount is logged but not sent, so the service's default page size
        // decides how many items come back.
        if(mediaType == 102){
            url = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.people.getPhotos&format=json&page="+pageIdx;
        }else if(mediaType == 103){
            url = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.people.getVideos&format=json&page="+pageIdx;
        }

        // Headers are built after the URL choice, the same way as in the other calls, with the
        // bearer token read from the field.
        HttpResponse response = null;
        Map<String, String> headers = new HashMap<String, String>();
        String temp = null;
        JSONObject auCloudJsonObject;
        AuCloudJsonUtil auCloudObject;
        int totalSize = 0;
        FileObj[] returnFiles = null;
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);

        HttpOperation httpOperation = new HttpOperation();
        try {
            response = httpOperation.doGet(url, headers);
        //---call to api-----------------------
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode == 200){
                InputStream is = response.getEntity().getContent();
                if(is==null){
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                    MyLog.d(getAllMediaList_TAG,"getAllMediaList: " + mediaType +" ERROR!!, response is null");
                    AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
                    return result;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = is.read(b)) != -1;) {
                    out.write(b, 0, n);
                }
                temp = out.toString();
                MyLog.d(getAllMediaList_TAG,"response: " + temp);

                auCloudJsonObject = new JSONObject(temp);
                auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
                String stat = auCloudObject.getStat();
                if(stat.equals("ok")){
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
                    AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
                    AuCloudJsonUtil.MediaFile[] mediaFiles = null;

                    // The same mediaType test picks the photo or video array from the response, so
                    // the endpoint and the field read always agree on the kind of media.
                    if(mediaType == 102){
                        totalSize = auResponse.getPhotoListCount();
                        mediaFiles = auResponse.getPhotoList();
                    }else if(mediaType == 103){
                        totalSize = auResponse.getVideoListCount();
                        mediaFiles = auResponse.getVideoList();
                    }
                    MyLog.d(getAllMediaList_TAG,"media account: " + totalSize);
                    int hasNextPage = auResponse.getHasNextPage();

                    // A null or empty array leaves returnFiles null on success, as in the other
                    // listings.
                    if(mediaFiles != null && mediaFiles.length > 0){
                        returnFiles = new FileObj[mediaFiles.length];
                        for(int i=0; i<mediaFiles.length; i++){
                            String mediaName = mediaFiles[i].getMediaTitle();
                            String mediaId = mediaFiles[i].getMediaId();
                            boolean isDir = false;

                            String update_time = mediaFiles[i].getMediaUpdateTime();
                            // Times use the same local-zone pattern; 0 stands for a time that
                            // could not be parsed.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            long update_time_long = 0;
                            try {
                                update_time_long = formatter.parse(update_time).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            String create_time = mediaFiles[i].getMediaCreateTime();
                            long create_time_long = 0;
                            try {
                                create_time_long = formatter.parse(create_time).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            MyLog.d(getAllMediaList_TAG, "meida name: " + mediaName + "; meida id: " + mediaId + "; modify time: " + update_time_long + "; create time: " + create_time_long);

                            // Unlike the album media listing, no parent id, parent name or cover
                            // id is set, because these items are listed outside any album.
                            returnFiles[i] = new FileObj(mediaName, "", isDir, 0, update_time_long, isDir?"DWR":"-WR", false);
                            returnFiles[i].setMimeType(FileUtility.getMimeType(mediaName));
                            returnFiles[i].setFileId(mediaId);
                            returnFiles[i].setCreateTime(create_time_long);


                        }
                    }

                    // The next-page flag is read the same way here, with 1 meaning more pages.
                    boolean hasNext = (hasNextPage == 1);
                    MyLog.d(getAllMediaList_TAG, "has Next page? " + hasNext);

                    MyLog.d(getAllMediaList_TAG,"getAllMediaList:  SUCCESS!!");

                    AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, returnFiles, hasNext);

                    return result;

                }else{
                    int error_code = auCloudObject.getErrorCode();
                    String error_message = auCloudObject.getErrorMessage();
                    // The media type is logged with the error so photo and video failures can be
                    // told apart; the caller receives the mapped code and the service message.
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(error_code), error_message);
                    MyLog.d(getAllMediaList_TAG,"getAllMediaList: " + mediaType + " ERROR!!, error code: " + error_code + "; error message: " + error_message);
                    AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
                    return result;
                }
            }else{
                // A non-200 status returns no files and hasNext false, so a paging loop in the
                // caller stops on the first failed page.
                MyLog.d(getAllMediaList_TAG,"getAllMediaList: " + mediaType + " ERROR!!, http response error code: " + statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
                return result;
            }

        //---call to api end-------------------

        }catch (JSONException e1) {
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e1.getMessage());
            MyLog.d(getAllMediaList_TAG,"getAllMediaList: " + mediaType + " ERROR!!, " + e1.getMessage());
            MyLog.d(getAllMediaList_TAG,"getAllMediaList: " + mediaType + " ERROR!!, " + e1.toString());
            AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
            return result;
        }catch (IOException e){
            // I/O failures map to 206 here as in the other calls.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            MyLog.d(getAllMediaList_TAG,"getAllMediaList: " + mediaType + " ERROR!!, " + e.getMessage());
            MyLog.d(getAllMediaList_TAG,"getAllMediaList: " + mediaType + " ERROR!!, " + e.toString());
            AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
            return result;
        }catch (Exception e){
            // The generic handler keeps the 6003 and 999 split used throughout the client.
            int err_code = 999;
            if(e instanceof HcOperationException){
                err_code = 6003;
            }
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(err_code, e.getMessage());
            MyLog.d(getAllMediaList_TAG,"getAllMediaList: " + mediaType + " ERROR!!, " + e.getMessage());
            MyLog.d(getAllMediaList_TAG,"getAllMediaList: " + mediaType + " ERROR!!, " + e.toString());
            AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
            return result;
        }finally {
            httpOperation.shutDown();

        }
    }


    /** get thumbnail picture API */
    public AuCloudFileInfoResponse getThumbnail(String mediaId, String thumbnailSize){
        // Per-call tag for thumbnail downloads; the requested size is logged before it is
        // normalized.
        final String getThumbnail_TAG = "AuGetThumbnail";
        MyLog.d(getThumbnail_TAG, "-----------get thumbnail---------");
        MyLog.d(getThumbnail_TAG, "-----------mediaId: " + mediaId + "---------");
        MyLog.d(getThumbnail_TAG, "-----------thumbSize: " + thumbnailSize + "---------");

        // Normalizes the size argument: null becomes "small", "media item" becomes "medium", and
        // any other value is passed to the service as given. For example, getThumbnail(id, null)
        // requests thumb_size=small.
        if(thumbnailSize == null){
            thumbnailSize = "small";
        }else if(thumbnailSize.equals("media item")){
            thumbnailSize = "medium";
        }

        // The download method returns either a multipart body, with a JSON part and an image part,
        // or a plain JSON body carrying an error. The branches below handle both shapes.
        String url = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.media.download&format=json&media_id="+mediaId+"&thumb_size="+thumbnailSize;
        HttpResponse response = null;
        Map<String, String> headers = new HashMap<String, String>();
        String response_contentType = null;

        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);


        HttpOperation httpOperation = new HttpOperation();
        try {
            response = httpOperation.doGet(url, headers);
        //---call to api-----------------------
            int statusCode = response.getStatusLine().getStatusCode();
            // Only a 200 response is inspected for content type; any other code is mapped by
            // parseHttpErrMsg and returned with no file.
            if(statusCode == 200){
                MyLog.d(getThumbnail_TAG, "http response is " + statusCode);
                // The Content-Type header value decides the parsing path. contains() is used so
                // parameters such as a boundary after the media type still match.
                response_contentType = response.getEntity().getContentType().getValue();
                if(response_contentType.contains("multipart/mixed")){
                    // ByteArrayDataSource reads the whole entity stream into memory, so the full
                    // multipart response, image included, is buffered before MimeMultipart parses
                    // it.
                    ByteArrayDataSource source = new ByteArrayDataSource(response.getEntity().getContent(), "multipart/mixed");
                    if(source == null){
                        MyLog.d(getThumbnail_TAG, "ByteArrayDataSource is null ");
                    }
                    MimeMultipart multipart = new MimeMultipart(source);
                    if(multipart == null){
                        MyLog.d(getThumbnail_TAG, "multipart is null ");
                    }
                    // Get the number of parts
                    int count = multipart.getCount();
                    MyLog.d(getThumbnail_TAG, "response multipart count: " + count);

                    // Walks the parts in order. The method returns on the first image/jpeg part or
                    // on a JSON part whose stat is not "ok". A JSON "ok" part only logs, and the
                    // loop moves on to the next part.
                    for (int index = 0; index < count; index++) {
                        BodyPart bodyPart = multipart.getBodyPart(index);

                        //Check C-T-T and parse it
                        String contentType = bodyPart.getContentType();
                        // Size and file name are read only for logging; getSize may be -1 when the
                        // part does not know its size.
                        int size = bodyPart.getSize();
                        String name = bodyPart.getFileName();
                        Enumeration headerEnum = bodyPart.getAllHeaders();
                        MyLog.d(getThumbnail_TAG, "index: " + index + "; contentType: " + contentType + "; size: " + size + "; name: " + name);
                        MyLog.d(getThumbnail_TAG, "bodyPart.getAllHeaders: " + headerEnum.toString());
                        // A part is tested for JSON and then separately for JPEG. Both tests use
                        // contains on the part's content type, so type strings with charset or
                        // name parameters still match.
                        if(contentType.contains("application/json")){
                            MyLog.d(getThumbnail_TAG, "parse content with content type: application/json ");

                            // A missing stream in the JSON part ends the call with 999 rather than
                            // going on to look for an image part.
                            InputStream is = bodyPart.getInputStream();
                            if(is == null){
                                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                                MyLog.d(getThumbnail_TAG,"getThumbnail: " + mediaId + " ERROR!!, inputstream is null");
                                AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
                                return result;
                            }
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] b = new byte[4096];
                            for (int n; (n = is.read(b)) != -1;) {
                                out.write(b, 0, n);
                            }
                            String temp = out.toString();
                            MyLog.d(getThumbnail_TAG,"response: " + temp);

                            // The JSON part is parsed with the same wrapper as the plain JSON
                            // responses, and a parse failure ends the whole call with 999.
                            AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(new JSONObject(temp));
                            String stat = auCloudObject.getStat();
                            // With stat "ok" the JSON part carries metadata only; it sets no
                            // result, so the method still needs an image part to succeed.
                            if(stat.equals("ok")){

                                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");

                                AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
                                int totalSize = auResponse.getMediaListCount();
                                MyLog.d(getThumbnail_TAG,"media account: " + totalSize);
                                AuCloudJsonUtil.MediaFile[] mediaFiles = auResponse.getMediaList();

                                // Media entries in the JSON part are logged with their titles, ids
                                // and data file names but are not added to any result.
                                if(mediaFiles != null && mediaFiles.length > 0){
                                    FileObj[] returnFiles = new FileObj[mediaFiles.length];
                                    for(int i=0; i<mediaFiles.length; i++){
                                        String mediaName = mediaFiles[i].getMediaTitle();
                                        String mId = mediaFiles[i].getMediaId();
                                        String mediaDataFileName = mediaFiles[i].getMeidaDataFileName();

                                        MyLog.d(getThumbnail_TAG, "meida name: " + mediaName + "; meida id: " + mId + "; mediaDataFileName: " + mediaDataFileName);
                                    }
                                }
                            }else{
                                // A failed JSON part ends the call before any later image part is
                                // read, so an error reported in the multipart body takes
                                // precedence over image data.
                                int error_code = auCloudObject.getErrorCode();
                                String error_message = auCloudObject.getErrorMessage();
                                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(error_code), error_message);
                                MyLog.d(getThumbnail_TAG,"getThumbnail: " + mediaId + " ERROR!!, error code: " + error_code + "; error message: " + error_message);
                                AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
                                return result;
                            }
                        }

                        // The first JPEG part gives the result; later parts are never examined
                        // once this branch returns.
                        if(contentType.contains("image/jpeg")){
                            MyLog.d(getThumbnail_TAG, "parse content with content type: image/jpeg ");
                            InputStream stream = bodyPart.getInputStream();
                            if(stream != null){
                                MyLog.d(getThumbnail_TAG, "stream is not null");
                                // BitmapFactory.decodeStream returns null when the bytes cannot be
                                // decoded, so a success status can come with a null thumbnail.
                                Bitmap bp = BitmapFactory.decodeStream(stream);
                                // The returned FileObj carries only the requested media id and the
                                // decoded bitmap; the name is left empty and the time is 0.
                                FileObj returnFileObj = new FileObj("", "", false, 0, 0, "-WR", false);
                                returnFileObj.setFileId(mediaId);
                                returnFileObj.setThumbnail(bp);

                                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
                                MyLog.d(getThumbnail_TAG,"getThumbnail: " + mediaId + " SUCCESS!!");
                                AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, returnFileObj);

                                return result;
                            }else{
                                // A JPEG part whose stream is null ends the call with 999 instead
                                // of going on to any later part.
                                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "stream is null");
                                MyLog.d(getThumbnail_TAG,"getThumbnail: " + mediaId + " ERROR!!, stream is null");
                                AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
                                return result;
                            }
                        }
                    }
                }else if(response_contentType.contains("application/json")){
                    // A plain JSON body with no multipart wrapper is expected to carry a service
                    // error. It is read in full before parsing.
                    InputStream is = response.getEntity().getContent();

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] b = new byte[4096];
                    for (int n; (n = is.read(b)) != -1;) {
                        out.write(b, 0, n);
                    }
                    String temp = out.toString();
                    MyLog.d(getThumbnail_TAG,"response: " + temp);


                    AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(new JSONObject(temp));
                    String stat = auCloudObject.getStat();
                    // Only stat "fail" returns here. Any other stat value leaves the try block
                    // without a result and reaches the trailing 999 error after the finally block.
                    if(stat.equals("fail")){
                        int error_code = auCloudObject.getErrorCode();
                        String error_message = auCloudObject.getErrorMessage();
                        AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(error_code), error_message);
                        MyLog.d(getThumbnail_TAG,"getThumbnail: ERROR!!, error code: " + error_code + "; error message: " + error_message);

                        AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);

                        return result;
                    }
                }
            }else{
                // A non-200 status for the thumbnail maps the same way as in the other calls, with
                // the media id in the log.
                MyLog.d(getThumbnail_TAG,"getThumbnail: " + mediaId + " ERROR!!, http response error code: " + statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
                return result;
            }
        //---call to api end-------------------

        }catch (JSONException e1) {
            // A JSON parse failure in either the plain or the multipart JSON path lands here with
            // 999.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e1.getMessage());
            MyLog.d(getThumbnail_TAG,"getThumbnail: " + mediaId + " ERROR!!, JSONException: " + e1.getMessage());
            MyLog.d(getThumbnail_TAG,"getThumbnail: " + mediaId + " ERROR!!, " + e1.toString());
            AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
            return result;
        }catch (IOException e){
            // I/O failures, including those raised while buffering the multipart stream, map to
            // 206.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            MyLog.d(getThumbnail_TAG,"getThumbnail: " + mediaId + " ERROR!!, IOException: " + e.getMessage());
            MyLog.d(getThumbnail_TAG,"getThumbnail: " + mediaId + " ERROR!!, " + e.toString());
            AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
            return result;
        }catch (MessagingException e) {
            // MessagingException comes from the JavaMail parsing of the multipart body or its
            // parts and is reported as 999 with the library's message.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e.getMessage());
            MyLog.d(getThumbnail_TAG,"getThumbnail: " + mediaId + " ERROR!!, MessagingException: " + e.getMessage());
            MyLog.d(getThumbnail_TAG,"getThumbnail: " + mediaId + " ERROR!!, " + e.toString());
            AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
            return result;
        }catch (Exception e){
            // Anything else, such as a missing Content-Type header or a null part type, ends here
            // as 999, or as 6003 for HcOperationException.
            int err_code = 999;
            if(e instanceof HcOperationException){
                err_code = 6003;
            }

            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(err_code, e.getMessage());
            MyLog.d(getThumbnail_TAG,"getThumbnail: " + mediaId + " ERROR!!, Exception: " + e.getMessage());
            MyLog.d(getThumbnail_TAG,"getThumbnail: " + mediaId + " ERROR!!, " + e.toString());
            AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
            return result;
        }finally {
            // Shutdown happens before the trailing fallback below runs, so that path has no open
            // connection left.
            httpOperation.shutDown();

        }

        // Reached only when the try block ends without returning: a multipart body with no JPEG
        // part, a JSON body whose stat is not "fail", or a content type that is neither multipart
        // nor JSON. All three return 999 with no file.
        AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "can't get content type with image/jpeg");
        MyLog.d(getThumbnail_TAG,"getThumbnail: " + mediaId + " ERROR!!, can't get content type with image/jpeg");
        AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
        return result;

    }

    /** get file size API */
    public AuCloudFileInfoResponse getFileSize(String mediaId){
        // Per-call tag for reading a media file's size from the head of the download response.
        final String getSize_TAG = "AuGetSize";
        MyLog.d(getSize_TAG, "-----------get thumbnail---------");
        MyLog.d(getSize_TAG, "-----------mediaId: " + mediaId + "---------");

        // Uses the same download method without thumb_size, so the response streams the full
        // media. This method reads only enough of it to find the binary part's length and does not
        // download the file.
        String url = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.media.download&format=json&media_id="+mediaId;
        HttpResponse response = null;
        Map<String, String> headers = new HashMap<String, String>();
        String response_contentType = null;

        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);

        HttpOperation httpOperation = new HttpOperation();
        try {
            response = httpOperation.doGet(url, headers);
            //---call to api-----------------------
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode == 200){
                MyLog.d(getSize_TAG, "http response is " + statusCode);
                // These logs go through android Log under the class TAG, not this call's MyLog
                // tag, and show the header name and value.
                Log.d(TAG, "CONTENT TYPE: " + response.getEntity().getContentType().getName());
                Log.d(TAG, "CONTENT TYPE2: " + response.getEntity().getContentType().getValue());


                // The stream is fetched once here and shared by both branches below, so each
                // branch reads from the start of the body.
                InputStream isInputStream = response.getEntity().getContent();
                if(isInputStream == null){
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response content is null");
                    MyLog.d(getSize_TAG,"getSize: " + mediaId + " ERROR!!, inputstream is null");
                    AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
                    return result;
                }


                response_contentType = response.getEntity().getContentType().getValue();
                if(response_contentType.contains("multipart/mixed")){
                    FileObj returnFileObj = null;

                    // Bytes are decoded chunk by chunk with the default charset and appended, and
                    // the whole text so far is searched again after each read.
                    StringBuffer out = new StringBuffer();
                    byte[] b = new byte[4096];
                    // Counts chunks so the scan stops after at most three reads that were
                    // appended; the response body is not read to its end.
                    int try_count = 1;
                    // read at most a few chunks until the binary part header with its Content-Length shows up
                    for (int n; (n = isInputStream.read(b)) != -1;) {
                        // The limit is checked after read has already returned. The fourth chunk
                        // is read and then dropped, so with full 4096-byte reads at most 12288
                        // bytes are scanned.
                        if(try_count > 3){
                            break;
                        }

                        MyLog.d(TAG, "N: " + n);
                        out.append(new String(b, 0, n));
                        String temp = out.toString();
                        MyLog.d(getSize_TAG,"response: " + temp);

                        // Splits on the service's fixed boundary marker; the -1 limit keeps empty
                        // pieces. Element 0 is the text before the first boundary, element 1 the
                        // first part (JSON), and element 2 the second part, which holds the binary
                        // data headers.
                        String [] contentStrings = temp.split("--__boundary_au_smart_cloud__", -1);
                        // The size is read only when the second part has already arrived, at least
                        // in part, and declares binary transfer encoding; otherwise the loop reads
                        // another chunk.
                        if (contentStrings != null && contentStrings.length > 2 && contentStrings[2].contains("Content-Transfer-Encoding: binary")) {
                            // Starts at the Content-Length header of the binary part. Headers
                            // later in that segment are not looked at.
                            int index_content = contentStrings[2].indexOf("Content-Length");
                            String contentLengthString = contentStrings[2].substring(index_content);
                            MyLog.d(TAG, "content Length String: " + contentLengthString);
                            // Takes the text after the header name plus one character, the colon,
                            // up to one character before the line feed, which drops the carriage
                            // return. For "Content-Length:52431\r\n" this yields "52431"; the
                            // value must follow the colon with no space.
                            String sizeString = contentLengthString.substring("Content-Length".length() + 1, contentLengthString.indexOf("\n") - 1);
                            MyLog.d(TAG, "sizeString: " + sizeString);

                            // A value that is not a plain number throws NumberFormatException,
                            // which the generic catch turns into 999.
                            long size = Long.parseLong(sizeString);
                            returnFileObj = new FileObj("", "", false, 0, 0, "-WR", false);
                            returnFileObj.setFileId(mediaId);
                            returnFileObj.setFileSize(size);
                            // Leaves the loop as soon as the size is known; the rest of the media
                            // body is left unread and released by shutDown.
                            break;
                        }

                        try_count ++;
                    }

                    // A null returnFileObj means the marker and header did not appear within the
                    // scanned chunks, reported as 999.
                    if(returnFileObj != null){
                        AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
                        MyLog.d(getSize_TAG,"getSize: " + mediaId + " SUCCESS!!");
                        AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, returnFileObj);

                        return result;
                    }else{
                        AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "can't get lenght");
                        MyLog.d(getSize_TAG,"getSize: " + mediaId + " ERROR!!, can't get lenght");
                        AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
                        return result;
                    }
                }else if(response_contentType.contains("application/json")){
                    // A plain JSON body is read in full, since it is expected to be a short error
                    // payload.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    byte[] b = new byte[4096];
                    for (int n; (n = isInputStream.read(b)) != -1;) {
                        out.write(b, 0, n);
                    }
                    String temp = out.toString();
                    MyLog.d(getSize_TAG,"response: " + temp);


                    AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(new JSONObject(temp));
                    String stat = auCloudObject.getStat();
                    // As in getThumbnail, only "fail" returns here; any other stat falls through
                    // to the trailing 999 result.
                    if(stat.equals("fail")){
                        int error_code = auCloudObject.getErrorCode();
                        String error_message = auCloudObject.getErrorMessage();
                        AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(error_code), error_message);
                        MyLog.d(getSize_TAG,"getSize: ERROR!!, error code: " + error_code + "; error message: " + error_message);

                        AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);

                        return result;
                    }
                }
            }else{
                // A non-200 status is mapped the same way as in the other calls and returns no
                // file.
                MyLog.d(getSize_TAG,"getSize: " + mediaId + " ERROR!!, http response error code: " + statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
                return result;
            }
            //---call to api end-------------------

        }catch (JSONException e1) {
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e1.getMessage());
            MyLog.d(getSize_TAG,"getSize: " + mediaId + " ERROR!!, JSONException: " + e1.getMessage());
            MyLog.d(getSize_TAG,"getSize: " + mediaId + " ERROR!!, " + e1.toString());
            AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
            return result;
        }catch (IOException e){
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            MyLog.d(getSize_TAG,"getSize: " + mediaId + " ERROR!!, IOException: " + e.getMessage());
            MyLog.d(getSize_TAG,"getSize: " + mediaId + " ERROR!!, " + e.toString());
            AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
            return result;
        }catch (MessagingException e) {
            // Kept for parity with the thumbnail path; any MessagingException is reported as 999.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e.getMessage());
            MyLog.d(getSize_TAG,"getSize: " + mediaId + " ERROR!!, MessagingException: " + e.getMessage());
            MyLog.d(getSize_TAG,"getSize: " + mediaId + " ERROR!!, " + e.toString());
            AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
            return result;
        }catch (Exception e){
            // Index and number-format failures from the header parsing end here as 999.
            int err_code = 999;
            if(e instanceof HcOperationException){
                err_code = 6003;
            }

            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(err_code, e.getMessage());
            MyLog.d(getSize_TAG,"getSize: " + mediaId + " ERROR!!, Exception: " + e.getMessage());
            MyLog.d(getSize_TAG,"getSize: " + mediaId + " ERROR!!, " + e.toString());
            AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
            return result;
        }finally {
            httpOperation.shutDown();

        }

        // Reached when the try block finishes without returning: a JSON body whose stat is not
        // "fail", or a content type that is neither multipart nor JSON.
        AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "can't get lenght");
        MyLog.d(getSize_TAG,"getSize: " + mediaId + " ERROR!!, can't get lenght");
        AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
        return result;

    }


    /** get media info API */
    public AuCloudFileInfoResponse getMediaInfo(String mediaId){
        // Per-call tag for the EXIF-based media info request.
        final String getMediaInfo_TAG = "AuGetMediaInfo";
        MyLog.d(getMediaInfo_TAG, "-----------get media info---------");
        MyLog.d(getMediaInfo_TAG, "-----------mediaId: " + mediaId + "---------");

        // The EXIF method is called with media_id and the opitonal_exif=no parameter as written;
        // mediaId is concatenated without URL encoding.
        String url = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.media.getExif&format=json&media_id="+mediaId+"&opitonal_exif=no";
        HttpResponse response = null;
        Map<String, String> headers = new HashMap<String, String>();
        String temp = null;
        JSONObject auCloudJsonObject;
        AuCloudJsonUtil auCloudObject;
        int totalSize = 0;
        FileObj returnFile = null;

        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);

        HttpOperation httpOperation = new HttpOperation();
        try {
            response = httpOperation.doGet(url, headers);
        //---call to api-----------------------
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode == 200){
                InputStream is = response.getEntity().getContent();
                if(is==null){
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                    MyLog.d(getMediaInfo_TAG,"getMediaInfo: " + mediaId + " ERROR!!, response is null");
                    AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
                    return result;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = is.read(b)) != -1;) {
                    out.write(b, 0, n);
                }
                temp = out.toString();
                MyLog.d(getMediaInfo_TAG,"response: " + temp);

                auCloudJsonObject = new JSONObject(temp);
                auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
                String stat = auCloudObject.getStat();
                if(stat.equals("ok")){
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
                    AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
                    // Unlike the list calls, this count, not the array length, bounds the loop
                    // below, so it must not exceed the length of the media list.
                    totalSize = auResponse.getMediaListCount();
                    MyLog.d(getMediaInfo_TAG,"media account: " + totalSize);
                    AuCloudJsonUtil.MediaFile[] mediaFiles = auResponse.getMediaList();

                    // Each iteration replaces returnFile, so when the response holds several
                    // entries the last one is the one returned. A null media list leaves the
                    // result null with status 0.
                    if(mediaFiles != null){
                        for(int i=0; i<totalSize; i++){
                            String mediaId_returned = mediaFiles[i].getMediaId();
                            boolean isDir = false;

                            String update_time = mediaFiles[i].getMediaUpdateTime();
                            // Times are parsed with the same local-zone pattern, and a failed
                            // parse leaves 0.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            long update_time_long = 0;
                            try {
                                update_time_long = formatter.parse(update_time).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            String create_time = mediaFiles[i].getMediaCreateTime();
                            long create_time_long = 0;
                            try {
                                create_time_long = formatter.parse(create_time).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // Starts a file object with no name. Only the id, times, image size,
                            // orientation and MIME type are filled from this response.
                            returnFile = new FileObj("", "", isDir, 0, update_time_long, isDir?"DWR":"-WR", false);
                            returnFile.setFileId(mediaId_returned);
                            returnFile.setCreateTime(create_time_long);

                            // Size and orientation come from the base EXIF block; without it, the
                            // returned file has no ImageObj and no MIME type.
                            AuCloudJsonUtil.BaseExifInfo auBaseExifInfo = mediaFiles[i].getBaseExifInfo();
                            if(auBaseExifInfo != null){
                                String mimeType = auBaseExifInfo.getMimeType();
                                String width = auBaseExifInfo.getWidth();
                                String height = auBaseExifInfo.getHeight();
                                String orientation = auBaseExifInfo.getOrientation();

                                int width_int = 0;
                                int height_int = 0;
                                // A null or empty width or height becomes 0, while a non-numeric
                                // value throws NumberFormatException and ends the call as 999. For
                                // example, width "4032" and height "" give an ImageObj of 4032 by
                                // 0.
                                if(width != null && !width.equals("")){
                                    width_int = Integer.valueOf(width);
                                }
                                if(height != null && !height.equals("")){
                                    height_int = Integer.valueOf(height);
                                }
                                // The orientation string is stored exactly as the service sends
                                // it, without converting it to degrees.
                                ImageObj imageObj = new ImageObj(width_int, height_int);
                                imageObj.setOrientation(orientation);

                                returnFile.setImage(imageObj);
                                // Here the MIME type comes from the EXIF data, not from the title
                                // as in the list calls.
                                returnFile.setMimeType(mimeType);

                                MyLog.d(getMediaInfo_TAG, "; meida width: " + width + "; height: " + height + "; mimeType: " + mimeType + "; orientation: " + orientation);
                            }

                            MyLog.d(getMediaInfo_TAG, "; meida id: " + mediaId_returned + "; modify time: " + update_time_long + "; create time: " + create_time_long);
                        }
                    }

                    MyLog.d(getMediaInfo_TAG,"getMediaInfo:  SUCCESS!!");

                    // Success is reported even when no entry was parsed; in that case the file is
                    // null.
                    AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, returnFile);

                    return result;
                }else{
                    int error_code = auCloudObject.getErrorCode();
                    String error_message = auCloudObject.getErrorMessage();
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(error_code), error_message);
                    MyLog.d(getMediaInfo_TAG,"getMediaInfo: " + mediaId + " ERROR!!, error code: " + error_code + "; error message: " + error_message);
                    AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
                    return result;
                }
            }else{
                MyLog.d(getMediaInfo_TAG,"getMediaInfo: " + mediaId + " ERROR!!, http response error code: " + statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
                return result;
            }

        //---call to api end-------------------

        }catch (JSONException e1) {
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e1.getMessage());
            MyLog.d(getMediaInfo_TAG,"getMediaInfo: " + mediaId + " ERROR!!, " + e1.getMessage());
            MyLog.d(getMediaInfo_TAG,"getMediaInfo: " + mediaId + " ERROR!!, " + e1.toString());
            AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
            return result;
        }catch (IOException e){
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            MyLog.d(getMediaInfo_TAG,"getMediaInfo: " + mediaId + " ERROR!!, " + e.getMessage());
            MyLog.d(getMediaInfo_TAG,"getMediaInfo: " + mediaId + " ERROR!!, " + e.toString());
            AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
            return result;
        }catch (Exception e){
            int err_code = 999;
            if(e instanceof HcOperationException){
                err_code = 6003;
            }

            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(err_code, e.getMessage());
            MyLog.d(getMediaInfo_TAG,"getMediaInfo: " + mediaId + " ERROR!!, " + e.getMessage());
            MyLog.d(getMediaInfo_TAG,"getMediaInfo: " + mediaId + " ERROR!!, " + e.toString());
            AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
            return result;
        }finally {
            httpOperation.shutDown();

        }
    }


    /** get Storage usage */
    public AuCloudQuotaInfoResponse getStorageUsage() {
        // Quota request; it takes no parameters besides the format.
        String url = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.people.getUploadStatus&format=json";
        HttpResponse response = null;
        Map<String, String> headers = new HashMap<String, String>();
        String temp = null;
        JSONObject auCloudJsonObject;
        AuCloudJsonUtil auCloudObject;
        // Both values stay 0 in every failure result, so a failure returns zero quotas along with
        // its non-zero status code.
        long usage = 0;
        long total = 0;
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);

        HttpOperation httpOperation = new HttpOperation();
        try {
            response = httpOperation.doGet(url, headers);
        //---call to api-----------------------
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode == 200){
                InputStream is = response.getEntity().getContent();
                if(is==null){
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                    // Logs the stream variable, which is null on this path.
                    Log.d(TAG,"getStorageUsage: " + is +" ERROR!!, response is null");
                    AuCloudQuotaInfoResponse result = new AuCloudQuotaInfoResponse(status, 0, 0);
                    return result;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = is.read(b)) != -1;) {
                    out.write(b, 0, n);
                }
                temp = out.toString();
                Log.d(TAG,"temp: " + temp);

                auCloudJsonObject = new JSONObject(temp);
                auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
                String stat = auCloudObject.getStat();
                if(stat.equals("ok")){
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
                    AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
                    // The total and used quotas are copied as the service reports them; no unit
                    // conversion is done here.
                    total = auResponse.getTotalQuota();
                    usage = auResponse.getUsedQuota();

                    // The constructor takes usage before total, the reverse of the order in which
                    // they were read.
                    AuCloudQuotaInfoResponse result = new AuCloudQuotaInfoResponse(status, usage, total);

                    return result;

                }else{
                    int error_code = auCloudObject.getErrorCode();
                    String error_message = auCloudObject.getErrorMessage();
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(error_code), error_message);
                    Log.d(TAG,"getStorageUsage: ERROR!!, error code: " + error_code + "; error message: " + error_message);
                    AuCloudQuotaInfoResponse result = new AuCloudQuotaInfoResponse(status, 0, 0);
                    return result;
                }
            }else{
                Log.d(TAG,"getStorageUsage: ERROR!!, http response error code: " + statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                AuCloudQuotaInfoResponse result = new AuCloudQuotaInfoResponse(status, 0, 0);
                return result;
            }

        //---call to api end-------------------

        }catch (JSONException e1) {
            // Quota failures return 0 usage and 0 total with the mapped code, the same shape as
            // the other error paths.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e1.getMessage());
            Log.d(TAG,"getStorageUsage:  ERROR!!, " + e1.getMessage());
            AuCloudQuotaInfoResponse result = new AuCloudQuotaInfoResponse(status, 0, 0);
            return result;
        }catch (IOException e){
            // I/O failure maps to 206, as in the other calls.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            Log.d(TAG,"getStorageUsage:  ERROR!!, " + e.getMessage());
            AuCloudQuotaInfoResponse result = new AuCloudQuotaInfoResponse(status, 0, 0);
            return result;
        }catch (Exception e){
            // HcOperationException again gives 6003, and any other exception gives 999.
            int err_code = 999;
            if(e instanceof HcOperationException){
                err_code = 6003;
            }

            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(err_code, e.getMessage());
            Log.d(TAG,"getStorageUsage:  ERROR!!, " + e.getMessage());
            AuCloudQuotaInfoResponse result = new AuCloudQuotaInfoResponse(status, 0, 0);
            return result;
        }finally {
            httpOperation.shutDown();

        }
    }


    /** create album API*/
    public AuCloudFileInfoResponse createAlbum(String albumName) {
        // The write calls post to the base service path and put the method name and parameters in
        // the request body.
        String url = "https://au-cloud-api.auone.jp/v1/service";
        HttpResponse response = null;
        Map<String, String> headers = new HashMap<String, String>();
        String temp = null;
        JSONObject auCloudJsonObject;
        AuCloudJsonUtil auCloudObject;

        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);

        HttpOperation httpOperation = new HttpOperation();
        try {
            // Parameters are joined into the body. The album name is percent-encoded before
            // sending.
            String entity = "method=auone.photoapi.album.create" +
                    "&format=json" +
                    "&album_name=" + Uri.encode(albumName);
            // The body is sent with the same headers as the GET calls. For example, album name "My
            // Trip" is sent as album_name=My%20Trip.
            response = httpOperation.doPost(url, entity, headers);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                InputStream is = response.getEntity().getContent();
                if (is == null) {
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                    Log.d(TAG, "createAlbum: " + is + " ERROR!!, response is null");
                    AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
                    return result;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = is.read(b)) != -1; ) {
                    out.write(b, 0, n);
                }
                temp = out.toString();
                Log.d(TAG, "temp: " + temp);

                auCloudJsonObject = new JSONObject(temp);
                auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
                String stat = auCloudObject.getStat();
                // Success needs stat "ok" and an album object in the response; a missing object
                // makes the next line throw, which the generic catch reports as 999.
                if (stat.equals("ok")) {
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");

                    // The new album's id is taken from the server's reply.
                    String albumId = auCloudObject.getResponse().getAlbumObject().getAlbumId();

                    // The returned folder uses the name the caller requested, not a name echoed by
                    // the server, with time 0 and the "DWR" permission.
                    FileObj returnFolderObj = new FileObj(albumName, "", true, 0, 0, "DWR", false);
                    returnFolderObj.setFileId(albumId);

                    AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, returnFolderObj);

                    return result;

                } else {
                    int error_code = auCloudObject.getErrorCode();
                    String error_message = auCloudObject.getErrorMessage();
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(error_code), error_message);
                    Log.d(TAG, "createAlbum: ERROR!!, error code: " + error_code + "; error message: " + error_message);
                    AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
                    return result;
                }
            } else {
                Log.d(TAG, "createAlbum: ERROR!!, http response error code: " + statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
                return result;
            }
            //---call to api end-------------------

        } catch (JSONException e1) {
            // A JSON parse error after a successful POST still returns 999 and no folder, so the
            // caller cannot tell whether the album was created.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e1.getMessage());
            Log.d(TAG, "createAlbum:  ERROR!!, " + e1.getMessage());
            AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
            return result;
        } catch (IOException e) {
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            Log.d(TAG, "createAlbum:  ERROR!!, " + e.getMessage());
            AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
            return result;
        } catch (Exception e) {
            // The fallback mapping is the same as in the other calls: 6003 for
            // HcOperationException, 999 for anything else.
            int err_code = 999;
            if (e instanceof HcOperationException) {
                err_code = 6003;
            }

            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(err_code, e.getMessage());
            Log.d(TAG, "createAlbum:  ERROR!!, " + e.getMessage());
            AuCloudFileInfoResponse result = new AuCloudFileInfoResponse(status, null);
            return result;
        } finally {
            httpOperation.shutDown();

        }
    }

    /** delete album API*/
    public AuCloudSimplefieldResponse deleteAlbum(String albumId) {
        // Delete posts to the base service path with the album id in the body.
        String url = "https://au-cloud-api.auone.jp/v1/service";
        HttpResponse response = null;
        Map<String, String> headers = new HashMap<String, String>();
        String temp = null;
        JSONObject auCloudJsonObject;
        AuCloudJsonUtil auCloudObject;

        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);

        HttpOperation httpOperation = new HttpOperation();
        try {
            // albumId is concatenated into the body without encoding, unlike album names, which go
            // through Uri.encode.
            String entity = "method=auone.photoapi.album.delete" +
                    "&format=json" +
                    "&album_id="+albumId;
            response = httpOperation.doPost(url, entity, headers);
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode == 200){
                InputStream is = response.getEntity().getContent();
                if(is==null){
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                    Log.d(TAG,"deleteAlbum: " + is + " ERROR!!, response is null");
                    // Edit calls return the status object directly, since there is no file or list
                    // result to wrap.
                    return status;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = is.read(b)) != -1;) {
                    out.write(b, 0, n);
                }
                temp = out.toString();
                Log.d(TAG, "temp: " + temp);

                auCloudJsonObject = new JSONObject(temp);
                auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
                String stat = auCloudObject.getStat();
                // Success is judged only by stat "ok"; nothing else in the reply is read.
                if (stat.equals("ok")) {
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");

                    return status;

                } else {
                    int error_code = auCloudObject.getErrorCode();
                    String error_message = auCloudObject.getErrorMessage();
                    // The service's error is translated by parseAuErrMsg, and its message text is
                    // passed through to the caller.
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(error_code), error_message);
                    Log.d(TAG,"createAlbum: ERROR!!, error code: " + error_code + "; error message: " + error_message);
                    return status;
                }
            } else {
                Log.d(TAG, "deleteAlbum: ERROR!!, http response error code: " + statusCode);
                // Non-200 statuses return only the mapped code with an empty message.
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                return status;
            }


            //---call to api end-------------------

        }catch (JSONException e1) {
            // A reply that cannot be parsed returns 999 even though the delete may already have
            // run on the server.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e1.getMessage());
            Log.d(TAG,"deleteAlbum:  ERROR!!, " + e1.getMessage());
            return status;
        }catch (IOException e){
            // I/O failures return 206.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            Log.d(TAG,"deleteAlbum:  ERROR!!, " + e.getMessage());
            return status;
        }catch (Exception e){
            // Other exceptions return 6003 or 999, as in the other calls.
            int err_code = 999;
            if(e instanceof HcOperationException){
                err_code = 6003;
            }

            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(err_code, e.getMessage());
            Log.d(TAG,"deleteAlbum:  ERROR!!, " + e.getMessage());
            return status;
        }finally {
            httpOperation.shutDown();

        }
    }

    /** rename album API*/
    public AuCloudSimplefieldResponse renameAlbum(String albumId, String albumNewName) {
        String url = "https://au-cloud-api.auone.jp/v1/service";
        HttpResponse response = null;
        Map<String, String> headers = new HashMap<String, String>();
        String temp = null;
        JSONObject auCloudJsonObject;
        AuCloudJsonUtil auCloudObject;

        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);

        HttpOperation httpOperation = new HttpOperation();
        try {
            // Renames by setting the album title. The new name is percent-encoded with Uri.encode,
            // while the album id is inserted as given.
            String entity = "method=auone.photoapi.album.setAlbumInfo" +
                    "&format=json" +
                    "&album_id="+albumId +
                    "&album_title="+Uri.encode(albumNewName);
            response = httpOperation.doPost(url, entity, headers);
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode == 200){
                InputStream is = response.getEntity().getContent();
                if(is==null){
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                    Log.d(TAG,"renameAlbum: " + is + " ERROR!!, response is null");
                    return status;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = is.read(b)) != -1;) {
                    out.write(b, 0, n);
                }
                temp = out.toString();
                Log.d(TAG, "temp: " + temp);

                auCloudJsonObject = new JSONObject(temp);
                auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
                String stat = auCloudObject.getStat();
                // Only stat "ok" counts as success; the reply body is not checked further.
                if (stat.equals("ok")) {
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");

                    return status;

                } else {
                    int error_code = auCloudObject.getErrorCode();
                    String error_message = auCloudObject.getErrorMessage();
                    // Errors are mapped the same way as in the other edit calls.
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(error_code), error_message);
                    Log.d(TAG,"renameAlbum: ERROR!!, error code: " + error_code + "; error message: " + error_message);
                    return status;
                }
            } else {
                Log.d(TAG, "renameAlbum: ERROR!!, http response error code: " + statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                return status;
            }


            //---call to api end-------------------

        }catch (JSONException e1) {
            // A JSON failure returns 999 without saying whether the rename happened.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e1.getMessage());
            Log.d(TAG,"renameAlbum:  ERROR!!, " + e1.getMessage());
            return status;
        }catch (IOException e){
            // I/O failures return 206.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            Log.d(TAG,"renameAlbum:  ERROR!!, " + e.getMessage());
            return status;
        }catch (Exception e){
            // The last fallback maps HcOperationException to 6003 and anything else to 999.
            int err_code = 999;
            if(e instanceof HcOperationException){
                err_code = 6003;
            }

            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(err_code, e.getMessage());
            Log.d(TAG,"renameAlbum:  ERROR!!, " + e.getMessage());
            return status;
        }finally {
            httpOperation.shutDown();

        }
    }

    /** rename media API*/
    public AuCloudSimplefieldResponse renameMedia(String mediaId, String mediaNewName) {
        String url = "https://au-cloud-api.auone.jp/v1/service";
        HttpResponse response = null;
        Map<String, String> headers = new HashMap<String, String>();
        String temp = null;
        JSONObject auCloudJsonObject;
        AuCloudJsonUtil auCloudObject;

        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);

        HttpOperation httpOperation = new HttpOperation();
        try {
            // Renames a media item through its info setter. The title is percent-encoded, so a
            // name with spaces or non-ASCII characters is sent safely in the form body.
            String entity = "method=auone.photoapi.media.setMediaInfo" +
                    "&format=json" +
                    "&media_id="+mediaId +
                    "&media_title="+Uri.encode(mediaNewName);
            response = httpOperation.doPost(url, entity, headers);
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode == 200){
                InputStream is = response.getEntity().getContent();
                if(is==null){
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                    Log.d(TAG,"renameMedia: " + is + " ERROR!!, response is null");
                    return status;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = is.read(b)) != -1;) {
                    out.write(b, 0, n);
                }
                temp = out.toString();
                Log.d(TAG, "temp: " + temp);

                auCloudJsonObject = new JSONObject(temp);
                auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
                String stat = auCloudObject.getStat();
                // Only the stat field is read; the new title is not read back from the reply.
                if (stat.equals("ok")) {
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");

                    return status;

                } else {
                    int error_code = auCloudObject.getErrorCode();
                    String error_message = auCloudObject.getErrorMessage();
                    // The service's error code goes through the shared mapping before it is
                    // returned.
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(error_code), error_message);
                    Log.d(TAG,"renameMedia: ERROR!!, error code: " + error_code + "; error message: " + error_message);
                    return status;
                }
            } else {
                Log.d(TAG, "renameMedia: ERROR!!, http response error code: " + statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                return status;
            }


            //---call to api end-------------------

        }catch (JSONException e1) {
            // A parse failure returns 999.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e1.getMessage());
            Log.d(TAG,"renameMedia:  ERROR!!, " + e1.getMessage());
            return status;
        }catch (IOException e){
            // An I/O failure returns 206.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            Log.d(TAG,"renameMedia:  ERROR!!, " + e.getMessage());
            return status;
        }catch (Exception e){
            // Anything else returns 6003 for HcOperationException and 999 otherwise.
            int err_code = 999;
            if(e instanceof HcOperationException){
                err_code = 6003;
            }

            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(err_code, e.getMessage());
            Log.d(TAG,"renameMedia:  ERROR!!, " + e.getMessage());
            return status;
        }finally {
            httpOperation.shutDown();

        }
    }

    /** remove media API*/
    public AuCloudSimplefieldResponse removeMedia(String mediaId, String albumId) {
        String url = "https://au-cloud-api.auone.jp/v1/service";
        HttpResponse response = null;
        Map<String, String> headers = new HashMap<String, String>();
        String temp = null;
        JSONObject auCloudJsonObject;
        AuCloudJsonUtil auCloudObject;

        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);

        HttpOperation httpOperation = new HttpOperation();
        try {
            // Removes the media from the album named by albumId; both ids are concatenated without
            // encoding.
            String entity = "method=auone.photoapi.album.removeMedia" +
                    "&format=json" +
                    "&album_id="+albumId +
                    "&media_id="+mediaId;
            response = httpOperation.doPost(url, entity, headers);
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode == 200){
                InputStream is = response.getEntity().getContent();
                if(is==null){
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                    Log.d(TAG,"removeMedia: " + is + " ERROR!!, response is null");
                    return status;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = is.read(b)) != -1;) {
                    out.write(b, 0, n);
                }
                temp = out.toString();
                Log.d(TAG, "temp: " + temp);

                auCloudJsonObject = new JSONObject(temp);
                auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
                String stat = auCloudObject.getStat();
                // Only stat "ok" counts as success; the reply is not read further.
                if (stat.equals("ok")) {
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");

                    return status;

                } else {
                    int error_code = auCloudObject.getErrorCode();
                    String error_message = auCloudObject.getErrorMessage();
                    // Errors use the shared mapping; the message text comes from the service.
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(error_code), error_message);
                    Log.d(TAG,"removeMedia: ERROR!!, error code: " + error_code + "; error message: " + error_message);
                    return status;
                }
            } else {
                Log.d(TAG, "removeMedia: ERROR!!, http response error code: " + statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                return status;
            }


            //---call to api end-------------------

        }catch (JSONException e1) {
            // A parse failure returns 999.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e1.getMessage());
            Log.d(TAG,"removeMedia:  ERROR!!, " + e1.getMessage());
            return status;
        }catch (IOException e){
            // An I/O failure returns 206.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            Log.d(TAG,"removeMedia:  ERROR!!, " + e.getMessage());
            return status;
        }catch (Exception e){
            // Other exceptions map to 6003 or 999.
            int err_code = 999;
            if(e instanceof HcOperationException){
                err_code = 6003;
            }

            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(err_code, e.getMessage());
            Log.d(TAG,"removeMedia:  ERROR!!, " + e.getMessage());
            return status;
        }finally {
            httpOperation.shutDown();

        }
    }

    /** add media to album API*/
    public AuCloudSimplefieldResponse addMedia(String mediaId, String albumId) {
        String url = "https://au-cloud-api.auone.jp/v1/service";
        HttpResponse response = null;
        Map<String, String> headers = new HashMap<String, String>();
        String temp = null;
        JSONObject auCloudJsonObject;
        AuCloudJsonUtil auCloudObject;

        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);

        HttpOperation httpOperation = new HttpOperation();
        try {
            // Adds an existing media item to an album by id. Both ids go into the body as given.
            String entity = "method=auone.photoapi.album.addMedia" +
                    "&format=json" +
                    "&album_id="+albumId +
                    "&media_id="+mediaId;
            response = httpOperation.doPost(url, entity, headers);
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode == 200){
                InputStream is = response.getEntity().getContent();
                if(is==null){
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                    Log.d(TAG,"addMedia: " + is + " ERROR!!, response is null");
                    return status;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = is.read(b)) != -1;) {
                    out.write(b, 0, n);
                }
                temp = out.toString();
                Log.d(TAG, "temp: " + temp);

                auCloudJsonObject = new JSONObject(temp);
                auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
                String stat = auCloudObject.getStat();
                // Success is judged only by stat "ok".
                if (stat.equals("ok")) {
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");

                    return status;

                } else {
                    int error_code = auCloudObject.getErrorCode();
                    String error_message = auCloudObject.getErrorMessage();
                    // The service's error code is mapped the same way as in every other call.
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(error_code), error_message);
                    Log.d(TAG,"addMedia: ERROR!!, error code: " + error_code + "; error message: " + error_message);
                    return status;
                }
            } else {
                Log.d(TAG, "addMedia: ERROR!!, http response error code: " + statusCode);
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                return status;
            }


            //---call to api end-------------------

        }catch (JSONException e1) {
            // A parse failure returns 999.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e1.getMessage());
            Log.d(TAG,"addMedia:  ERROR!!, " + e1.getMessage());
            return status;
        }catch (IOException e){
            // An I/O failure returns 206.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            Log.d(TAG,"addMedia:  ERROR!!, " + e.getMessage());
            return status;
        }catch (Exception e){
            // Other exceptions map to 6003 or 999.
            int err_code = 999;
            if(e instanceof HcOperationException){
                err_code = 6003;
            }

            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(err_code, e.getMessage());
            Log.d(TAG,"addMedia:  ERROR!!, " + e.getMessage());
            return status;
        }finally {
            httpOperation.shutDown();

        }
    }

    /** search media API*/
    public AuCloudListInfoResponse searchMedia(String keyword, int amount, int pageIdx){
        // Searches by media title, sorted by title ascending, with the keyword percent-encoded
        // into the query.
        String url = "https://au-cloud-api.auone.jp/v2/service?method=auone.photoapi.media.search&format=json&media_title="+Uri.encode(keyword)+"&sort=media_title_asc&per_page="+amount+"&page="+pageIdx;
        // Search uses the v2 endpoint like album listing, and the keyword passes through
        // Uri.encode, so "beach day" is sent as media_title=beach%20day.
        HttpResponse response = null;
        Map<String, String> headers = new HashMap<String, String>();
        String temp = null;
        JSONObject auCloudJsonObject;
        AuCloudJsonUtil auCloudObject;
        int totalSize = 0;
        FileObj[] returnFiles = null;
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);


        HttpOperation httpOperation = new HttpOperation();
        try {
            response = httpOperation.doGet(url, headers);
            //---call to api-----------------------
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode == 200){
                // A null body stream returns 999 with no files and hasNext false.
                InputStream is = response.getEntity().getContent();
                if(is==null){
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, "response is null");
                    Log.d(TAG,"searchMedia: " + keyword + " ERROR!!, response is null");
                    AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
                    return result;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = is.read(b)) != -1;) {
                    out.write(b, 0, n);
                }
                temp = out.toString();
                Log.d(TAG,"temp: " + temp);

                // Malformed JSON goes to the first catch and returns 999.
                auCloudJsonObject = new JSONObject(temp);
                auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
                String stat = auCloudObject.getStat();
                if(stat.equals("ok")){
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(0, "");
                    AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
                    // The reported count both sizes the result array and bounds the loop, so the
                    // media list must hold at least that many entries. With a count of 0, an empty
                    // array is returned rather than null.
                    totalSize = auResponse.getMediaListCount();
                    int hasNextPage = auResponse.getHasNextPage();
                    AuCloudJsonUtil.MediaFile[] mediaFiles = auResponse.getMediaList();
                    returnFiles = new FileObj[totalSize];
                    // Each entry is read by index up to the reported count; nothing is skipped or
                    // filtered here.
                    for(int i=0; i<totalSize; i++){
                        String fileName = mediaFiles[i].getMediaTitle();
                        String fileId = mediaFiles[i].getMediaId();
                        boolean isDir = false;

                        String update_time = mediaFiles[i].getMediaUpdateTime();
                        // Same local-zone date pattern as the other listings; an unparsable time
                        // becomes 0.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        long update_time_long = 0;
                        try {
                            update_time_long = formatter.parse(update_time).getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        String create_time = mediaFiles[i].getMediaCreateTime();
                        long create_time_long = 0;
                        try {
                            create_time_long = formatter.parse(create_time).getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Search results get only the title, id and times. No MIME type or parent
                        // album is set, unlike the album media listing.
                        returnFiles[i] = new FileObj(fileName, "", isDir, 0, update_time_long, isDir?"DWR":"-WR", false);
                        returnFiles[i].setFileId(fileId);
                        returnFiles[i].setCreateTime(create_time_long);
                    }

                    // Only the value 1 means another page of search results is available.
                    boolean hasNext = (hasNextPage == 1);
                    AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, returnFiles, hasNext);
                    return result;

                }else{
                    int error_code = auCloudObject.getErrorCode();
                    String error_message = auCloudObject.getErrorMessage();
                    // The service's error code is mapped, and the keyword is logged with it.
                    AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseAuErrMsg(error_code), error_message);
                    Log.d(TAG,"searchMedia: " + keyword + " ERROR!!, error code: " + error_code + "; error message: " + error_message);
                    AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
                    return result;
                }
            }else{
                Log.d(TAG,"searchMedia: " + keyword + " ERROR!!, http response error code: " + statusCode);
                // A non-200 status returns no files and hasNext false.
                AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(parseHttpErrMsg(statusCode), "");
                AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
                return result;
            }

            //---call to api end-------------------

        }catch (JSONException e1) {
            // A parse failure returns 999 with no files.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(999, e1.getMessage());
            Log.d(TAG,"searchMedia: " + keyword + " ERROR!!, " + e1.getMessage());
            AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
            return result;
        }catch (IOException e){
            // An I/O failure returns 206 with no files.
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(206, e.getMessage());
            Log.d(TAG,"searchMedia: " + keyword + " ERROR!!, " + e.getMessage());
            AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
            return result;
        }catch (Exception e){
            // Other exceptions, such as an index past the end of the media list, map to 999, or to
            // 6003 for HcOperationException.
            int err_code = 999;
            if(e instanceof HcOperationException){
                err_code = 6003;
            }
            AuCloudSimplefieldResponse status = new AuCloudSimplefieldResponse(err_code, e.getMessage());
            Log.d(TAG,"searchMedia: " + keyword + " ERROR!!, " + e.getMessage());
            AuCloudListInfoResponse result = new AuCloudListInfoResponse(status, null, false);
            return result;
        }finally {
            // The HTTP resources are released on every exit, the same as in every other call.
            httpOperation.shutDown();

        }
    }

}
