/*
 * Wraps a parsed JSON object and reads each property on demand through the org.json opt methods,
 * so nothing is validated or cached. Nested location and image entries are wrapped the same way by
 * the static inner classes. Instances come from create, and the wrapper keeps the given object, so
 * later changes to that object show through.
 */
package com.teltario.service.cloudstorage.skyDrive;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object of the Live API as returned in JSON: a file, photo, audio, video, folder or album,
 * or the quota object. Missing keys give null, 0 or an empty type.
 */
public class SkyDriveFile {

    /** Where a photo was taken: the "location" object of a photo. */
    public static class Location {
        private final JSONObject mObject;

        public Location(JSONObject object) {
            mObject = object;
        }

        public double getAltitude() {
            // A missing coordinate reads as 0, which looks the same as a real 0.
            return mObject.optDouble("altitude", 0);
        }

        public double getLatitude() {
            return mObject.optDouble("latitude", 0);
        }

        public double getLongitude() {
            return mObject.optDouble("longitude", 0);
        }
    }

    /** One entry of a photo's "images" array: its size type and the URL of that size. */
    public static class Image {
        private final JSONObject mObject;

        public Image(JSONObject object) {
            mObject = object;
        }

        public String getType() {
            // optString without a default gives an empty string when the key is absent, unlike
            // getSource, which gives null.
            return mObject.optString("type");
        }

        public String getSource() {
            return mObject.optString("source", null);
        }
    }

    private final JSONObject mObject;

    private SkyDriveFile(JSONObject object) {
        mObject = object;
    }

    public static SkyDriveFile create(JSONObject object) {
        return new SkyDriveFile(object);
    }

    public String getId() {
        return mObject.optString("id", null);
    }

    public String getParentId() {
        return mObject.optString("parent_id", null);
    }

    public String getName() {
        return mObject.optString("name", null);
    }

    public String getType() {
        // An empty string, not null, when the type is absent.
        return mObject.optString("type");
    }

    public long getSize() {
        return mObject.optLong("size");
    }

    public String getSource() {
        return mObject.optString("source", null);
    }

    public String getUpdatedTime() {
        return mObject.optString("updated_time", null);
    }

    public String getCreatedTime() {
        return mObject.optString("created_time", null);
    }

    public String getThumbnailUrl() {
        return mObject.optString("picture", null);
    }

    public int getWidth() {
        return mObject.optInt("width");
    }

    public int getHeight() {
        return mObject.optInt("height");
    }

    public String getCameraMake() {
        return mObject.optString("camera_make", null);
    }

    public String getCameraModel() {
        return mObject.optString("camera_model", null);
    }

    public Location getLocation() {
        JSONObject location = mObject.optJSONObject("location");
        return location == null ? null : new Location(location);
    }

    public String getTitle() {
        return mObject.optString("title", null);
    }

    public String getAlbum() {
        return mObject.optString("album", null);
    }

    public String getArtist() {
        return mObject.optString("artist", null);
    }

    public long getDuration() {
        return mObject.optLong("duration");
    }

    public Image[] getImages() {
        JSONArray images = mObject.optJSONArray("images");
        // Null, not an empty array, when the object has no images list, so callers check before
        // indexing.
        if (images == null) {
            return null;
        }
        Image[] result = new Image[images.length()];
        for (int i = 0; i < result.length; i++) {
            // Entries are wrapped in order, so index i of the result matches index i of the JSON
            // array.
            result[i] = new Image(images.optJSONObject(i));
        }
        return result;
    }

    public long getQuota() {
        // These carry values only on the quota object; on a file both read 0.
        return mObject.optLong("quota");
    }

    public long getAvailable() {
        return mObject.optLong("available");
    }
}
