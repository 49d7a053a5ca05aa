/*
 * Keeps a cache of transferred files keyed by source URL, with one row per URL in
 * "download_and_upload_cache_table" through DBProvider. initCache must run before anything else,
 * because it sets the context, the provider, the single-thread executor and the cache directory
 * that every other method uses. getCacheFilePath reads on the caller's thread and returns a hit
 * only when the file exists and the caller's modify date matches. All table writes and file
 * changes run as tasks on the one executor, so they happen one at a time in the order they were
 * submitted. Files above the size threshold are not copied: their row stores the original path and
 * a hex digest. Smaller files are copied into the cache directory, and the least-requested ones
 * are evicted when the folder grows past the upper bound.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadAndUploadCache {

    private static final String TAG = "DownloadAndUploadCache";
    /**
     * Sizes here are in units of 1000 bytes. Eviction starts when the folder reaches 102400 and
     * removes entries until more than the folder size minus 51200 has been freed, which leaves
     * roughly 51200.
     */
    private static final long MIN_USABLE_CACHE_SIZE = 1024 * 50;    // KB Unit
    private static final long MAX_USABLE_CACHE_SIZE = 1024 * 100;   // KB Unit
    /**
     * Threshold of 20480 units (file_size / 1000). Anything larger is recorded in place, by
     * dest_path and digest, instead of being copied into cacheDir.
     */
    private static final long MAM_CACHE_FILE_SIZE = 20 * 1024;      // KB Unit

    private Context mContext;
    private File cacheDir;
    /**
     * Single-thread executor, so queued tasks never overlap and run in FIFO order.
     */
    private ExecutorService executorService;
    private DBProvider mDBProvider = null;

    /**
     * Eager singleton. Its fields stay null until initCache is called, and any use before that
     * fails.
     */
    private static final DownloadAndUploadCache mDownloadAndUploadCache =
            new DownloadAndUploadCache();

    private DownloadAndUploadCache() {
    }

    public static DownloadAndUploadCache getCacheInstance() {
        return mDownloadAndUploadCache;
    }

    /**
     * The executor is created before creatCacheDir because that method may submit DeleteCacheDB. A
     * second call replaces the provider and the executor.
     */
    public void initCache(Context context) {
        Log.d(TAG, "initCache");
        mContext = context;
        mDBProvider = new DBProvider(mContext);
        executorService = Executors.newSingleThreadExecutor();
        creatCacheDir();
    }

    /**
     * Returns null only for a null URL. Otherwise it returns a CacheData whose cachePath is set
     * only on a hit. A hit needs a row with the same storage type, an existing file, and a
     * non-empty last_modifDate equal to the stored date.
     */
    public CacheData getCacheFilePath(String src_url, String last_modifDate, int storageType) {
        Log.d(TAG, "getCacheFilePath src_url:" + src_url + " last_modifDate:" + last_modifDate
                + " storageType:" + storageType);

        if (src_url == null) {
            return null;
        }

        CacheData cacheData = new CacheData();
        String whereClause = "(url_src = ?)";
        String[] whereArgs = {
                src_url
        };

        // Columns are read by position, so the indices below depend on the order of
        // ConstantValue.mCols_Cache.
        Cursor cur = mDBProvider.query("download_and_upload_cache_table", ConstantValue.mCols_Cache,
                whereClause, whereArgs, null, null, null);

        if (cur != null) {
            try {
            while (cur.moveToNext()) {
                String cachePath = cur.getString(2);
                long fileSize = cur.getLong(3);
                int iRequestCounter = cur.getInt(4);
                String last_modify_date = cur.getString(5);
                int type = cur.getInt(6);
                String destPath = cur.getString(10); //MAM cache path
                String fileMD5 = cur.getString(11);
                Log.d(TAG,
                        "getCacheFilePath fileSize:" + fileSize + " iRequestCounter:" +
                                iRequestCounter + " type:" + type);
                Log.d(TAG, "getCacheFilePath last_modify_date:" + last_modify_date +
                        " destPath:" + destPath + " fileMD5:" + fileMD5);
                // Rows for other storage types are skipped, and only the first row that matches
                // the type decides the result.
                if (type != storageType) {
                    continue;
                }

                // Stored file_size is already divided by 1000. Large entries point at the original
                // dest_path and carry the digest instead of a cached copy.
                if (fileSize > MAM_CACHE_FILE_SIZE) {
                    File srcfile = new File(destPath);
                    if (!srcfile.exists()) {
                        Log.d(TAG,
                                "getCacheFilePath over MAM_CACHE_FILE_SIZE, !srcfile.exists()");
                        // The file is gone, so the row is deleted asynchronously (isUpdate false
                        // ignores the counter) and a miss is returned.
                        executorService.execute(new UpdateCacheDBTask(src_url, iRequestCounter + 1,
                                false));
                        return cacheData;
                    }
                    // A null, empty or different date is a miss, but the row and file are kept and
                    // the counter is not bumped.
                    if (last_modifDate == null || last_modifDate.length() == 0 || !last_modifDate
                            .equals(last_modify_date)) {
                        return cacheData;
                    }
                    cacheData.cachePath = destPath;
                    cacheData.md5 = fileMD5;
                    Log.d(TAG,
                            "getCacheFilePath over MAM_CACHE_FILE_SIZE, begin to " +
                                    "UpdateCacheDBTask");
                    // A hit increments request_counter (for example 3 becomes 4). Eviction reads
                    // this counter to remove the least-requested rows first.
                    executorService.execute(new UpdateCacheDBTask(src_url,
                            iRequestCounter + 1, true));
                    break;
                } else {
                    File srcfile = new File(cachePath);
                    Log.d(TAG, "cachePath:" + cachePath);
                    if (!srcfile.exists()) {
                        Log.d(TAG, "getCacheFilePath !srcfile.exists()");
                        executorService.execute(new UpdateCacheDBTask(src_url, iRequestCounter + 1,
                                false));
                        return cacheData;
                    }
                    if (last_modifDate == null || last_modifDate.length() == 0 || !last_modifDate
                            .equals(last_modify_date)) {
                        return cacheData;
                    }
                    cacheData.cachePath = cachePath;
                    Log.d(TAG, "getCacheFilePath begin to UpdateCacheDBTask");
                    executorService.execute(new UpdateCacheDBTask(src_url,
                            iRequestCounter + 1, true));
                    break;
                }
            }
            } finally {
                // The finally block also runs on the early returns above, so the cursor is always
                // closed.
                cur.close();
            }
        }

        Log.d(TAG, "getCacheFilePath return to cloud cachePath:" + cacheData.cachePath);
        return cacheData;
    }

    /**
     * Returns at once; the copy and the table write happen on the executor. file_size is in bytes,
     * and taskId becomes the cache file's name.
     */
    public void saveFileToCache(String destPath, String taskId, String url_src, long file_size,
                                String last_modify_date, int storageType, String fileName) {
        executorService.execute(new SaveFileToCacheTask(destPath, taskId, url_src, file_size,
                last_modify_date, storageType, fileName));
    }

    /**
     * Removes the directory and its files but not the table rows. Later lookups find the files
     * missing and delete those rows one by one.
     */
    public void deleteAllFileInCacheDB() {
        Log.d(TAG, "deleteAllFileInCacheDB");
        executorService.execute(new DeleteAllFileInCacheDB());
    }

    /**
     * Depth-first delete: a directory's children are removed before the directory itself. The
     * results of File.delete are ignored.
     */
    private void delete(File f) {
        if (f != null && f.exists()) // 判断是否存在
        {
            if (f.isFile()) // 判断是否是文件
            {
                f.delete(); // 删除文件
            } else if (f.isDirectory()) // 否则如果它是一个目录
            {
                File[] files = f.listFiles(); // 声明目录下所有的文件 files[];
                if (files == null || files.length == 0) {
                    f.delete();
                    return;
                }
                for (int i = 0; i < files.length; i++) // 遍历目录下所有的文件
                {
                    delete(files[i]); // 把每个文件用这个方法进行迭代
                }
                f.delete(); // 删除文件夹
                // 递归算法
            }
        }
    }

    /**
     * Uses external storage when it is mounted and the app's internal cache directory otherwise. A
     * freshly created directory holds none of the files the table lists, so a DeleteCacheDB task
     * is queued to clear the rows.
     */
    private void creatCacheDir() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            cacheDir = new File(
                    Environment.getExternalStorageDirectory(),
                    "DownloadAndUploadCache"
            );
        } else{
            String path = mContext.getCacheDir().getAbsolutePath() + File.separator + "DownloadAndUploadCache";  
            cacheDir = new File(path); 
        }
        if (cacheDir != null) {
            Log.d(TAG, "creatCacheDir cache dir: " + cacheDir.getAbsolutePath());
            if (!cacheDir.exists()) {
                Log.d(TAG, "creatCacheDir cacheDir.mkdirs()");
                cacheDir.mkdirs();
                executorService.execute(new DeleteCacheDB());
            } else {
                Log.d(TAG, "creatCacheDir cacheDir.exists()");
            }
        }
    }

    /**
     * Returns space in roughly thousand-byte units, or 0 on any exception. With 0, only zero-size
     * files pass the check in SaveFileToCacheTask.
     */
    private long getAvailSpace() {
        long availSpace = 0l;
        try {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getAbsolutePath());
                int blockSize = stat.getBlockSize();
                int availableBlocks = stat.getAvailableBlocks();
                // Blocks are divided by 1000 before multiplying. For example, 2,500,000 blocks of
                // 4096 bytes gives 2500 * 4096 = 10,240,000, and fewer than 1000 free blocks gives
                // 0.
                availSpace = (availableBlocks / 1000) * blockSize;
                Log.d(TAG, "getAvailSpace 1 availSpace: " + availSpace);
            } else {
                // Without mounted external storage, free RAM from ActivityManager is used as the
                // measure instead of disk space.
                ActivityManager am = (ActivityManager) mContext.getSystemService(
                        Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(outInfo);
                availSpace = outInfo.availMem / 1000; //Byte->KB
                Log.d(TAG, "getAvailSpace 2 availSpace: " + availSpace);
            }
        } catch (Exception e) {
            e.printStackTrace();
            availSpace = 0l;
        }
        return availSpace;
    }

    /**
     * Replaces any existing file at cachePath. Exceptions are printed and the partial copy is
     * removed, so the caller cannot tell whether the copy completed.
     */
    private void saveCache(File srcfile, String cachePath) {
        Log.d(TAG, "saveCache srcfile: " + srcfile + " cachePath:" + cachePath);
        try {
            File destfile = new File(cachePath);
            if (destfile.exists()) {
                destfile.delete();
            }

            FileInputStream fis = new FileInputStream(srcfile);
            FileOutputStream fos = new FileOutputStream(cachePath);
            byte[] buf = new byte[2048];
            int byteread = 0;
            // Copies in 2048-byte chunks until read returns -1 at end of file.
            while ((byteread = fis.read(buf)) != -1) {
                fos.write(buf, 0, byteread);
            }
            fos.flush();
            fos.close();
            fis.close();

        } catch (Exception e) {
            e.printStackTrace();
            new File(cachePath).delete();
        }
    }

    /**
     * Sums file lengths recursively, and each level divides its own total by 1000. A subfolder
     * holding 5000 bytes therefore adds 5 to its parent. A null listFiles throws, and
     * startClearOldFile catches that and skips eviction.
     */
    private long getFolderSize(File file) {
        long size = 0;
        File[] fileList = file.listFiles();
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].isDirectory()) {
                size = size + getFolderSize(fileList[i]);
            } else {
                size = size + fileList[i].length();
            }
        }
        return size / 1000;
    }

    /**
     * Runs only inside SaveFileToCacheTask, on the executor, when cacheDir already exists. It
     * deletes cached files and their rows in ascending request_counter order.
     */
    private void startClearOldFile() {
        long cacheSize = 0;
        try {
            cacheSize = getFolderSize(cacheDir);
        } catch (Exception e) {
            Log.e(TAG, "getFolderSize(cacheDir) exception");
            return;
        }
        Log.d(TAG, "startClearOldFile cacheSize:" + cacheSize
                + " MAX_USABLE_CACHE_SIZE:" + MAX_USABLE_CACHE_SIZE);
        if (cacheSize >= MAX_USABLE_CACHE_SIZE) {
            Log.d(TAG, "startClearOldFile 1");
            // Example: a folder of 120000 gives needDeleteSize 120000 - 51200 = 68800. Rows are
            // then taken until their summed file_size exceeds 68800.
            long needDeleteSize = cacheSize - MIN_USABLE_CACHE_SIZE;
            long accumulateSize = 0;
            List<String> deleteList = new ArrayList<String>();    // url_src list
            Cursor cur = mDBProvider.query("download_and_upload_cache_table",
                    ConstantValue.mCols_Cache,
                    null,
                    null,
                    null,
                    null,
                    "request_counter asc");

            if (cur != null) {
                while (cur.moveToNext()) {
                    String file_size = cur.getString(3);
                    String url_src = cur.getString(1);
                    String file_path = cur.getString(2);
                    // The file is deleted first, and its URL is collected so the row can be
                    // removed after the cursor is closed.
                    if (file_path != null) {
                        new File(file_path).delete();
                    }
                    deleteList.add(url_src);
                    Log.d(TAG, "startClearOldFile need to delete url_src:" + url_src
                            + " file_size:" + file_size);
                    // The stored size is parsed from its text form and counts toward the freed
                    // total even for a row without a cached file.
                    accumulateSize += Long.parseLong(file_size);
                    if (accumulateSize > needDeleteSize) {
                        break;
                    }
                }
                if (cur != null) {
                    cur.close();
                }
            }

            // update cache db
            int listSize = deleteList.size();
            if (listSize == 0) {
                return;
            }
            // The joined string, such as "a,b,c", is built only for the log line. Rows are deleted
            // one per URL below.
            String temp = "";
            String whereClause = "(url_src = ?)";
            if (listSize == 1) {
                temp = deleteList.get(0);
            } else {
                for (int i = 0; i < listSize - 1; i++) {
                    temp = temp + deleteList.get(i) + ",";
                }
                temp = temp + deleteList.get(listSize - 1);
            }
            Log.d(TAG, "startClearOldFile need to delete listSize:" + listSize + " temp:" +
                    temp);
            for (String deleteUrl : deleteList) {
                mDBProvider.delete("download_and_upload_cache_table", whereClause,
                        new String[]{deleteUrl});
            }
        }
    }

    /**
     * Caches a single finished transfer. The file is skipped if it is missing or larger than the
     * reported free space. Large files are only recorded by path and digest, and smaller ones are
     * copied into cacheDir after a table upsert.
     */
    public class SaveFileToCacheTask implements Runnable {
        private String destPath;
        private String taskId;
        private String url_src;
        private long file_size;
        private String last_modify_date;
        private int storageType;
        private String fileName;

        public SaveFileToCacheTask(String destPath, String taskId, String url_src,
                                   long file_size,
                                   String last_modify_date, int storageType, String fileName) {
            this.destPath = destPath;
            this.url_src = url_src;
            this.file_size = file_size;
            this.last_modify_date = last_modify_date;
            this.storageType = storageType;
            this.fileName = fileName;
            this.taskId = taskId;
        }

        @Override
        public void run() {
            Log.d(TAG, "destPath:" + destPath + " file_size:" + file_size);
            Log.d(TAG, "url_src:" + url_src + " last_modify_date:" + last_modify_date);
            Log.d(TAG, "storageType:" + storageType + " fileName:" + fileName + " taskId:" +
                    taskId);

            // Bytes to thousand-byte units. For example, 25,000,000 bytes gives 25000, which
            // exceeds 20480 and takes the digest path.
            long size = file_size / 1000;

            if (size <= getAvailSpace()) {
                File srcfile = new File(destPath);
                if (!srcfile.exists()) {
                    return;
                }
                //over 20M, generate md5
                if (size > MAM_CACHE_FILE_SIZE) {
                    // Hashing reads the whole file. A null digest means reading failed, and
                    // nothing is recorded.
                    String fileMD5 = getFileMD5(destPath);
                    Log.d(TAG, "fileMD5:" + fileMD5);
                    if (fileMD5 == null) {
                        return;
                    }

                    // Upsert by URL: an existing row gets the new path, size, date and digest, and
                    // a new row is inserted otherwise. request_counter is not set on this path.
                    boolean isFound = false;
                    String whereClause = "(url_src = ?)";
                    String[] whereArgs = {
                            url_src
                    };
                    Cursor cur = mDBProvider.query("download_and_upload_cache_table",
                            ConstantValue.mCols_Cache, whereClause, whereArgs, null, null, null);
                    if (cur != null) {
                        while (cur.moveToNext()) {
                            isFound = true;
                            break;
                        }
                        if (cur != null) {
                            cur.close();
                        }
                    }

                    ContentValues values = new ContentValues();
                    values.put("url_src", url_src);
                    values.put("file_size", size);
                    values.put("last_modify_date", last_modify_date);
                    values.put("storage_type", storageType);
                    values.put("file_name", fileName);
                    values.put("dest_path", destPath);
                    values.put("file_md5", fileMD5);

                    Log.d(TAG, "saveFileToCache isFound:" + isFound);
                    if (isFound) {
                        Log.d(TAG, "saveFileToCache update md5");
                        int count = mDBProvider.update("download_and_upload_cache_table", values,
                                whereClause, whereArgs);
                        if (count == 0) {
                            Log.e(TAG, "update md5 db fail");
                        }
                    } else {
                        Log.d(TAG, "saveFileToCache insert md5");
                        long indexCache = mDBProvider.insert("download_and_upload_cache_table", values);
                        if (indexCache < 0) {
                            Log.e(TAG, "insert md5 db fail");
                        }
                    }
                    // Large files end here, with no directory checks, eviction or copy.
                    return;
                }

                Log.d(TAG, "begin to saveFileToCache");
                // A null directory is created. A missing directory is recreated and the table
                // cleared, since no listed file can still exist. An existing directory is trimmed
                // by eviction before the new file is added.
                if (cacheDir == null) {
                    creatCacheDir();
                } else if (!cacheDir.exists()) {
                    if (!cacheDir.mkdirs()) {
                        Log.e(TAG, "cacheDir is not created, return");
                        return;
                    }
                    Log.d(TAG, "cacheDir is created, clear cache db");
                    mDBProvider.delete("download_and_upload_cache_table", null, null);
                } else {
                    startClearOldFile();
                }

                //get last cache path
                String indexCache = null;
                String whereClause = "(url_src = ?)";
                String[] whereArgs = {
                        url_src
                };
                // Only whether column 7 of the first row is non-null is used, to choose between
                // update and insert. A row whose value there is null is handled as absent.
                Cursor cur = mDBProvider.query("download_and_upload_cache_table", ConstantValue
                        .mCols_Cache, whereClause, whereArgs, null, null, null);
                if (cur != null) {
                    while (cur.moveToNext()) {
                        indexCache = cur.getString(7);
                        break;
                    }
                    if (cur != null) {
                        cur.close();
                    }
                }


                // The cache file is named after taskId inside cacheDir, and this path replaces the
                // row's file_path.
                final String cachePath = cacheDir.getAbsolutePath() +
                        File.separator + taskId;
                ContentValues values = new ContentValues();
                values.put("url_src", url_src);
                values.put("file_path", cachePath);
                values.put("file_size", size);
                values.put("last_modify_date", last_modify_date);
                values.put("storage_type", storageType);
                values.put("file_name", fileName);

                Log.d(TAG, "saveFileToCache last_modify_date: " + last_modify_date +
                        "    cachePath:" + cachePath + "    url_src:" + url_src);
                // The row is written before the copy, so a table failure aborts without copying.
                // If the copy then fails, the row points at a missing file, and getCacheFilePath
                // later removes it.
                if (indexCache != null) {
                    Log.d(TAG, "saveFileToCache update");

                    int count = mDBProvider.update("download_and_upload_cache_table", values,
                            whereClause, whereArgs);
                    if (count == 0) {
                        Log.e(TAG, "update db fail");
                        return;
                    }
                } else {
                    Log.d(TAG, "saveFileToCache insert");
                    long index = mDBProvider.insert("download_and_upload_cache_table", values);
                    if (index < 0) {
                        Log.e(TAG, "insert db fail");
                        return;
                    }
                }
                saveCache(srcfile, cachePath);
            }
        }
    }

    /**
     * Returns the SHA-512 digest of the file as uppercase hex (128 characters), or null on any
     * exception. The file is read in 256 KB chunks.
     */
    private String getFileMD5(String inputFile) {
        Log.d(TAG, "getFileMD5 inputFile:" + inputFile);
        DigestInputStream input = null;
        final int BUFFER_SIZE = 256 * 1024;
        byte[] checksum;
        String md5code = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            input = new DigestInputStream(new FileInputStream(new File(inputFile)), md);

            byte[] buff = new byte[BUFFER_SIZE];
            // The empty loop body is intended: reading through DigestInputStream feeds every byte
            // into the digest.
            while (input.read(buff) > 0)
                ;
            checksum = input.getMessageDigest().digest();
            md5code = byteArrayToHex(checksum);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.toString());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            // If opening the file failed, input is still null and close throws; that exception is
            // swallowed here.
            try {
                input.close();
                input = null;
            } catch (Exception e) {
            }
        }

        return md5code;
    }

    /**
     * Writes two hex characters per byte, high nibble first. The & 0xf mask cancels sign
     * extension: byte -1 (0xFF) shifted as an int gives 0x0FFFFFFF, and masked it gives 15, so
     * "FF".
     */
    private String byteArrayToHex(byte[] byteArray) {
        char[] hexDigits = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };
        char[] resultCharArray = new char[byteArray.length * 2];
        int index = 0;
        for (byte b : byteArray) {
            resultCharArray[index++] = hexDigits[b >>> 4 & 0xf];
            resultCharArray[index++] = hexDigits[b & 0xf];
        }
        return new String(resultCharArray);
    }

    /**
     * With isUpdate true the task stores the new request_counter for the URL. With false it
     * deletes that URL's row and ignores the counter.
     */
    public class UpdateCacheDBTask implements Runnable {
        private String src_url;
        private int iRequestCounter;
        private boolean isUpdate;

        public UpdateCacheDBTask(String src_url, int iRequestCounter, boolean isUpdate) {
            this.src_url = src_url;
            this.iRequestCounter = iRequestCounter;
            this.isUpdate = isUpdate;
        }

        @Override
        public void run() {

            String whereClause = "(url_src = ?)";
            String[] whereArgs = {
                    src_url
            };
            if (isUpdate) {
                ContentValues cv = new ContentValues();
                cv.put("request_counter", iRequestCounter);
                int count = mDBProvider.update("download_and_upload_cache_table", cv, whereClause,
                        whereArgs);
                // A missing row is only logged. The counter is lost but nothing else changes.
                if (count == 0) {
                    Log.e(TAG, "GetCacheFilePathTask update db iRequestCounter:" + iRequestCounter);

                }
            } else {
                mDBProvider.delete("download_and_upload_cache_table", whereClause, whereArgs);
            }
        }
    }

    /**
     * Clears every row but leaves the files. creatCacheDir queues this task when it has just
     * created an empty directory.
     */
    public class DeleteCacheDB implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "DeleteCacheDB run");
            mDBProvider.delete("download_and_upload_cache_table", null, null);
        }
    }

    /**
     * Removes cacheDir itself as well. The next small save finds the directory missing, recreates
     * it and clears the table.
     */
    public class DeleteAllFileInCacheDB implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "DeleteAllFileInCacheDB run");
            delete(cacheDir);
        }
    }
}
