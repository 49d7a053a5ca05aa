/*
 * Gets a video's still image through image, a method also used by GetResizedPhotoHelper. image
 * builds a GET URL from the web relay, the api path, the token and the encoded parameters. It
 * sends the request with BaseHelper.send and decodes the stream into a Bitmap.
 */
package net.obmevia.aws.api.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiCookies;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.utility.Base64;

/**
 * Fetches a still image of a video.
 */
public class GetVideoSnapshotHelper {
    private long fileId;

    public GetVideoSnapshotHelper(long fileId) {
        this.fileId = fileId;
    }

    public Bitmap process(ApiConfig apiCfg) throws APIException {
        return image(apiCfg, "/webrelay/getvideosnapshot/", "fi=" + fileId);
    }

    /** GETs the image named by the Base64 of params under the web relay's api path. */
    static Bitmap image(ApiConfig apiCfg, String api, String params) throws APIException {
        // Base64 text may hold +, / and =, so it is URL-encoded to stay one path segment. For
        // example, "fi=7" is Base64-encoded, then escaped, then given the .jpg suffix.
        InputStream in = BaseHelper.send("https://" + apiCfg.webRelay + api + apiCfg.token + "/"
                + BaseHelper.encode(Base64.encodeToBase64String(params)) + ".jpg?dis=" + ApiCookies.sid, null);
        try {
            // BitmapFactory returns null when the bytes do not decode as an image, so process can
            // return null without an exception. Unreachable servers and non-200 replies throw from
            // send instead.
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
