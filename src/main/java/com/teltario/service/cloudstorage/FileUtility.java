/*
 * Static helpers for local file work behind the cloud-storage service: walking folders to total
 * their sizes, streaming a copy while reporting progress through a Messenger, deriving a
 * non-clashing "name(n)" file name, and reading extensions, permission flags and MIME types. The
 * copy methods share a CopyFileInfo whose running size and timestamp carry across successive
 * copyFile calls, so one progress total can span several files.
 */
package com.teltario.service.cloudstorage;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtility {

    private static final String TAG = "FileUtility";

    /**
     * Progress state passed through copyFile: mCopySize grows by every byte written,
     * mCopyTotalSize is only read when reporting, and mTime holds the last report time in
     * milliseconds.
     */
    public static class CopyFileInfo {
        public double mCopySize;
        public double mCopyTotalSize;
        public long mTime;
        public String mCopyNotificationInfo;
        public String mConnectedDeviceName;
        public String mCopyDst;

        public CopyFileInfo(double _mCopySize, double _mCopyTotalSize,
                long _mTime) {
            mCopySize = _mCopySize;
            mCopyTotalSize = _mCopyTotalSize;
            mTime = _mTime;
        }

        public void setCopyDst(String copyDst){
        	mCopyDst = copyDst;
        }
        
        public void setConnectedDeviceName(String connectedDeviceName){
        	mConnectedDeviceName = connectedDeviceName;
        }

        public void setCopyNotificationInfo(String copyNotificationInfo){
        	mCopyNotificationInfo = copyNotificationInfo;
        }
    }

    public static class ExpandFilesInfo {
        public double totalSize;
        public ArrayList<File> expandfiles;

        public ExpandFilesInfo() {
            expandfiles = new ArrayList<File>();
            totalSize = 0;
        }
    }

    /**
     * Depth-first: each entry is added before its contents, directories included, but only regular
     * files add to totalSize. A folder whose listFiles returns null, such as an unreadable one, is
     * skipped without error.
     */
    private static ExpandFilesInfo expandFiles(File[] files,
            ExpandFilesInfo result) {
        if (files != null) {
            for (File file : files) {
                result.expandfiles.add(file);
                if (!file.isDirectory()) {
                    result.totalSize += file.length();
                } else {
                    expandFiles(file.listFiles(), result);
                }
            }
        }
        return result;
    }

    public static ExpandFilesInfo expandFiles(String[] copyFiles) {
        File[] files = new File[copyFiles.length];
        for (int i = 0; i < copyFiles.length; i++) {
            files[i] = new File(copyFiles[i]);
        }
        ExpandFilesInfo result = new ExpandFilesInfo();
        return expandFiles(files, result);
    }

    public static ExpandFilesInfo expandFiles(MsgObj.FileObj copyFiles[]) {
        File[] files = new File[copyFiles.length];
        for (int i = 0; i < copyFiles.length; i++) {
            files[i] = new File(copyFiles[i].getFullPath());
        }
        ExpandFilesInfo result = new ExpandFilesInfo();
        return expandFiles(files, result);
    }

    /**
     * Adds the byte count of each file under the folder to fileInfo[0] and the file count to
     * fileInfo[1], recursing into subfolders. The recursive call fills and returns the same array,
     * so the assignment stores the already updated total. Callers must pass an array of at least
     * two elements, normally zeroed.
     */
    public static double[] calculateFolder(File file, double[] fileInfo) {
        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (!files[i].isDirectory()) {
                    fileInfo[0] += files[i].length();
                    fileInfo[1]++;
                } else {
                    fileInfo[0] = calculateFolder(files[i], fileInfo)[0];
                }
            }
        }

        return fileInfo;
    }

    public static CopyFileInfo copyFile(InputStream inputStream, OutputStream out,
            long fileSize) throws IOException {
        // Starts with mTime 0, so the first chunk passes the 2-second check, but with null
        // messengers no progress is sent.
        CopyFileInfo copyInfo = new CopyFileInfo(0.0, 0.0, 0);
        return copyFile(inputStream, out, fileSize, copyInfo, null, null, null, -1);
    }

    /**
     * @param inputStream
     *            : from InputSream(File not exist in this device)
     * @param out
     *            : from FileOutputStream(File not exist in connected device)
     * @param fileSize
     *            : this size of copy file
     * @param copyInfo
     *            : this information has mCopySize and mCopyTotalSize for
     *            calculate the size if return Object over a copy task
     * @param msgObj
     *            : for reply to instrument
     * @param replyTo
     *            : for reply to instrument
     * @param service
     *            : for reply to instrument
     * @param action
     *            : for reply to instrument
     * @return copyInfo: this information has mCopySize and mCopyTotalSize for
     *         calculate the size
     * @throws IOException
     */
    //for copy
    public static CopyFileInfo copyFile(InputStream inputStream, OutputStream out,
            long fileSize, CopyFileInfo copyInfo, MsgObj msgObj,
            Messenger replyTo, Messenger service, int action) throws IOException {
        byte[] buf = new byte[1024];
        long totalSize = 0;
        int bufSize = 1024;

        // Small files read only fileSize bytes per call, e.g. a 300-byte file reads with length
        // 300; a zero size skips the loop entirely.
        if (fileSize - bufSize <= 0) {
            bufSize = (int) fileSize;
        }

        // Stops at fileSize bytes or at end of stream, whichever comes first, so a shorter stream
        // ends the copy early without an error and mCopySize counts only what was really written.
        while (totalSize < fileSize) {
            int len = inputStream.read(buf, 0, bufSize);
            if (len == -1) {
                break;
            }
            totalSize = totalSize + len;
            copyInfo.mCopySize = copyInfo.mCopySize + len;
            out.write(buf, 0, len);

            // Update copy progress each 2 seconds
            if ((System.currentTimeMillis() - copyInfo.mTime) > 2000) {
                copyInfo.mTime = System.currentTimeMillis();

                // Progress is sent only when msgObj, replyTo and service are all given; the
                // message carries msgObj with result code 2 and the current and total sizes, under
                // the caller's action code. A dead target is logged and the copy continues.
                if (msgObj != null && replyTo != null && service != null) {
                    msgObj.setResultCode(2);
                    msgObj.setCopyProgress(copyInfo.mCopySize,
                            copyInfo.mCopyTotalSize);

                    Message message = Message.obtain(null, action, msgObj);
                    message.replyTo = replyTo;
                    try {
                        service.send(message);
                    } catch (RemoteException e) {
                        Log.w(TAG, "the target Handler no longer exists and can't send message");
                    }
                }
            }
        }

        MyLog.d(TAG, "CopyFile : TotalSize = " + totalSize, true);

        return copyInfo;
    }


    /**
     * Splits off the extension, then bumps a trailing "(n)" or appends "(1)": "/a/photo.jpg" gives
     * "/a/photo(1).jpg" and "photo(3).jpg" gives "photo(4).jpg". The pattern requires n to start
     * with 1-9, so "x(0)" becomes "x(0)(1)"; a number beyond int range makes parseInt throw
     * NumberFormatException.
     */
    public static String getNextAvailableFileName(String pathname) {
        int lastdot = pathname.lastIndexOf('.');
        int lastslash = pathname.lastIndexOf(File.separatorChar);

        if (lastdot < lastslash) {
            lastdot = -1; // '.' is a part of parent directory name, not a
                          // extension
        }

        String name;
        String extname;

        if (lastdot >= 0) {
            name = pathname.substring(0, lastdot);
            extname = pathname.substring(lastdot);
        } else {
            name = pathname;
            extname = "";
        }

        Pattern pat = Pattern.compile("(.*\\()([1-9][0-9]*)(\\))$");
        Matcher matcher = pat.matcher(name);

        if (matcher.find()) {
            int value = Integer.parseInt(matcher.group(2));
            name = matcher.replaceAll("$1" + Integer.toString(value + 1) + "$3");
        } else {
            name += "(1)";
        }

        return name + extname;
    }



    /**
     * True only for a directory holding at least one non-hidden subdirectory; plain files inside
     * it do not count.
     */
    public static boolean hasChild(File file) {
        boolean hasChild = false;
        if (file.isDirectory()) {
            if (file.listFiles() != null) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isDirectory() && !f.isHidden()) {
                            hasChild = true;
                            break;
                        }
                    }
                }
            }
        }
        return hasChild;
    }

    // Function name: getExtensiontName()
    // Purpose: get file extension
    // Parameters: File object
    //                       
    // Return value: (String) Extension
    public static String getExtensiontName(File file) {
        String name;
        int p;

        // Directories return their whole name (p = 0); files return the text after the last dot,
        // e.g. "a.tar.gz" gives "gz" and ".bashrc" gives "bashrc", or "" when there is no dot.
        if (file.isDirectory()) {
            p = 0;
        } else {
            p = file.getName().lastIndexOf('.');
            if (p < 0) {
                return "";
            } else {
                p += 1;
            }
        }
        name = file.getName().substring(p);
        return name;
    }

    // Function name: getAttrSimple()
    // Purpose: if file is folder or file can read or file can write then set char to output
    // Parameters: File object
    //                       
    // Return value: (String) Permission
    public static String getAttrSimple(File file) {
        // Starts with all three flags and replaces each one that does not apply with '-', e.g. a
        // readable, read-only file gives "-R-".
        String Perm = "DRW";
        if (!file.isDirectory()) {
            Perm = Perm.replace('D', '-');
        }

        if (!file.canRead()) {
            Perm = Perm.replace('R', '-');
        }

        if (!file.canWrite()) {
            Perm = Perm.replace('W', '-');
        }
        return Perm;
    }

    // Function name: getMimeType()
    // Purpose: get mimetype from type
    // Parameters: the file name with extension
    //                       
    // Return value: (String) mimetype
    public static String getMimeType(String fileName) {
        String mimeType = "";
        if (fileName == null) {
            return mimeType;
        }

        int p = fileName.lastIndexOf('.');

        if (p < 0) {
            return mimeType;
        }

        String ext = fileName.substring(p + 1).toLowerCase();
        // Lookup is by lowercased extension; MimeTypeMap returns null for an unknown extension, so
        // callers can get "" (null name or no dot) or null.
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mimeType;
    }
    
    // Function name: getMimeType()
    // Purpose: get mimetype from File.
    // Parameters: File object
    //    
    public static String getMimeType(File file) {
        String mimeType = null;
        if (mimeType == null) {
            // Uses getExtensiontName, so a directory is looked up by its full name.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtility.getExtensiontName(file));
        }
        return mimeType;
    }
}
