/*
 * Four public fields with no constructor or checks; callers set and read them directly.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

/**
 * Plain field holder for the account a request runs for.
 */
public class AccountModel {
	public String AccountName;
	public String UserId;
	public int CloudType;
	public int MimeType;
}
