/*
 * Holds a folder's id, cloud_id and hasFile flag; equals and hashCode use only cloud_id, so two
 * entries with the same cloud_id are one key in a hashed set.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

public class FolderCompareModel {
	public int id;
	public String cloud_id;
	public int hasFile;
	@Override
	public int hashCode() {
		return cloud_id == null ? 0 : cloud_id.hashCode();
	}
	
	@Override
    public boolean equals(Object rhs) {
        if (this == rhs) {
            return true;
        }
        if (!(rhs instanceof FolderCompareModel)) {
            return false;
        }
        FolderCompareModel fe = (FolderCompareModel) rhs;
        // Null cloud_ids are equal to each other, consistent with the 0 hash.
        return (cloud_id != null && cloud_id.equals(fe.cloud_id))
        		|| (cloud_id == null && fe.cloud_id == null);
    }
}
