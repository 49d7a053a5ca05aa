/*
 * Adds no behaviour: it passes a null client so HcRequest builds its own with 30-second timeouts,
 * and the default POST carries the body.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.UserContext;

import org.apache.http.HttpEntity;

/**
 * A POST with an XML body to the device manager (the /aae/ requests).
 */
public abstract class HcAaeRequest<T> extends HcRequest<T> {
	public HcAaeRequest(UserContext context, String url, HttpEntity body) {
		super(null, context, url, body);
	}
}
