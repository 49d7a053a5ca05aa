/*
 * Contract for the per-user connections: fetch by remote device id, close one, count them, or shut
 * all down.
 */
package com.teltario.service.cloudstorage.homecloud;

/**
 * One HcConnection per remote device of the user.
 */
public interface IConnectionManager {
	HcConnection getHcConnection(String remoteDeviceId);
	void exit();
	void closeConnection(String remoteDeviceId);
	int getConnectionCount();
}
