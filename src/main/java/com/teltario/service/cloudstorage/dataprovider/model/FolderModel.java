/*
 * Plain mutable holder for one folder's fields, with no behavior; callers read and write fields
 * directly.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

public class FolderModel {
	public int id;
	public String cloud_id;
	public int cloud_type;
	public long createtime;
	public long lastmodifytime;
	public String name;
	public String path;
	public String ext;
	public int hasFile;
	public int upperId;
	public String cover_cloud_id;
}
