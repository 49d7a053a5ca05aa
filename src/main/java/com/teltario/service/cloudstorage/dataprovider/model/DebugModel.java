/*
 * Static lookup from integer message codes to readable names, filled once in a static initializer
 * when the class first loads. The codes fall into a low group below 130 and a group from 10001 up,
 * and nothing else fills or reads the table here.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

import android.util.SparseArray;

/**
 * Names of the message codes DataProviderHandler handles, for its log. get() returns null for a
 * code not listed here.
 */
public class DebugModel {
    /**
     * A SparseArray keyed by int stores the codes without boxing them; put() on a code already
     * present replaces its name, and since the field is public, any caller can add entries.
     */
    public static SparseArray<String> sHashMapMsg = new SparseArray<String>();
    static{
        // The low codes have gaps, such as 105 and 108, so log lines for those codes show no name.
        sHashMapMsg.put(103, "MSG_THREAD_EXIT");
        sHashMapMsg.put(104, "FOLDER_LIST");
        sHashMapMsg.put(106, "FILE_INFO");
        sHashMapMsg.put(107, "FILE_THUMBNAIL");
        sHashMapMsg.put(109, "COPY_FILE_FROM_CLOUD");
        sHashMapMsg.put(119, "SEARCH_ALL_MEDIA_FILES");
        sHashMapMsg.put(120, "GET_DEVICE_LIST");
        sHashMapMsg.put(126, "FILE_URI");
        sHashMapMsg.put(129, "ALL_ALBUM");
        // The run from 10001 to 10017 skips 10004, and 11001 stands alone after it.
        sHashMapMsg.put(10001, "MSG_APP_REQUEST_IMG");
        sHashMapMsg.put(10002, "MSG_APP_REQUEST_VIDEO");
        sHashMapMsg.put(10003, "MSG_APP_REQUEST_MUSIC");
        sHashMapMsg.put(10005, "MSG_APP_REQUEST_ACCOUT_ISLOGIN");
        sHashMapMsg.put(10006, "MSG_APP_REQUEST_ACCOUT_LOGIN");
        sHashMapMsg.put(10007, "MSG_APP_REQUEST_HC_GETDEVICELIST");
        sHashMapMsg.put(10008, "MSG_APP_REQUEST_DOWNLOAD_IMG_VIA_FILEID");
        sHashMapMsg.put(10009, "MSG_APP_REQUEST_DOWNLOAD_VIDEO_VIA_FILEID");
        sHashMapMsg.put(10010, "MSG_APP_REQUEST_DOWNLOAD_MUSIC_VIA_FILEID");
        sHashMapMsg.put(10011, "MSG_APP_REQUEST_DOWNLOAD_IMG_VIA_FOLDERID");
        sHashMapMsg.put(10012, "MSG_APP_REQUEST_DOWNLOAD_VIDEO_VIA_FOLDERID");
        sHashMapMsg.put(10013, "MSG_APP_REQUEST_DOWNLOAD_MUSIC_VIA_FOLDERID");
        sHashMapMsg.put(10014, "MSG_APP_REQUEST_URI");
        sHashMapMsg.put(10015, "MSG_APP_REQUEST_DOWNLOAD_RAWFILE_VIA_FILEID");
        sHashMapMsg.put(10016, "MSG_APP_REQUEST_AUCLOUD_FILE_SIZE");
        sHashMapMsg.put(10017, "MSG_APP_REQUEST_AUTOSYNC_STATE");
        sHashMapMsg.put(11001, "MSG_APP_REQUEST_TRIGGER_DB_AUTOTEST");
    }
}
