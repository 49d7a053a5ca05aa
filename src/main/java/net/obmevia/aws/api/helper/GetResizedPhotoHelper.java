/*
 * Fetches through GetVideoSnapshotHelper.image with parameters that name the file and the size
 * format, so it shares that URL scheme and that error handling.
 */
package net.obmevia.aws.api.helper;

import android.graphics.Bitmap;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.exception.APIException;

/**
 * Fetches a photo scaled to one of the service's size formats: 0 the largest, 1 up to 100
 * pixels, 2 up to 50, 3 up to 640, 4 up to 150.
 */
public class GetResizedPhotoHelper {
    private long fileId;
    private int sizeFormat;

    public GetResizedPhotoHelper(long fileId, int sizeFormat) {
        this.fileId = fileId;
        this.sizeFormat = sizeFormat;
    }

    public Bitmap process(ApiConfig apiCfg) throws APIException {
        // For file 42 and format 1 the text before encoding is "pfd=42,st=1". The format is not
        // checked, so any int is sent.
        return GetVideoSnapshotHelper.image(apiCfg, "/webrelay/getresizedphoto/",
                "pfd=" + fileId + ",st=" + sizeFormat);
    }
}
