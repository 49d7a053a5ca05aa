/*
 * Holds a file's id, cloud ids and modify time, with equality and hash based only on cloud_id, so
 * hashed collections treat rows with the same cloud_id as one entry.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

public class FileCompareModel{
	public int id;
	public String cloud_id;
	public String folder_cloud_id;
	public long lastmodifytime;
	@Override
	public int hashCode() {
		return cloud_id == null ? 0 : cloud_id.hashCode();
	}
	
	@Override
    public boolean equals(Object rhs) {
        if (this == rhs) {
            return true;
        }
        if (!(rhs instanceof FileCompareModel)) {
            return false;
        }
        FileCompareModel fe = (FileCompareModel) rhs;
        // Two null cloud_ids count as equal, which matches hashCode returning 0 for null.
        return (cloud_id != null && cloud_id.equals(fe.cloud_id))
        		|| (cloud_id == null && fe.cloud_id == null);
    }
}
