/*
 * Flattens a set of local paths into a list of every file and non-hidden directory under them,
 * plus the total byte size of the files. The two public overloads turn plain path strings or
 * MsgObj.FileObj full paths into File objects. Both then share one recursive walk that appends
 * into a single result object.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.File;
import java.util.ArrayList;

public class ExpandLocalFile {
    private final static String TAG = "ExpandLocalFile.java";
    private static final boolean DBG = MgrLog.DBG;

    public static class ExpandLocalFilesInfo {
        public ArrayList<File> expandfiles;
        /**
         * Sum of File.length over plain files only. Directories add nothing themselves, and a path
         * that does not exist adds 0.
         */
        public double totalSize;

        public ExpandLocalFilesInfo() {
            expandfiles = new ArrayList<File>();
            totalSize = 0;
        }
    }

    /**
     * An empty array yields an empty result. A null array throws at copyFiles.length.
     */
    public static ExpandLocalFilesInfo expandLocalFiles(String[] copyFiles) {
        File[] files = new File[copyFiles.length];
        for (int i = 0; i < copyFiles.length; i++) {
            files[i] = new File(copyFiles[i]);
        }

        ExpandLocalFilesInfo result = new ExpandLocalFilesInfo();

        return expandLocalFiles(files, result);
    }

    public static ExpandLocalFilesInfo expandLocalFiles(MsgObj.FileObj[] copyFiles) {
        File[] files = new File[copyFiles.length];
        for (int i = 0; i < copyFiles.length; i++) {
            files[i] = new File(copyFiles[i].getFullPath());
        }
        ExpandLocalFilesInfo result = new ExpandLocalFilesInfo();
        return expandLocalFiles(files, result);
    }

    private static ExpandLocalFilesInfo expandLocalFiles(File[] files,
                                                         ExpandLocalFilesInfo result) {
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (DBG)
                    Log.d(TAG, "ExpandLocalFilesInfo name:" + name + " file.isDirectory():" +
                            file.isDirectory());
                // skip hidden directories (names starting with '.')
                if (name != null && name.length() != 0 && file.isDirectory()) {
                    if (DBG)
                        Log.d(TAG, "ExpandLocalFilesInfo name.startsWith " + name.startsWith("."));
                    if (name.startsWith(".")) {
                        continue;
                    }
                }
                // Each directory is added before its contents, so a parent always appears ahead of
                // its children. Hidden plain files are kept; only hidden directories are skipped.
                result.expandfiles.add(file);
                if (!file.isDirectory()) {
                    result.totalSize += file.length();
                } else {
                    // An unreadable directory returns null from listFiles, and the null check
                    // above turns that into a no-op.
                    expandLocalFiles(file.listFiles(), result);
                }
            }
        }
        return result;
    }

}
