/*
 * Parses an obtaintoken response into an access token plus relay hosts and account strings, and
 * turns them into an ApiConfig. parse needs status 0 and a non-empty token. Only then does
 * parseProperties read the other elements; otherwise the result carries no token and all
 * properties stay null. getApiConfig copies the values into a new ApiConfig. When a port is given,
 * it is added to the web, info and search hosts.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.utils.XmlResponseHandler;

import java.io.IOException;

import net.obmevia.aws.api.ApiConfig;

import org.w3c.dom.Document;

public class ObtainTokenResult extends HcRequestResult {
	private static final String TAG = "ObtainTokenResult";

	/**
	 * Shared instance with status 999 and a null token, returned when no document could be built.
	 */
	public final static ObtainTokenResult FAILED = new ObtainTokenResult(999,
			null, false);

	private String mToken;

	public String getToken() {
		return mToken;
	}

	private String mInfoRelay;
	public String getInfoRelay(){return mInfoRelay;}

	private String mFlieRelay;
	public String getFlieRelay() {return mFlieRelay; }

	private String mRssRelay;
	public String getRssRelay() {return mRssRelay; }

	private String mContentRelay;
	public String getContentRelay() {return mContentRelay; }

	private String mWebRelay;
	public String getWebRelay() {return mWebRelay; }

	private String mMediaRelay;
	public String getMediaRelay() {return mMediaRelay; }

	private String mSearchServer;
	public String getSearchServer() {return mSearchServer; }

	private String mJobRelay;
	public String getmJobRelay() {return mJobRelay; }

	/**
	 * This field, capacity and expire date have no getters and reach callers only through
	 * getApiConfig.
	 */
	private String mPackageDispaly;

	private String mCapacity;

	private String mExpireDate;

	private String mTeamFolderId;
	public String getTeamFolderId() {return mTeamFolderId;}

	private String mDiskFreeSpace;
	public String getDiskFreeSpace() {return mDiskFreeSpace;}

	private String mAdminAccount;
	public String getAdminAccount() {return mAdminAccount;}

	private ObtainTokenResult(int statusCode, String token, boolean bResult) {
		super(statusCode, bResult);
		mToken = token;
	}

	// Status code
	private final static String ELEMENT_STATUS = "status";
	private static final String ELEMENT_TOKEN = "token";

	private static final String ELEMENT_INFO_RELAY = "inforelay";
	private static final String ELEMENT_FILE_RELAY = "filerelay";
	private static final String ELEMENT_RSS_RELAY = "rssrelay";
	private static final String ELEMENT_CONTENT_RELAY = "contentrelay";
	private static final String ELEMENT_WEB_RELAY = "webrelay";
	private static final String ELEMENT_MEDIA_RELAY = "mediarelay";
	private static final String ELEMENT_SEARCH_SERVRE = "searchserver";
	private static final String ELEMENT_JOB_RELAY = "jobrelay";
	private static final String ELEMENT_PACKAGE_DISPLAY = "display";
	private static final String ELEMENT_CAPACITY = "capacity";
	private static final String ELEMENT_EXPIREDATE = "expire";
	private static final String ELEMENT_TEAMFOLDERID = "teamfolderid";
	private static final String ELEMENT_DISKFREESPACE = "diskfreespace";
	private static final String ELEMENT_ADMINACCOUNT = "teamadmin";

	public static ObtainTokenResult parse(String stringResponse)
			throws IOException {
		// the response carries the access token, so only its length is logged
		Log.d(TAG,"ObtainTokenResult parse stringResponse length="
				+ (stringResponse != null ? stringResponse.length() : 0));
		ObtainTokenResult ret = null;
		Document document = XmlResponseHandler.INSTANCE
				.handleResponse(stringResponse);
		if (document != null) {
			int status = -1;
			try {

				String statusString = XmlResponseHandler.INSTANCE
						.getStringElement(document, ELEMENT_STATUS);
				status = Integer.parseInt(statusString);
			} catch (Exception e) {
				// A missing or non-numeric status is rethrown as an IOException, so no result is
				// built.
				throw new IOException(e.getLocalizedMessage());
			}

			// The token is read whatever the status is, but it is kept only when the check below
			// passes.
			String token = XmlResponseHandler.INSTANCE.getStringElement(
					document, ELEMENT_TOKEN);

			// Status 0 alone is not enough: a null or empty token also gives an unsuccessful
			// result with no token and no properties.
			if (status == 0 && token != null && token.length() > 0) {
				ret = new ObtainTokenResult(status, token, true);
				ret.parseProperties(document);
			} else {
				ret = new ObtainTokenResult(status, null, false);
			}
		} else {
			ret = FAILED;
		}
		return ret;
	}

	/**
	 * Each element is looked up independently in the whole document. The file, rss, content, media
	 * and job relays are stored here but are never copied into ApiConfig.
	 */
	private void parseProperties(Document doc)
	{
		mInfoRelay = XmlResponseHandler.INSTANCE.getStringElement(
				doc, ELEMENT_INFO_RELAY);

		mFlieRelay = XmlResponseHandler.INSTANCE.getStringElement(
				doc, ELEMENT_FILE_RELAY);

		mRssRelay = XmlResponseHandler.INSTANCE.getStringElement(
				doc, ELEMENT_RSS_RELAY);

		mContentRelay = XmlResponseHandler.INSTANCE.getStringElement(
				doc, ELEMENT_CONTENT_RELAY);

		mWebRelay = XmlResponseHandler.INSTANCE.getStringElement(
				doc, ELEMENT_WEB_RELAY );

		mMediaRelay = XmlResponseHandler.INSTANCE.getStringElement(
				doc, ELEMENT_MEDIA_RELAY );

		mSearchServer = XmlResponseHandler.INSTANCE.getStringElement(
				doc, ELEMENT_SEARCH_SERVRE );

		mJobRelay  = XmlResponseHandler.INSTANCE.getStringElement(
				doc, ELEMENT_JOB_RELAY );

		mPackageDispaly = XmlResponseHandler.INSTANCE.getStringElement(
				doc, ELEMENT_PACKAGE_DISPLAY );

		mCapacity = XmlResponseHandler.INSTANCE.getStringElement(
				doc, ELEMENT_CAPACITY );

		mExpireDate  = XmlResponseHandler.INSTANCE.getStringElement(
				doc, ELEMENT_EXPIREDATE );

		mTeamFolderId = XmlResponseHandler.INSTANCE.getStringElement(
				doc, ELEMENT_TEAMFOLDERID );

		mDiskFreeSpace = XmlResponseHandler.INSTANCE.getStringElement(
				doc, ELEMENT_DISKFREESPACE );

		mAdminAccount  = XmlResponseHandler.INSTANCE.getStringElement(
				doc, ELEMENT_ADMINACCOUNT );
	}

	/**
	 * A null or empty port selects the branch that copies values unchanged. The token is copied in
	 * both branches and is null for unsuccessful results.
	 */
	public ApiConfig getApiConfig(String aws_port)
	{
		ApiConfig apiConfig = new ApiConfig();
		if(aws_port != null && aws_port.length() > 0)
		{
		apiConfig.token = mToken;
		// For web relay "w1" and port "8080" this yields "w1:8080".
		apiConfig.webRelay = mWebRelay + ":" + aws_port;
		// Every "/" gets the port put before it: "i1/api" becomes "i1:8080/api", while "i1/a/b"
		// becomes "i1:8080/a:8080/b" because replace changes all matches.
		apiConfig.infoRelay = mInfoRelay.replace("/", ":"+aws_port+"/");
		apiConfig.searchServer = mSearchServer + ":" + aws_port;
		apiConfig.packageDisplay = mPackageDispaly;
		apiConfig.capacity = mCapacity;
		apiConfig.expireDate = mExpireDate;
		apiConfig.teamFolderId = mTeamFolderId;
		apiConfig.diskFreeSpace = mDiskFreeSpace;
		apiConfig.teamAdmin = mAdminAccount;

		}
		else
		{
			// Without a port, every host is passed through exactly as parsed.
			apiConfig.token = mToken;
			apiConfig.webRelay = mWebRelay;
			apiConfig.infoRelay = mInfoRelay;
			apiConfig.searchServer=mSearchServer;
			apiConfig.packageDisplay=mPackageDispaly;
			apiConfig.capacity=mCapacity;
			apiConfig.expireDate=mExpireDate;
			apiConfig.teamFolderId=mTeamFolderId;
			apiConfig.diskFreeSpace=mDiskFreeSpace;
			apiConfig.teamAdmin=mAdminAccount;
		}

		// Only endpoints and account fields are logged here; the token is not.
		Log.d(TAG,"apicfg.webRelay    ="+apiConfig.webRelay);
		Log.d(TAG,"apicfg.infoRelay   ="+apiConfig.infoRelay);
		Log.d(TAG,"apicfg.searchServer="+apiConfig.searchServer);
		Log.d(TAG,"apicfg.teamFolderId="+apiConfig.teamFolderId);
		Log.d(TAG,"apicfg.diskFreeSpace="+apiConfig.diskFreeSpace);
		Log.d(TAG,"apicfg.teamAdmin = "+apiConfig.teamAdmin);

		return apiConfig;
	}

}
