/*
 * Holds the string names for the provider's SQLite tables, views, columns and MIME types;
 * DataBaseHelper builds its CREATE statements and view selects from these same constants. Each
 * nested interface covers one table or view, and its ALL_COLUMNS array lists that schema's columns
 * in the order the helper creates or selects them, for use as a query projection. Sub-interfaces
 * redeclare ALL_COLUMNS, which hides the parent's array, so the interface named at the call site
 * decides which list a caller gets.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.content.ContentResolver;

public class DataBaseConstants {

    /**
     * Column names of the file table in creation order; tmp_file uses the same names plus the two
     * added by TempFileColumns.
     */
    public interface FileColumns {
        String _ID = "_id";
        String CLOUD_ID = "cloud_id";
        String NAME = "name";
        String MIMETYPE = "mimetype";
        String MIMETYPE_DETAIL = "mimetype_detail";
        String URL_EXPIRED_TIME = "url_expired_time";
        /**
         * Holds the _id of the owning folder row; the helper declares it as a reference to
         * folder._id and joins every view on it.
         */
        String FOLDERID = "folderid";
        String THUMBNAIL = "thumbnail";
        String THUMBNAIL_URI = "thumbnail_uri";
        String RAWFILE = "rawfile";
        String RAWFILE_WIDTH = "rawfile_width";
        String RAWFILE_HEIGHT = "rawfile_height";
        String RAWFILE_URI = "rawfile_uri";
        String LINK_URI = "linkuri";
        String DURATION = "duration";
        String ARTIST = "artist";
        String TRACK_NAME = "track_name";
        String ALBUM = "album";
        String SIZE = "size";
        String CAMERA_MAKE = "camera_make";
        String CAMERA_MODEL = "camera_model";
        String LOCATION_LATITUDE = "location_latitude";
        String LOCATION_LONGITUDE = "location_longitude";
        String LOCATION_ALTITUDE = "location_altitude";
        String LAST_TIME = "lastmodifytime";
        String CREATE_TIME = "createtime";
        String VERIFY = "verify";
        String SYNC_STATUS = "sync_status";
        String EXT = "ext";

        /**
         * All 29 file-table columns in the exact order of the CREATE TABLE statement, so a cursor
         * from this projection has the same column positions as the table itself.
         */
        String[] ALL_COLUMNS = new String[]{
                _ID, CLOUD_ID, NAME, MIMETYPE, MIMETYPE_DETAIL, URL_EXPIRED_TIME, FOLDERID, THUMBNAIL, THUMBNAIL_URI, RAWFILE, RAWFILE_WIDTH, RAWFILE_HEIGHT, RAWFILE_URI, LINK_URI,
                DURATION, ARTIST, TRACK_NAME, ALBUM, SIZE, CAMERA_MAKE, CAMERA_MODEL, LOCATION_LATITUDE, LOCATION_LONGITUDE, LOCATION_ALTITUDE,
                LAST_TIME, CREATE_TIME, VERIFY, SYNC_STATUS, EXT
        };

        /**
         * Six-column subset: id, name, mimetype and parent folder, plus the thumbnail and rawfile
         * columns.
         */
        String[] GENERAL_COLUMNS = new String[]{
                _ID, NAME, MIMETYPE, FOLDERID, THUMBNAIL, RAWFILE
        };
    }

    /**
     * Columns of tmp_file, which the helper creates as the file columns followed by ext1 and ext2;
     * inheriting FileColumns keeps the shared names identical between the two tables.
     */
    public interface TempFileColumns extends FileColumns{
        String EXT1 = "ext1";
        String EXT2 = "ext2";
        /**
         * Hides FileColumns.ALL_COLUMNS. TempFileColumns.ALL_COLUMNS has 31 names (the 29 file
         * columns, then ext1 and ext2), while FileColumns.ALL_COLUMNS stays at 29, so reading
         * tmp_file through the parent array would skip the two extra columns.
         */
        String[] ALL_COLUMNS  = new String[]{
                _ID, CLOUD_ID, NAME, MIMETYPE, MIMETYPE_DETAIL, URL_EXPIRED_TIME, FOLDERID, THUMBNAIL, THUMBNAIL_URI, RAWFILE, RAWFILE_WIDTH, RAWFILE_HEIGHT, RAWFILE_URI, LINK_URI,
                DURATION, ARTIST, TRACK_NAME, ALBUM, SIZE, CAMERA_MAKE, CAMERA_MODEL, LOCATION_LATITUDE, LOCATION_LONGITUDE, LOCATION_ALTITUDE,
                LAST_TIME, CREATE_TIME, VERIFY, SYNC_STATUS, EXT, EXT1, EXT2
        };


    }


    /**
     * Column names of the folder table and of tmp_folder, which the helper builds from the same
     * column list.
     */
    public interface FolderColumns {
        String _ID = "_id";
        String CLOUD_ID = "cloud_id";
        String CLOUD_TYPE = "cloud_type";
        String NAME = "name";
        String USER_ID = "user_id";
        String PATH = "path";
        String HASFILE = "hasfile";
        /**
         * The constant is spelled UPERID but the stored column is upperid; raw SQL must use the
         * string value.
         */
        String UPERID = "upperid";
        String LAST_TIME = "lastmodifytime";
        String CREATE_TIME = "createtime";
        String COVER_CLOUD_ID = "cover_cloud_id";
        String EXT = "ext";

        /**
         * All 12 folder columns in creation order.
         */
        String[] ALL_COLUMNS = new String[]{
                _ID, CLOUD_ID, CLOUD_TYPE, NAME, USER_ID, PATH, HASFILE, UPERID,
                LAST_TIME, CREATE_TIME, COVER_CLOUD_ID, EXT
        };

        /**
         * Four-column subset with id, name, path and the hasfile flag.
         */
        String[] GENERAL_COLUMNS = new String[]{
                _ID, NAME, PATH, HASFILE
        };
    }

    public interface AuCloud{
        public static final String ROOT_FOLDER = "AuCloud_RootFolder_3CD249C5-53D9-4D8B-B3AD-806B12B088A7";
    }

    /**
     * Table names. tmp_file and tmp_folder mirror the layout of file and folder, but none of the
     * four views reads them.
     */
    public interface Tables {
        String FILE = "file";
        String FOLDER = "folder";
        String TEMP_FILE = "tmp_file";
        String TEMP_FOLDER = "tmp_folder";
    }

    /**
     * MIME types in the Android cursor convention: the dir base type marks a multi-row result and
     * the item base type a single row, so FILE_CONTENT_TYPE is
     * vnd.android.cursor.dir/vnd.dataprovider.file and FILE_CONTENT_ITEM_TYPE is
     * vnd.android.cursor.item/vnd.dataprovider.file.
     */
    public interface ContentType {
        String FILE_CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.dataprovider.file";
        String FILE_CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dataprovider.file";
        String FOLDER_CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.dataprovider.folder";
        String FOLDER_CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dataprovider.folder";
    }
    /**
     * Names of the four views the helper creates: view_file joins every folder with its files, and
     * the image, video and music views add a filter on the file mimetype column of 1, 2 and 4
     * respectively.
     */
    public interface Views {
        String FILES_IMAGE = "view_files_image";
        String FILES_VIDEO = "view_files_video";
        String FILES_MUSIC = "view_files_music";
        String FILE_ALL = "view_file";
    }

    /**
     * Column names as they appear in view result rows. Folder columns whose names clash with file
     * columns (_id, cloud_id, name, lastmodifytime, createtime) get a folder_ alias in the view
     * select, and cover_cloud_id is renamed to folder_coverid. Because cloud_type, user_id, path
     * and hasfile exist only in the folder table, they keep their own names. The unprefixed _ID,
     * NAME and similar names therefore refer to the file side.
     */
    public interface BaseViewColumns {
        String FOLDER_ID = "folder_id";
        String FOLDER_CLOUD_ID = "folder_cloud_id";
        String FOLDER_CLOUD_TYPE = "cloud_type";
        String FOLDER_NAME = "folder_name";
        String USER_ID = "user_id";
        String FOLDER_PATH = "path";
        String FOLDER_HASFILE = "hasfile";
        String FOLDER_LAST_TIME = "folder_lastmodifytime";
        String FOLDER_CREATE_TIME = "folder_createtime";
        String FOLDER_COVER_ID = "folder_coverid";
        String _ID = "_id";
        String CLOUD_ID = "cloud_id";
        String NAME = "name";
        String MIMETYPE = "mimetype";
        String MIMETYPE_DETAIL = "mimetype_detail";
        String THUMBNAIL = "thumbnail";
        String THUMBNAIL_URI = "thumbnail_uri";
        String RAWFILE = "rawfile";
        String RAWFILE_URI = "rawfile_uri";
        String LINK_URI = "linkuri";
        String SIZE = "size";
        String LAST_TIME = "lastmodifytime";
        String CREATE_TIME = "createtime";
        String VERIFY = "verify";
        String SYNC_STATUS = "sync_status";
        String EXT = "ext";

        /**
         * 26 columns, folder fields first; each of the four views selects every one of them, so
         * this projection works against any view.
         */
        String[] ALL_COLUMNS = new String[]{
                FOLDER_ID,
                FOLDER_CLOUD_ID,
                FOLDER_CLOUD_TYPE,
                FOLDER_NAME,
                USER_ID,
                FOLDER_PATH,
                FOLDER_HASFILE,
                FOLDER_LAST_TIME,
                FOLDER_CREATE_TIME,
                FOLDER_COVER_ID,
                _ID,
                CLOUD_ID,
                NAME,
                MIMETYPE,
                MIMETYPE_DETAIL,
                THUMBNAIL,
                THUMBNAIL_URI,
                RAWFILE,
                RAWFILE_URI,
                LINK_URI,
                SIZE,
                LAST_TIME,
                CREATE_TIME,
                VERIFY,
                SYNC_STATUS,
                EXT
        };
    }

    /**
     * Extra columns of view_file, which carries media dimensions and the audio fields but no
     * camera or location data.
     */
    public interface ViewColumns extends BaseViewColumns {
        String RAWFILE_WIDTH = "rawfile_width";
        String RAWFILE_HEIGHT = "rawfile_height";
        String DURATION = "duration";
        String ARTIST = "artist";
        String TRACK_NAME = "track_name";
        String ALBUM = "album";

        /**
         * Hides the parent array with 31 names in view_file's select order; unlike
         * BaseViewColumns.ALL_COLUMNS it leaves out folder_coverid, so that alias is reachable
         * only through the base array or an explicit projection.
         */
        String[] ALL_COLUMNS = new String[]{
                FOLDER_ID,
                FOLDER_CLOUD_ID,
                FOLDER_CLOUD_TYPE,
                FOLDER_NAME,
                USER_ID,
                FOLDER_PATH,
                FOLDER_HASFILE,
                FOLDER_LAST_TIME,
                FOLDER_CREATE_TIME,
                _ID,
                CLOUD_ID,
                NAME,
                MIMETYPE,
                MIMETYPE_DETAIL,
                THUMBNAIL,
                THUMBNAIL_URI,
                RAWFILE,
                RAWFILE_WIDTH,
                RAWFILE_HEIGHT,
                RAWFILE_URI,
                LINK_URI,
                DURATION,
                ARTIST,
                TRACK_NAME,
                ALBUM,
                SIZE,
                LAST_TIME,
                CREATE_TIME,
                VERIFY,
                SYNC_STATUS,
                EXT
        };
    }

    /**
     * Extra columns of view_files_image: dimensions, camera and location fields, which the image
     * select includes and the other filtered views do not.
     */
    public interface ViewColumns_IMAGE extends BaseViewColumns {
        String RAWFILE_WIDTH = "rawfile_width";
        String RAWFILE_HEIGHT = "rawfile_height";
        String CAMERA_MAKE = "camera_make";
        String CAMERA_MODEL = "camera_model";
        String LOCATION_LATITUDE = "location_latitude";
        String LOCATION_LONGITUDE = "location_longitude";
        String LOCATION_ALTITUDE = "location_altitude";

        /**
         * Projection of 32 columns for view_files_image; like the other subtype arrays it leaves
         * out folder_coverid.
         */
        String[] ALL_COLUMNS = new String[]{
                FOLDER_ID,
                FOLDER_CLOUD_ID,
                FOLDER_CLOUD_TYPE,
                FOLDER_NAME,
                USER_ID,
                FOLDER_PATH,
                FOLDER_HASFILE,
                FOLDER_LAST_TIME,
                FOLDER_CREATE_TIME,
                _ID,
                CLOUD_ID,
                NAME,
                MIMETYPE,
                MIMETYPE_DETAIL,
                THUMBNAIL,
                THUMBNAIL_URI,
                RAWFILE,
                RAWFILE_WIDTH,
                RAWFILE_HEIGHT,
                RAWFILE_URI,
                LINK_URI,
                SIZE,
                CAMERA_MAKE,
                CAMERA_MODEL,
                LOCATION_LATITUDE,
                LOCATION_LONGITUDE,
                LOCATION_ALTITUDE,
                LAST_TIME,
                CREATE_TIME,
                VERIFY,
                SYNC_STATUS,
                EXT
        };
    }

    /**
     * Extra columns of view_files_music: duration and the three track metadata fields. The music
     * select has no width, height, camera or location columns.
     */
    public interface ViewColumns_MUSIC extends BaseViewColumns {
        String DURATION = "duration";
        String ARTIST = "artist";
        String TRACK_NAME = "track_name";
        String ALBUM = "album";

        /**
         * 29 names. SIZE sits before RAWFILE_URI here but after LINK_URI in the video array;
         * cursor column positions follow the projection, so read columns by name rather than by a
         * fixed index.
         */
        String[] ALL_COLUMNS = new String[]{
                FOLDER_ID,
                FOLDER_CLOUD_ID,
                FOLDER_CLOUD_TYPE,
                FOLDER_NAME,
                USER_ID,
                FOLDER_PATH,
                FOLDER_HASFILE,
                FOLDER_LAST_TIME,
                FOLDER_CREATE_TIME,
                _ID,
                CLOUD_ID,
                NAME,
                MIMETYPE,
                MIMETYPE_DETAIL,
                THUMBNAIL,
                THUMBNAIL_URI,
                RAWFILE,
                SIZE,
                RAWFILE_URI,
                LINK_URI,
                DURATION,
                ARTIST,
                TRACK_NAME,
                ALBUM,
                LAST_TIME,
                CREATE_TIME,
                VERIFY,
                SYNC_STATUS,
                EXT
        };
    }

    /**
     * Same column set as the music interface, because the video and music selects return identical
     * columns and differ only in the mimetype value they filter on.
     */
    public interface ViewColumns_VIDEO extends BaseViewColumns {
        String DURATION = "duration";
        String ARTIST = "artist";
        String TRACK_NAME = "track_name";
        String ALBUM = "album";

        /**
         * 29 names in the video select's order.
         */
        String[] ALL_COLUMNS = new String[]{
                FOLDER_ID,
                FOLDER_CLOUD_ID,
                FOLDER_CLOUD_TYPE,
                FOLDER_NAME,
                USER_ID,
                FOLDER_PATH,
                FOLDER_HASFILE,
                FOLDER_LAST_TIME,
                FOLDER_CREATE_TIME,
                _ID,
                CLOUD_ID,
                NAME,
                MIMETYPE,
                MIMETYPE_DETAIL,
                THUMBNAIL,
                THUMBNAIL_URI,
                RAWFILE,
                RAWFILE_URI,
                LINK_URI,
                SIZE,
                DURATION,
                ARTIST,
                TRACK_NAME,
                ALBUM,
                LAST_TIME,
                CREATE_TIME,
                VERIFY,
                SYNC_STATUS,
                EXT
        };
    }

}
