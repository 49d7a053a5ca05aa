/*
 * Stands in for the Baidu PCS SDK's com.baidu.pcs.BaiduPCSActionInfo (not served): the response
 * and argument classes of BaiduPCSClient, with the fields the app reads.
 */
package com.baidu.pcs;

import java.util.ArrayList;
import java.util.List;

public class BaiduPCSActionInfo {

    public enum MediaType {
        Media_Unknown, Media_Image, Media_Audio
    }

    public static class PCSSimplefiedResponse {
        public int errorCode = 0;
        public String message = null;
    }

    public static class PCSCommonFileInfo {
        public long cTime;
        public long mTime;
        public long fsId;
        public boolean isDir;
        public String path;
        public long size;
    }

    public static class PCSListInfoResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public List<PCSCommonFileInfo> list = new ArrayList<PCSCommonFileInfo>();
    }

    public static class PCSFileInfoResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public PCSCommonFileInfo commonFileInfo = new PCSCommonFileInfo();
    }

    public static class PCSMetaResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public PCSCommonFileInfo commonFileInfo = new PCSCommonFileInfo();
        public MediaType type = MediaType.Media_Unknown;
    }

    public static class PCSImageMetaResponse extends PCSMetaResponse {
        public long dateTaken;
        public boolean hasthumbnail;
        public double latitude;
        public double longtitude;
        public String resolution;
    }

    public static class PCSAudioMetaResponse extends PCSMetaResponse {
        public String trackTitle;
        public String albumTitle;
        public String artistName;
        public String albumArt;
        public String albumArtist;
        public String compilation;
        public String composer;
        public String date;
        public String genre;
        public long duration;
        public long trackNumber;
        public boolean hasthumbnail;
    }

    public static class PCSFileFromToInfo {
        public String from;
        public String to;
    }

    public static class PCSFileFromToResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
    }

    public static class PCSQuotaResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public long total;
        public long used;
    }
}
