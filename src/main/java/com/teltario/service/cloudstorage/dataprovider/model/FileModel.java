/*
 * Holder for one file row with public fields and no constructor, so every field keeps Java's
 * default of null, 0 or 0.0 until a caller sets it. size is a double, while the times and
 * url_expired_time are longs.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

/**
 * Plain field holder for one file row, with no behaviour.
 */
public class FileModel {
	public int id;
	public String cloud_id;
	public String name;
	public int folderId;
	public String folder_cloud_id;
	public int mimetype;
	public String mimetype_detail;
	public long url_expired_time;
	public String thumbnail;
	public String thumbnail_uri;
	public String rawFile;
	public int rawFile_Width;
	public int rawFile_Height;
	public String rawfile_uri;
	public String linkuri;
	public int duration;
	public String artist;
	public String track_name;
	public String album;
	public double size;
	public String camera_make;
	public String camera_model;
	public double location_latitude;
	public double location_longitude;
	public double location_altitude;
	public long lastmodifytime;
	public long createtime;
	public String verify;
	public String fileExt;
}
