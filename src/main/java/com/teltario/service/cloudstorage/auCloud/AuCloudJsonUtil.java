/*
 * Wraps a parsed cloud-storage JSON reply in read-only accessors. The outer object reads the
 * status fields "stat", "code" and "message" and passes the nested "response" object to Response.
 * Response exposes counts, paging and quota, and builds AlbumFile and MediaFile arrays from the
 * list keys. MediaFile in turn yields BaseExifInfo and VariableInfo. Every getter uses org.json
 * opt* lookups, so an absent key gives "" for strings and 0 for numbers instead of throwing.
 */
package com.teltario.service.cloudstorage.auCloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuCloudJsonUtil {
    /**
     * Shared by all inner wrappers only through the outer instance; each inner class keeps its own
     * JSONObject and never reads this one.
     */
    protected final JSONObject mObject;

    public static AuCloudJsonUtil create(JSONObject jsonObject) {
        return new AuCloudJsonUtil(jsonObject);
    }

    public AuCloudJsonUtil(final JSONObject jsonObject) {
        // The assert runs only when assertions are enabled; otherwise a null is stored and the
        // first getter call throws NullPointerException.
        assert jsonObject != null;
        mObject = jsonObject;
    }

    public String getStat() {
        return mObject.optString("stat");
    }

    public int getErrorCode() {
        return mObject.optInt("code");
    }

    public String getErrorMessage() {
        return mObject.optString("message");
    }

    public Response getResponse() {
        // optJSONObject returns null when "response" is missing or is not an object, and that null
        // is passed straight to Response.
        return new Response(mObject.optJSONObject("response"));
    }

    /**
     * Non-static inner class, so it can only be created through an AuCloudJsonUtil instance, as
     * getResponse does.
     */
    public class Response {
        private final JSONObject mResponse;

        public Response(JSONObject response) {
            assert response != null;
            mResponse = response;
        }

        public int getAlbumListCount() {
            return mResponse.optInt("album_list_count");
        }

        public int getMediaListCount() {
            return mResponse.optInt("media_list_count");
        }

        public int getPhotoListCount() {
            return mResponse.optInt("photo_list_count");
        }

        public int getVideoListCount() {
            return mResponse.optInt("video_list_count");
        }

        public int getPerPage() {
            return mResponse.optInt("per_page");
        }

        public int getPage() {
            return mResponse.optInt("page");
        }

        public int getHasNextPage() {
            // Returns an int flag rather than a boolean; an absent key reads as 0.
            return mResponse.optInt("has_next_page");
        }

        public AlbumFile[] getAlbumList() {
            final JSONArray list = mResponse.optJSONArray("album_list");

            // The result stays null, not an empty array, when "album_list" is missing or not an
            // array, so callers must check for null; an empty JSON array gives a zero-length
            // array.
            AlbumFile[] rst = null;
            if (list != null) {
                rst = new AlbumFile[list.length()];
                for (int i = 0; i < list.length(); ++i) {
                    // optJSONObject(i) yields null for an element that is not an object, and that
                    // null is wrapped as is.
                    rst[i] = new AlbumFile(list.optJSONObject(i));
                }
            }
            return rst;
        }

        public MediaFile[] getMediaList() {
            final JSONArray list = mResponse.optJSONArray("media_list");

            MediaFile[] rst = null;
            if (list != null) {
                rst = new MediaFile[list.length()];
                for (int i = 0; i < list.length(); ++i) {
                    rst[i] = new MediaFile(list.optJSONObject(i));
                }
            }
            return rst;
        }

        /**
         * Photo and video lists reuse MediaFile, so all three media lists share the same field
         * accessors.
         */
        public MediaFile[] getPhotoList() {
            final JSONArray list = mResponse.optJSONArray("photo_list");

            MediaFile[] rst = null;
            if (list != null) {
                rst = new MediaFile[list.length()];
                for (int i = 0; i < list.length(); ++i) {
                    rst[i] = new MediaFile(list.optJSONObject(i));
                }
            }
            return rst;
        }

        public MediaFile[] getVideoList() {
            final JSONArray list = mResponse.optJSONArray("video_list");

            MediaFile[] videoList = null;
            if (list != null) {
                videoList = new MediaFile[list.length()];
                for (int i = 0; i < list.length(); ++i) {
                    videoList[i] = new MediaFile(list.optJSONObject(i));
                }
            }
            return videoList;
        }

        public AlbumFile getAlbumObject() {
            AlbumFile album = null;
            // Always returns an AlbumFile; when "album" is absent it wraps null and its getters
            // then throw NullPointerException.
            album = new AlbumFile(mResponse.optJSONObject("album"));
            return album;
        }

        public long getTotalQuota() {
            // Byte counts are read as long; a missing key gives 0, so a quota of 0 cannot be told
            // apart from an absent field.
            return mResponse.optLong("max_bytes");
        }

        public long getUsedQuota() {
            return mResponse.optLong("used_bytes");
        }
    }

    public class MediaFile {
        private final JSONObject mMediaFile;

        public MediaFile(JSONObject mediaFile) {
            assert mediaFile != null;
            mMediaFile = mediaFile;
        }

        public String getMediaId() {
            return mMediaFile.optString("id");
        }
        public String getMediaTitle() {
            return mMediaFile.optString("title");
        }
        public String getMediaCreateTime() {
            return mMediaFile.optString("create_date");
        }
        public String getMediaUpdateTime() {
            return mMediaFile.optString("update_date");
        }
        public String getMeidaDataFileName() {
            return mMediaFile.optString("media_data_file_name");
        }
        public BaseExifInfo getBaseExifInfo() {
            // Returns null when "base_exif_info" is absent or not an object, unlike
            // getVariableInfo, which always returns a wrapper.
            return mMediaFile.optJSONObject("base_exif_info") == null ?
                    null : new BaseExifInfo(mMediaFile.optJSONObject("base_exif_info"));
        }
        /**
         * Reads the "opitonal_exif_info" key, spelled as it stands. When it does not hold an
         * object, the variable info string is treated as empty.
         */
        public VariableInfo getVariableInfo() {
            JSONObject to_json = null;
            // "variable_info" holds a JSON document encoded as a string
            JSONObject optional_exif_info = mMediaFile.optJSONObject("opitonal_exif_info");
            String variable_info = optional_exif_info == null ?
                    "" : optional_exif_info.optString("variable_info");
            // If parsing fails, the stack trace is printed and the returned VariableInfo wraps
            // an empty object.
            try {
                // For example, a variable_info string of {"FileName":"a.jpg","FileSize":"2048"}
                // parses into an object whose getFileName gives "a.jpg" and getSize gives "2048".
                to_json = new JSONObject(variable_info);
            } catch (JSONException je) {
                je.printStackTrace();
                to_json = new JSONObject();
            }
            return new VariableInfo(to_json);
        }
    }

    public class AlbumFile {
        private final JSONObject mAlbumFile;

        public AlbumFile(JSONObject albumFile) {
            assert albumFile != null;
            mAlbumFile = albumFile;
        }

        public String getAlbumId() {
            return mAlbumFile.optString("id");
        }
        public String getAlbumTitle() {
            return mAlbumFile.optString("title");
        }
        public String getCoverMediaId() {
            // The cover is identified by the media id stored under "album_media_id", which can be
            // matched against MediaFile.getMediaId.
            return mAlbumFile.optString("album_media_id");
        }
        public String getAlbumCreateTime() {
            return mAlbumFile.optString("create_date");
        }
        public String getAlbumUpdateTime() {
            return mAlbumFile.optString("update_date");
        }

    }

    public class BaseExifInfo {
        private final JSONObject mExifInfoJsonObject;

        public BaseExifInfo(JSONObject exifInfoJsonObject) {
            assert exifInfoJsonObject != null;
            mExifInfoJsonObject = exifInfoJsonObject;
        }
        public String getMimeType() {
            return mExifInfoJsonObject.optString("mime_type");
        }
        public String getWidth() {
            // optString turns a numeric JSON value into text, so a width of 4032 comes back as
            // "4032"; callers must parse it themselves.
            return mExifInfoJsonObject.optString("width");
        }
        public String getHeight() {
            return mExifInfoJsonObject.optString("height");
        }
        public String getOrientation() {
            // Read from "media_orientation" and returned as text, with the same number-to-string
            // conversion as width and height.
            return mExifInfoJsonObject.optString("media_orientation");
        }
    }

    public class VariableInfo {
        private final JSONObject mVariableInfoJsonObject;

        public VariableInfo(JSONObject exifInfoJsonObject) {
            assert exifInfoJsonObject != null;
            mVariableInfoJsonObject = exifInfoJsonObject;
        }
        public String getFileName() {
            // These keys are capitalized, unlike the snake_case keys used in the rest of the
            // reply, and must be matched exactly.
            return mVariableInfoJsonObject.optString("FileName");
        }
        public String getSize() {
            // The size is returned as a string, not a number; an absent "FileSize" gives "".
            return mVariableInfoJsonObject.optString("FileSize");
        }
    }
}
