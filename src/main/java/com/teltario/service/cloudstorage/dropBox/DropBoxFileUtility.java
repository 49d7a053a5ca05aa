/*
 * Converts size strings into byte counts and expands a selection of Dropbox paths into a flat list
 * of every entry beneath them, together with their combined file size. The public expandFiles
 * fetches metadata for each selected path. The private overload then walks those entries
 * depth-first, fetching each directory's children with a further metadata call and adding to one
 * shared ExpandDropBoxFilesInfo. Dropbox and I/O exceptions propagate to the caller.
 */
package com.teltario.service.cloudstorage.dropBox;

import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DropBoxFileUtility {

	/**
	 * Expects exactly "<number> <unit>" separated by a single space, with the unit spelled bytes,
	 * KB, MB, GB or TB in that case. For example, "12.5 KB" gives 12.5 * 1024 = 12800. Null input,
	 * another token count or any other unit gives 0, and a non-numeric number makes Double.valueOf
	 * throw NumberFormatException.
	 */
	public static double fileSizeFormat(String sizeStr) {

		double size = 0;
		
		Log.d("Robin", "size : "+sizeStr);
		
		if (sizeStr != null) {
			String[] fileSize = sizeStr.split(" ");

			if (fileSize.length == 2) {

				if (fileSize[1].equals("bytes"))
					size = Double.valueOf(fileSize[0]);
				else if (fileSize[1].equals("KB"))
					size = Double.valueOf(fileSize[0]) * 1024;
				else if (fileSize[1].equals("MB"))
					size = Double.valueOf(fileSize[0]) * 1024 * 1024;
				else if (fileSize[1].equals("GB"))
					size = Double.valueOf(fileSize[0]) * 1024 * 1024 * 1024;
				else if (fileSize[1].equals("TB"))
					size = Double.valueOf(fileSize[0]) * 1024 * 1024 * 1024
							* 1024;
			}
		}

		return size;
	}

    public static ExpandDropBoxFilesInfo expandFiles(DropboxAPI<AndroidAuthSession> mApi, FileObj[] copyFileObj) throws DropboxException, IOException {

    	ExpandDropBoxFilesInfo expandBropBoxFilesInfo = new ExpandDropBoxFilesInfo();
        List<Entry> filesEntry = new ArrayList<Entry>();

        for (FileObj fileObj : copyFileObj){
   
        	Log.e("Robin", "fileObj path : "+fileObj.getFullPath());
			// One metadata request per selected path; the returned entries become the roots of the
			// walk.
			Entry fileEntry = mApi.metadata(fileObj.getFullPath(), 0, null, true, null);
            filesEntry.add(fileEntry);
		}

        return expandFiles(mApi, filesEntry, expandBropBoxFilesInfo);
    }

	/**
	 * Adds each entry before visiting its children, so a directory comes before its contents in
	 * files. Only non-directory sizes are added to totalSize. A null or empty list adds nothing.
	 */
	private static ExpandDropBoxFilesInfo expandFiles(DropboxAPI<AndroidAuthSession> mApi, List<Entry> filesEntry, ExpandDropBoxFilesInfo expandBropBoxFilesInfo) throws DropboxException, IOException{
		
        if (filesEntry != null && filesEntry.size() > 0) {
            
            for (Entry entry : filesEntry) {
               
                expandBropBoxFilesInfo.files.add(entry);
                
                if (!entry.isDir){
                	double size = entry.bytes;
                    expandBropBoxFilesInfo.totalSize += size;
                } else {
                    // Each directory costs one more metadata request, and the recursion depth
                    // follows the folder nesting.
                    expandFiles(mApi, childList(mApi, entry.path), expandBropBoxFilesInfo);
                }
            }
        }
            
        return expandBropBoxFilesInfo;
	}

	/**
	 * Returns the contents list of the entry fetched at path. The caller treats a null list as
	 * empty.
	 */
	private static List<Entry> childList(DropboxAPI<AndroidAuthSession> mApi, String path) throws DropboxException, IOException{
		
        Entry entry = mApi.metadata(path, 0, null, true, null);
        List<Entry> fileEntryList = entry.contents;
        return fileEntryList;
	}

	/**
	 * Accumulator shared across the whole recursive walk: totalSize holds the summed bytes, and
	 * files holds every entry in visit order.
	 */
	public static class ExpandDropBoxFilesInfo{

		public double totalSize = 0;
		ArrayList<Entry> files = new ArrayList<Entry> ();

	}
}
