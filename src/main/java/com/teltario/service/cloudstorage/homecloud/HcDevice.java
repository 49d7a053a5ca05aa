/*
 * Snapshot of one attachable device, built only through createInstance from an AttachableArea and
 * its matching DeviceNode. The factory copies owner, host and access code from the area, and
 * identity, status and network details from the node, then stamps both timestamps with the same
 * value. Afterwards only the status can change, and each change also moves the last-refresh time.
 */
package com.teltario.service.cloudstorage.homecloud;

import com.teltario.service.cloudstorage.homecloud.request.AttachableArea;
import com.teltario.service.cloudstorage.homecloud.request.DeviceNode;

/**
 * This class is designed to hold the relevant device information.
 *
 */
public class HcDevice {

    private String mOwnerUserId;

    private String mAttachableAreaId;

    private String mDeviceManagerHost;
    private String mAccessCode;
    // GUID
    private String mAreaUuid;
    private String mDeviceID;
    private int mDevicestatus;
    private String mDeviceName;
    // Device's Service: multimedia, file system
    private String mDeviceService;
    // Device's Nat
    private String mDeviceNat;
    // Device's Desc
    private String mDeviceDesc;
    // Device's IP
    private String mDeviceIp;
    private long mModifiedTime;
    private long mLastRefreshTime;

    /**
     * Private so every instance comes from createInstance and has passed its checks.
     */
    private HcDevice(){}

    /**
     * @param area
     * @param deviceNode
     * @param modifiedTime
     * @return if return null, you shouldn't use it.
     */

    public static HcDevice createInstance(AttachableArea area , DeviceNode deviceNode, long modifiedTime){
        HcDevice d = null;
        // Requires both inputs, a non-empty area GUID and access code, a non-null node ID, and
        // that the node ID equals the area GUID; for example area GUID "a1" with node ID "a2"
        // fails the check and the method returns null.
        if(area != null && deviceNode != null && area.getAreaGuid() != null && deviceNode.getID() != null && area.getAreaGuid().length() != 0 && area.getAccessCode() != null && area.getAccessCode().length() != 0 && area.getAreaGuid().equals(deviceNode.getID())){
            d = new HcDevice();
            d.mOwnerUserId = area.getOwnerUserId();
            d.mAttachableAreaId = area.getAttachableAreaId();
            d.mDeviceManagerHost = area.getDeviceManagerHost();
            d.mAccessCode = area.getAccessCode();
            d.mAreaUuid = area.getAreaGuid();
            d.mDeviceID = deviceNode.getID();
            d.mDevicestatus = deviceNode.getStatus();
            d.mDeviceName = deviceNode.getName();
            d.mDeviceService = deviceNode.getService();
            d.mDeviceNat = deviceNode.getNat();
            d.mDeviceDesc = deviceNode.getDesc();
            d.mDeviceIp = deviceNode.getIp();
            d.mModifiedTime = modifiedTime;
            // Both times start equal; only setStatus later advances the refresh time.
            d.mLastRefreshTime = modifiedTime;
        }
        return d;
    }

    /**
     * Uses the current time as modified time.
     * @param area
     * @param deviceNode
     * @return
     */
    public static HcDevice createInstance(AttachableArea area , DeviceNode deviceNode){
        // Delegates with the current wall-clock millis, so modified and refresh time are the same
        // instant.
        return createInstance(area, deviceNode, System.currentTimeMillis());
    }

    public String getOwnerUserId() {
        return mOwnerUserId;
    }

    public String getAttachableAreaId() {
        return mAttachableAreaId;
    }

    public String getDeviceManagerHost() {
        return mDeviceManagerHost;
    }

    public String getAccessCode() {
        return mAccessCode;
    }

    public String getAreaUuid() {
        return mAreaUuid;
    }

    public String getID() {
        return mDeviceID;
    }

    public int getStatus() {
        return mDevicestatus;
    }

    public String getName() {
        return mDeviceName;
    }

    public String getService() {
        return mDeviceService;
    }

    public String getNat() {
        return mDeviceNat;
    }
    public String getDesc() {
        return mDeviceDesc;
    }

    public String getIp() {
        return mDeviceIp;
    }

    public long getModifiedTime() {
        return mModifiedTime;
    }

    public long getmLastRefreshTime() {
        return mLastRefreshTime;
    }

    /**
     * Status codes map as 0 offline, 1 idle, 2 online and 4 NIC alive; any other value makes all
     * four checks false.
     */
    public boolean isOnline(){
        return (mDevicestatus == 2);
    }

    public boolean isIdle(){
        return (mDevicestatus == 1);
    }

    public boolean isOffline(){
        return (mDevicestatus == 0);
    }

    public boolean isNicAlive(){
        return (mDevicestatus == 4);
    }
    /**
     * Records the new status and sets the refresh time to now, leaving the modified time
     * unchanged.
     */
    public void setStatus(int status){
        mDevicestatus = status;
        mLastRefreshTime = System.currentTimeMillis();
    }

}
