/*
 * Mutable record filled one field at a time by the add methods while a listing is parsed, then
 * read back through the getters.
 */
package com.teltario.service.cloudstorage.homecloud.request;

/**
 * One device profile of the profile listing. Status: 0 offline, 1 idle, 2 online, 4 NIC alive.
 */
public class DeviceNode {
	private String mId;
	/**
	 * 0 until addStatus is called.
	 */
	private int mStatus;
	private String mName;
	private String mService;
	private String mNat;
	private String mDesc;
	private String mIp;

	public DeviceNode() {
	}

	public void addID(String id) { mId = id; }

	/**
	 * Trims before parsing, so " 2 " gives 2; a non-numeric value throws NumberFormatException and
	 * leaves the old status in place.
	 */
	public void addStatus(String status) { mStatus = Integer.parseInt(status.trim()); }

	public void addName(String name) { mName = name; }

	public void addService(String service) { mService = service; }

	public void addNat(String nat) { mNat = nat; }

	public void addDesc(String desc) { mDesc = desc; }

	public void addIp(String ip) { mIp = ip; }

	public String getID() { return mId; }

	public int getStatus() { return mStatus; }

	public String getName() { return mName; }

	public String getService() { return mService; }

	public String getNat() { return mNat; }

	public String getDesc() { return mDesc; }

	public String getIp() { return mIp; }
}
