/*
 * Runs as a background user task on one connection. It gets the connection's API config, resolves
 * the target folder, then asks the search server for results one page at a time. Each page is
 * turned into FileObj entries, written into the same MsgObj and sent before the next request. Any
 * failure ends the loop, marks the reply as the last page and sends one error reply, and 6004
 * takes precedence whenever the task was cancelled.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsSearchFile;
import com.teltario.service.cloudstorage.homecloud.utils.XmlResponseHandler;

import java.io.IOException;
import java.util.List;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.Attribute;
import net.obmevia.aws.api.entity.EntryInfo;
import net.obmevia.aws.api.entity.GetMySyncFolderResponse;
import net.obmevia.aws.api.entity.SqlQueryResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.GetMySyncFolderHelper;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Searches the device with the request's JSON argument under the path's folder, or under
 * MySyncFolder when there is no path or it is "root". Each page of up to 200 entries is sent as
 * its own reply, numbered from 1; the last one has endPage set.
 */
public class SearchFile extends UserConnectionTask {
	private static final String tag = "SearchFile.java";
	private static final int PAGE_SIZE = 200;

	public SearchFile(UserContext usercontext, MsgObj msgobj, Messenger replyto, HcConnection connection) {
		super(usercontext, msgobj, replyto, connection);
	}

	@Override
	int getResponseType() {
		return 115;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		int errCode = 0;
		try {
			ApiConfig apiCfg = getHcConnection().getApiConfig(false);
			if (apiCfg == null) {
				// With no config it reports 6004 if cancelled, else 6005, but always returns 6005.
				sendErrorMessage(isCancelled() ? 6004 : 6005);
				return 6005;
			}
			MsgObj.FileObj path = getMsgObj().getFileObjPath();
			String folderId = path == null ? null : path.getFileId();
			if (folderId == null || folderId.equals("root")) {
				GetMySyncFolderResponse rsp = (GetMySyncFolderResponse) new GetMySyncFolderHelper().process(apiCfg);
				// A failed MySyncFolder lookup sets errCode, which makes endPage true below, so no
				// search runs and the error is sent after the loop.
				errCode = HcAwsErrorCoverter.converter(rsp.getStatus());
				folderId = rsp.getId();
			}
			int offset = 0;
			int pageNum = 0;
			boolean endPage = errCode != 0;
			while (!endPage) {
				HttpResponse response = new getAwsSearchFile(getUserContext(), apiCfg.searchServer, apiCfg.token,
						getUserContext().getUserId(), getMsgObj().getArgument(), String.valueOf(offset), folderId).execute();
				// Any HTTP status other than 200 stops paging with 999.
				if (response.getStatusLine().getStatusCode() != 200) {
					errCode = 999;
					break;
				}
				SqlQueryResponse page = new SqlQueryResponse();
				// Unparseable XML makes handleResponse return null; getDocumentElement then throws
				// and the RuntimeException branch records 999.
				page.parse(XmlResponseHandler.INSTANCE.handleResponse(
						EntityUtils.toString(response.getEntity())).getDocumentElement());
				errCode = HcAwsErrorCoverter.converter(page.getStatus());
				if (errCode != 0)
					break;
				List<EntryInfo> entries = page.getEntryList();
				MsgObj.FileObj[] files = new MsgObj.FileObj[entries.size()];
				for (int i = 0; i < files.length; i++) {
					EntryInfo entry = entries.get(i);
					// Kind 2 is treated as a file and every other kind as a directory; directories
					// get size 0 and "DWR", files get "-WR".
					boolean isDirectory = entry.getKind().getInt() != 2;
					Attribute attribute = entry.getAttribute();
					long modifyTime = 0;
					if (attribute != null && attribute.getLastwritetime() != null)
						modifyTime = (long) (Double.valueOf(attribute.getLastwritetime()) * 1000);
					files[i] = new MsgObj.FileObj(entry.getRawentryname(), "", isDirectory,
							isDirectory ? 0 : entry.getSize(), modifyTime, isDirectory ? "DWR" : "-WR", false);
					files[i].setFileId(entry.getId());
					files[i].setParentId(entry.getParent());
				}
				offset += PAGE_SIZE;
				// Offset is the next page's start, so with a total of 450 the offsets reach 200,
				// 400 and 600 and only the third page has endPage; a total of 0 still sends one
				// empty page.
				endPage = page.getTotal() <= offset;
				getMsgObj().setFileObjFiles(files);
				getMsgObj().setPageNum(++pageNum);
				getMsgObj().setEndPage(endPage);
				// Checked after the page is built but before it is sent, so a cancelled task never
				// sends that page.
				if (isCancelled()) {
					sendErrorMessage(6004);
					return 6004;
				}
				sendCallbackMessage(1);
			}
		} catch (HcOperationException e) {
			// Code 206, a network failure from HcRequest, is reported as 6005; other codes pass
			// through unchanged.
			errCode = e.getErrCode() == 206 ? 6005 : e.getErrCode();
		} catch (APIException e) {
			errCode = 6005;
		} catch (IOException e) {
			errCode = 6005;
		} catch (RuntimeException e) {
			Log.e(tag, e.toString());
			errCode = 999;
		}
		if (errCode != 0) {
			getMsgObj().setEndPage(true);
			sendErrorMessage(isCancelled() ? 6004 : errCode);
		}
		return errCode;
	}
}
