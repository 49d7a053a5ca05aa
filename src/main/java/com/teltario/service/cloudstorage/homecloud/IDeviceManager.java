/*
 * Contract for a component that loads HcDevice entries into a cache, reports whether a cache
 * exists and its time, looks up or refreshes single devices, fills caller-supplied lists, and
 * shuts down.
 */
package com.teltario.service.cloudstorage.homecloud;

import java.util.ArrayList;

public interface IDeviceManager {
	public void refresh(ArrayList<HcDevice> devices) throws HcOperationException;
	public boolean containCache();
	public long getCacheTime() ;
	public HcDevice[] getCachedDevices();
	public HcDevice getHcDevice(String deviceId, boolean refreshForce)
			throws HcOperationException;
	public void refreshDeviceState(HcDevice hcDevice)
			throws HcOperationException;
	public void getHcDeviceList(ArrayList<HcDevice> devices)
			throws HcOperationException;
	public void exit();
}
