/*
 * Adds no behaviour: the null client makes HcRequest build a fresh one with 30-second timeouts,
 * and the inherited POST sends the body.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.UserContext;

import org.apache.http.HttpEntity;

/**
 * A POST with an XML body to the storage API of the home cloud device.
 */
public abstract class HcAwsRequest<T> extends HcRequest<T> {
	public HcAwsRequest(UserContext context, String url, HttpEntity body) {
		super(null, context, url, body);
	}
}
