/*
 * Wraps a JSON object whose "list" array holds file entries, and turns each element into a
 * BaiduFile view. The getters read fields by key on demand, without copying or converting the
 * data.
 */
package com.teltario.service.cloudstorage.baiduPcs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @hide
 */
public class BaiduPcsFile {
    protected  final JSONObject mObject;
    
    public static BaiduPcsFile create(JSONObject baiduPcsObject) {
        return new BaiduPcsFile(baiduPcsObject);
    }
    
    public BaiduPcsFile(JSONObject object) {
        assert (object != null);
        mObject = object;
    }
    
    /**
     * Returns null, not an empty array, when "list" is absent or not an array. Otherwise it
     * returns one BaiduFile per element, in array order.
     */
    public BaiduFile[] getFiles() {
          JSONArray list = mObject.optJSONArray("list");
          BaiduFile[] files = null;
          if(list != null) {
              files = new BaiduFile[list.length()];
              for (int i = 0; i < list.length(); i++) {
                  files[i] = new BaiduFile(list.optJSONObject(i));
              }
          }
          return files;
    }
    
    
    /**
     * A non-static inner class, so each instance belongs to an enclosing BaiduPcsFile, as created
     * in getFiles.
     */
    public class BaiduFile {
       private final JSONObject mBaiduFile;
       
       public BaiduFile (JSONObject file) {
           assert (file != null);
           mBaiduFile = file;
       }
       
       public long getFileId() {
           // optLong, optString and optInt return 0 or "" for an absent key, so a missing field
           // looks the same as a real zero or empty value.
           return mBaiduFile.optLong("fs_id");
       }
       
       public String getFilePath() {
           return mBaiduFile.optString("path");
       }
       
       public long getFileCreateTime() {
           return mBaiduFile.optLong("ctime");
       }
       
       public long getFileModifyTime() {
           return mBaiduFile.optLong("mtime");
       }
       
       public String getFileMD5() {
           return mBaiduFile.optString("md5");
       }
       
       
       public long getFileSize() {
           return mBaiduFile.optLong("size");
       }
       
       public int getFileIsDir() {
           return mBaiduFile.optInt("isdir");
       }

        public JSONObject toJson() {
            // Returns the wrapped object itself, so changes made to it show up in the getters.
            return mBaiduFile;
        }

    }
}
