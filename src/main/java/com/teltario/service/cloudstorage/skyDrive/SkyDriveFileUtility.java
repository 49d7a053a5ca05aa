/*
 * Builds a flat, depth-first list of cloud-storage entries from a user's selection and totals the
 * size of the plain files, and picks image URLs out of a file's image variants. The public
 * expandFiles fetches each selected item by id, then the private overload recurses into folders
 * and albums through childList, sharing one ExpandSkyDriveFilesInfo as the accumulator. Any
 * LiveOperationException, IOException or JSONException stops the walk and propagates, so no
 * partial result is returned. The image helpers and copyFile are independent of the walk.
 */
package com.teltario.service.cloudstorage.skyDrive;

import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDriveFileUtility
{
    static private final String TAG = "SkyDriveFileUtility";

    /**
     * One entry of an expanded selection; mSize stays 0 for directories because only non-directory
     * entries get setSize.
     */
    public static class CopyFile
    {
        public String mFileId;
        public String mPath;
        public boolean mIsDirectory;
        public long mSize;
        public String mDownloadUrl;
        public String mFileName;
        public String mParentId;

        public CopyFile(String fileId, String path, boolean isDirectory, String downloadUrl, String name, String parentId)
        {

            mFileId= fileId;
            mPath= path;
            mIsDirectory= isDirectory;
            mDownloadUrl= downloadUrl;
            mFileName= name;
            mParentId= parentId;
        }

        public void setSize(long size)
        {
            mSize = size;
        }
    }

    /**
     * Accumulator filled in place by the recursive walk; totalSize sums only plain-file sizes, and
     * files keeps entries in the order they were visited.
     */
    public static class ExpandSkyDriveFilesInfo
    {
        ArrayList<CopyFile> files;
        public double totalSize;

        public ExpandSkyDriveFilesInfo()
        {
            files = new ArrayList<CopyFile>();
            totalSize= 0;
        }
    }

    /**
     * Albums count as directories, so their contents are walked too; the constant-first equals
     * returns false rather than throwing when the type is null.
     */
    public static boolean isSkyDriveDirectory(SkyDriveFile skyDriveFile)
    {
        return ("folder".equals(skyDriveFile.getType())
                || "album".equals(skyDriveFile.getType()));
    }

    /**
     * Each id costs one client.get call before expansion starts. The empty base folder makes
     * top-level paths start with "/", for example a folder "Docs" holding "a.txt" yields "/Docs"
     * and then "/Docs/a.txt".
     */
    public static ExpandSkyDriveFilesInfo expandFiles(LiveConnectClient client, MsgObj.FileObj[] copyFileObj) throws LiveOperationException, IOException, JSONException
    {
        ExpandSkyDriveFilesInfo expandSkyDriveFilesInfo = new ExpandSkyDriveFilesInfo();
        ArrayList<SkyDriveFile> files= new ArrayList<SkyDriveFile>();

        for(MsgObj.FileObj file: copyFileObj)
        {
            LiveOperation operation = client.get(file.getFileId());
            SkyDriveFile skyDriveFile= SkyDriveFile.create(operation.getResult());
            files.add(skyDriveFile);
        }

        return expandFiles(client, files, expandSkyDriveFilesInfo, "");
    }

    // Recursively walks folders, collecting every entry and summing the sizes of plain files
    private static ExpandSkyDriveFilesInfo expandFiles(LiveConnectClient client, ArrayList<SkyDriveFile> files, ExpandSkyDriveFilesInfo expandSkyDriveFilesInfo, String baseFolder) throws IOException, LiveOperationException, JSONException
    {
        if(files != null && files.size() > 0) {
            for (SkyDriveFile skyDriveFile : files) {
                MyLog.d("SkyDriveFileUtility", String.format("File expand - %s : file Size = %s , source = %s", skyDriveFile.getName(), skyDriveFile.getSize(), skyDriveFile.getSource()), true);

                String path = baseFolder + "/" + skyDriveFile.getName();
                CopyFile copyFile= new CopyFile(skyDriveFile.getId(), path, isSkyDriveDirectory(skyDriveFile), skyDriveFile.getSource(), skyDriveFile.getName(), skyDriveFile.getParentId());
                // The parent is added before its children, so a folder always precedes its
                // contents in the list.
                expandSkyDriveFilesInfo.files.add(copyFile);

                if (!isSkyDriveDirectory(skyDriveFile)) {
                    long fileSize= skyDriveFile.getSize();
                    copyFile.setSize(fileSize);
                    expandSkyDriveFilesInfo.totalSize+= fileSize;
                } else {
                    // The return value is ignored because the recursive call writes into the same
                    // shared accumulator.
                    expandFiles(client, childList(client, skyDriveFile.getId()), expandSkyDriveFilesInfo, path);
                }
            }
        }
        return expandSkyDriveFilesInfo;
    }

    private static ArrayList<SkyDriveFile> childList(LiveConnectClient client, String fileID) throws IOException, LiveOperationException, JSONException
    {
        ArrayList<SkyDriveFile> result = new ArrayList<SkyDriveFile>();
        // Listing a folder's children uses the item id followed by "/files".
        String query = fileID + "/files";

        LiveOperation op = client.get(query);
        JSONObject json = op.getResult();

        // A response without a "data" array yields an empty list, which the caller treats as an
        // empty folder.
        JSONArray data = json.optJSONArray("data");
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject jo = data.optJSONObject(i);

                SkyDriveFile  skyDriveObj = SkyDriveFile.create(jo);
                result.add(skyDriveObj);
            }
        }

        return result;
    }

    /**
     * Copies in 1024-byte chunks until read returns zero or less. Neither stream is closed here,
     * so the caller keeps ownership of both.
     */
    public static void copyFile(InputStream in, FileOutputStream out) throws IOException
    {
        byte[] buf = new byte[1024];
        int len;

        long totalSize= 0;

        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
            totalSize+= len;
        }
    }

    /**
     * A "thumbnail" image is preferred over a "small" one, and null comes back when neither
     * exists. If several images share a type, the last one in the array wins.
     */
    public static String getThumbnailSource(SkyDriveFile skyDriveFile)
    {
        String smallSource = null;
        String thumbnailSource = null;
        SkyDriveFile.Image[] images = skyDriveFile.getImages();
        if (images != null) {
            for (SkyDriveFile.Image image : images) {
                if (image.getType().equals("small")) {
                    smallSource = image.getSource();
                } else if (image.getType().equals("thumbnail")) {
                    thumbnailSource = image.getSource();
                }
            }
        }
        return (thumbnailSource != null) ? thumbnailSource : ((smallSource != null) ? smallSource : null);
    }

    /**
     * Returns the last "full" image source, or null when there are no images or no match.
     */
    public static String getFullSource(SkyDriveFile skyDriveFile)
    {
        String fullSource = null;
        SkyDriveFile.Image[] images = skyDriveFile.getImages();
        if (images != null) {
            for (SkyDriveFile.Image image : images) {
                if (image.getType().equals("full")) {
                    fullSource = image.getSource();
                }
            }
        }
        return fullSource;
    }

    /**
     * Same scan as getFullSource, but for the "album" image type.
     */
    public static String getAlbumSource(SkyDriveFile skyDriveFile)
    {
        String albumSource = null;
        SkyDriveFile.Image[] images = skyDriveFile.getImages();
        if (images != null) {
            for (SkyDriveFile.Image image : images) {
                if (image.getType().equals("album")) {
                    albumSource = image.getSource();
                }
            }
        }
        return albumSource;
    }

    /**
     * Same scan as getFullSource, but for the "normal" image type.
     */
    public static String getNormalSource(SkyDriveFile skyDriveFile)
    {
        String normalSource = null;
        SkyDriveFile.Image[] images = skyDriveFile.getImages();
        if (images != null) {
            for (SkyDriveFile.Image image : images) {
                if (image.getType().equals("normal")) {
                    normalSource = image.getSource();
                }
            }
        }
        return normalSource;
    }
}
