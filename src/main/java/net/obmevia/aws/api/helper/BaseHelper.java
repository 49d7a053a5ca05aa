/*
 * Sends one XML API request and parses its reply. A subclass supplies the URL, an optional body
 * and an empty response object. process asks for them in that order, opens the reply stream
 * through send, parses the XML document and hands its root element to the response. send sets the
 * timeouts and the session cookie on every call, and the static encode and element helpers build
 * query values and body parts for subclasses.
 */
package net.obmevia.aws.api.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiCookies;
import net.obmevia.aws.api.entity.ApiResponse;
import net.obmevia.aws.api.exception.APIException;

/**
 * One request of the XML API. process sends it (a POST of getBody, or a GET when that is null)
 * and parses the XML reply into createResponse(). A reply other than HTTP 200 throws
 * APIException with that status; a request that reaches no server throws it with 1000.
 */
public abstract class BaseHelper {
    protected abstract String getUrl(ApiConfig apiCfg);

    /**
     * The default null makes process send a GET; a subclass that returns a body gets a POST.
     */
    protected String getBody(ApiConfig apiCfg) {
        return null;
    }

    protected abstract ApiResponse createResponse();

    public ApiResponse process(ApiConfig apiCfg) throws APIException {
        ApiResponse response = createResponse();
        InputStream in = send(getUrl(apiCfg), getBody(apiCfg));
        try {
            // The stream is closed in finally, whatever parsing does. If send throws, no stream
            // exists and none of this runs.
            response.parse(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement());
        } catch (IOException e) {
            // A read failure during parsing counts as unreachable (1000). A parse or configuration
            // error, or any other exception from the response's parse, gives 999.
            throw new APIException(1000, e.toString());
        } catch (Exception e) {
            throw new APIException(999, e.toString());
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return response;
    }

    static InputStream send(String url, String body) throws APIException {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each give up after 30 seconds, which surfaces as an
            // IOException and so as status 1000.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            // ApiCookies' static fields are read on every call, so a changed session id takes
            // effect on the next request.
            conn.setRequestProperty("Cookie", "sid=" + ApiCookies.sid + ";c=" + ApiCookies.c_ClientType
                    + ";v=" + ApiCookies.v_ClientVersion + ";");
            if (body != null) {
                // Enabling output makes HttpURLConnection send a POST. The body is written in full
                // and the output closed before the status is read.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode sends the request and waits for the status line.
            int code = conn.getResponseCode();
            // Only 200 succeeds; a 201 or 204 is thrown just like a 404, and the connection is
            // dropped before throwing.
            if (code != 200) {
                conn.disconnect();
                throw new APIException(code, "HTTP " + code + " from " + url);
            }
            // The caller owns the returned stream and must close it.
            return conn.getInputStream();
        } catch (IOException e) {
            // An APIException thrown above is not an IOException, so it passes through unchanged.
            throw new APIException(1000, e.toString());
        }
    }

    static String encode(String value) {
        try {
            // This is form encoding, so a space becomes "+" and "/" becomes "%2F". Java requires
            // UTF-8 support, so the catch does not run in practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An element with text that is escaped for XML; a null value gives an empty element. */
    static String element(String tag, Object value) {
        // Ampersands are replaced first so that the entities added for < and > are not escaped
        // again: "a<b&c" becomes "a&lt;b&amp;c". Quotes stay as they are, and the tag is inserted
        // as given.
        String text = value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;");
        return "<" + tag + ">" + text + "</" + tag + ">";
    }
}
