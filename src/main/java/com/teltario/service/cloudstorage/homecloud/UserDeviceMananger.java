/*
 * Keeps a per-user cache of home cloud devices, built from remote area and profile listings.
 * getHcDeviceList serves the cached list unless it is empty or the last fetch was more than three
 * minutes ago; otherwise refresh hands off to refreshLocal. refreshLocal runs ListAttableArea,
 * then one ListProfile per host and area GUID, pairs areas with profiles through
 * HcDevice.createInstance, and replaces the cache. mCachLocker guards the list and mCachedTime,
 * while the instance monitor on refreshLocal lets only one rebuild run at a time. exit sets a flag
 * that is checked after each remote call and clears the cache.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.request.AttachableArea;
import com.teltario.service.cloudstorage.homecloud.request.DeviceNode;
import com.teltario.service.cloudstorage.homecloud.request.ListAttableArea;
import com.teltario.service.cloudstorage.homecloud.request.ListAttableAreaResult;
import com.teltario.service.cloudstorage.homecloud.request.ListProfile;
import com.teltario.service.cloudstorage.homecloud.request.ListProfileResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserDeviceMananger implements IDeviceManager
{
	private static final String TAG = "UserDeviceMananger";
	private static final boolean DBG = true;
	/**
	 * 1000 * 60 * 3 = 180000 ms, so the cache counts as fresh for three minutes.
	 */
	private static final long REFRESH_TIME = 1000 * 60 * 3;
	
	private UserContext mUserContext = null;
	/**
	 * Guards mCachedDeviceList and mCachedTime. It is separate from the monitor that refreshLocal
	 * holds, so readers are not blocked during its network calls.
	 */
	private Object mCachLocker = null;
	private final ArrayList<HcDevice> mCachedDeviceList;
	/**
	 * Long.MIN_VALUE means no cache has been built yet, and containCache tests for exactly that
	 * value.
	 */
	private volatile Long mCachedTime;
	/**
	 * Records when getHcDeviceList last decided to refresh, not when a refresh succeeded. Direct
	 * calls to refresh or getHcDeviceDevice do not update it.
	 */
	private volatile Long mLastGetDeviceListTime;
	/**
	 * Volatile so a thread inside refreshLocal sees an exit made on another thread.
	 */
	private volatile boolean mIsExited = false;
	
	public UserDeviceMananger(UserContext usr)
	{
		mUserContext = usr;
		mCachedDeviceList = new ArrayList<HcDevice>();
		mCachLocker = new Object();
		mCachedTime = Long.MIN_VALUE;
		mLastGetDeviceListTime = 0L;
		mIsExited = false;
	}

	@Override
	public HcDevice[] getCachedDevices()
	{
		synchronized(mCachLocker)
		{
			// Copies under the lock, so callers get a snapshot that later refreshes will not
			// change.
			HcDevice[] devices = new HcDevice[mCachedDeviceList.size()];
			mCachedDeviceList.toArray(devices);
			return devices;
		}
	}

	@Override
	public void getHcDeviceList(ArrayList<HcDevice> outList) throws HcOperationException
	{
		Log.d(TAG, "getHcDeviceList");
		if ( outList == null )
			throw new HcOperationException(6007, "outList is null");
		// The list is final and never null, so only an empty cache reaches this branch. That
		// covers the first call, the state after exit, or a refresh that matched no areas, and it
		// always fetches.
		if (mCachedDeviceList == null || mCachedDeviceList.size() == 0)
		{
			Log.d(TAG, "getHcDeviceList mCachedDeviceList == null || mCachedDeviceList.size() == 0");
			mLastGetDeviceListTime = System.currentTimeMillis();
			refresh(outList);
		}
		else
		{
			// serve the cached list unless it is older than REFRESH_TIME
			long refreshTime = System.currentTimeMillis()-mLastGetDeviceListTime;
			// Example: last fetch at t=0, so a call at 200000 ms refreshes, while one at exactly
			// 180000 ms still serves the cache.
			Log.d(TAG, "ganxin refreshTime:"+refreshTime);
			if(refreshTime>REFRESH_TIME)
			{
				// The timestamp is set before refresh runs. If refresh throws, calls within the
				// next three minutes still return the old cached list.
				mLastGetDeviceListTime = System.currentTimeMillis();
				refresh(outList);
			}
			else
			{
				outList.clear();
				synchronized(mCachLocker)
				{
					outList.addAll(mCachedDeviceList);
				}
			}
		}
	}
	
	@Override
	public void refresh(ArrayList<HcDevice> outList) throws HcOperationException, NullPointerException
	{
		if ( outList == null )
		{
			throw new HcOperationException(6007,"outList is null");
		}
		
		refreshLocal(outList);
	}

	@Override
	public void exit()
	{
		mIsExited = true;
		synchronized(mCachLocker)
		{
			mCachedDeviceList.clear();
		}
	}
	
	/**
	 * Clears outList first, so a caller sees an empty list when this throws. The cache stays as it
	 * was until the final locked block.
	 */
	private synchronized void refreshLocal(ArrayList<HcDevice> outList) throws HcOperationException
	{
		outList.clear();
		if(DBG)
			Log.d(TAG, "---- refreshLocal start -----");
		String userId = mUserContext.getUserId();
		String passwd = mUserContext.getPassword();
		// Only throws when both credentials are null; if just one is null, the remote calls still
		// run.
		if ( userId == null && passwd == null )
		{
			throw new HcOperationException(2, "userId == null && passwd == null");
		}

		ListAttableAreaResult result = new ListAttableArea(mUserContext).execute();
		if(!result.isResultSuccess())
		{
			// ListAttableArea reports authentication failure as result code 2, while ListProfile
			// below uses 1. Both are mapped to HcOperationException code 2.
			if (result.getResultCode() == 2) 
			{
				throw new HcOperationException(2, "AUTHENTICATION_FAIL in ListAttableArea");
			}
			else
			{
				throw new HcOperationException(999, "GENERAL_ERR in ListAttableArea");
			}
		}
		
		if ( mIsExited )
		{
			throw new HcOperationException(208, "mIsExited is true");
		}
		
		AttachableArea[] attachableAreas = result.getAttachableAreas();
		
		//key-host, value-AreasPerHost
		HashMap<String,ArrayList<AttachableArea>> areas = new HashMap<String, ArrayList<AttachableArea>>();
		// Groups areas by device manager host so that each profile query goes to the host that
		// owns the area.
		for (AttachableArea area : attachableAreas)
		{			
			String key = area.getDeviceManagerHost();
			if(areas.containsKey(key))
			{
				ArrayList<AttachableArea> AreaPerHost = areas.get(key);
				AreaPerHost.add(area);
			}
			else
			{
				ArrayList<AttachableArea> AreaPerHost = new ArrayList<AttachableArea>();
				AreaPerHost.add(area);
				areas.put(key, AreaPerHost);
			}
		}
		
		//key-host, value-ProfilesPerHost
		HashMap<String,ArrayList<DeviceNode>> profiles = new HashMap<String,ArrayList<DeviceNode>>();
		for(Map.Entry<String,ArrayList<AttachableArea>> entry : areas.entrySet())
		{
			String key = entry.getKey();
			ArrayList<AttachableArea> AreasPerHost = entry.getValue();
			// Removes duplicate area GUIDs within a host, so each ListProfile request is sent once
			// per GUID.
			ArrayList<String> deviceIds = new ArrayList<String>();
			for(AttachableArea area : AreasPerHost)
			{
				String areaGuid = area.getAreaGuid();
				if (!deviceIds.contains(areaGuid))
				{
					deviceIds.add(areaGuid);
				}
			}
			
			for(String areaGuid: deviceIds)
			{
				// The results for every GUID of one host are merged into that host's single
				// profile list below.
				ListProfileResult listProfileRet = new ListProfile(mUserContext, key, "", areaGuid).execute();
				if(!listProfileRet.isResultSuccess())
				{
					if (listProfileRet.getResultCode() == 1) 
					{
						throw new HcOperationException(2, "AUTHENTICATION_FAIL in ListProfile");
					}
					else
					{
						throw new HcOperationException(999, "GENERAL_ERR in ListProfile");
					}
				}
				
				if (mIsExited) 
				{
					throw new HcOperationException(208, "mIsExited is true");
				}
				
				DeviceNode[] profilesArray = listProfileRet.getDeviceNodes();
				
				if(profiles.containsKey(key))
				{
					ArrayList<DeviceNode> ProfilesPerHost = profiles.get(key);
					for(int n=0; n<profilesArray.length; n++)
					{
						ProfilesPerHost.add(profilesArray[n]);
					}
				}
				else
				{
					ArrayList<DeviceNode> ProfilesPerHost = new ArrayList<DeviceNode>();
					for(int n=0; n<profilesArray.length; n++)
					{
						ProfilesPerHost.add(profilesArray[n]);
					}
					profiles.put(key, ProfilesPerHost);
				}
			}			
		}
			// Every remote call has finished before the lock is taken. Readers therefore never see
			// a half-built list, and a failure earlier leaves the previous cache intact.
			long modifiedTime = System.currentTimeMillis();
			synchronized(mCachLocker)
			{
				mCachedDeviceList.clear();
				for(Map.Entry<String,ArrayList<AttachableArea>> entry : areas.entrySet())
				{
					String key = entry.getKey();
					ArrayList<AttachableArea> AreaPerHost = entry.getValue();
					ArrayList<DeviceNode> profilesPerHost = profiles.get(key);
					if(DBG)
					{
						Log.d(TAG, "");
						Log.d(TAG, "  attachableAreas size= "+AreaPerHost.size());
						Log.d(TAG, "  profiles        size= "+profilesPerHost.size());
					}
					for(AttachableArea area: AreaPerHost)
					{
						if(DBG) Log.d(TAG, " area guid ="+area.getAreaGuid());
						// For each area, the first profile of the same host that createInstance
						// accepts becomes its device, and the break stops the search there. So a
						// host with 2 areas and 3 profiles yields at most 2 devices.
						for(DeviceNode device: profilesPerHost)
						{
							HcDevice newHcDevice = HcDevice.createInstance(area, device, modifiedTime);
							if(newHcDevice != null)
							{
								if(DBG) Log.d(TAG, " deviceId ="+device.getID());
								outList.add(newHcDevice);
								mCachedDeviceList.add(newHcDevice);
								break;
							}
						}
					}
				}
				mCachedTime = modifiedTime;
			}
			if(DBG) Log.d(TAG, "---- refreshLocal end -----");
	}
	
	@Override
	public boolean containCache() 
	{
		// True once any refresh or refreshDeviceState has stored a real timestamp.
		return getCacheTime() != Long.MIN_VALUE;
	}

	@Override
	public long getCacheTime() 
	{
		synchronized (mCachLocker) 
		{
			return mCachedTime;
		}
	}

	@Override
	public HcDevice getHcDevice(String deviceId, boolean useCache) throws HcOperationException
	{
		HcDevice ret = null;
		
		ArrayList<HcDevice> outList;
		
		// With useCache false or no cache yet, this does a full refresh; it returns null if no
		// device has a matching ID.
		if(containCache() && useCache)
		{
			HcDevice[] arr = getCachedDevices();
			outList = new ArrayList<HcDevice>(arr.length);
			for(int i=0; i<arr.length; i++) outList.add(arr[i]);
		}
		else
		{
			outList = new ArrayList<HcDevice>();
			refresh(outList);
		}
		
		for ( HcDevice dev : outList )
		{
			if(dev.getID().equals(deviceId))
			{
				ret = dev;
				break;
			}
		}
		
		return ret;
	}
	
	@Override
	public void refreshDeviceState(HcDevice device) throws HcOperationException
	{
		if(DBG) Log.d(TAG, "---- refreshDeviceState start -----");
		String userId = mUserContext.getUserId();
		String passwd = mUserContext.getPassword();
		if ( userId == null && passwd == null )
		{
			throw new HcOperationException(2, "userId == null && passwd == null");
		}

		// Asks the device's own host, passing the device ID where refreshLocal passes an area
		// GUID.
		ListProfileResult listProfileRet = new ListProfile(mUserContext, device.getDeviceManagerHost(), "", device.getID()).execute();
		if(!listProfileRet.isResultSuccess())
		{
			if (listProfileRet.getResultCode() == 1) 
			{
				throw new HcOperationException(2, "AUTHENTICATION_FAIL in ListProfile");
			}
			else
			{
				throw new HcOperationException(999, "GENERAL_ERR in ListProfile");
			}
		}
		
		if (mIsExited) 
		{
			throw new HcOperationException(208, "mIsExited is true");
		}
		
		DeviceNode[] profilesArray = listProfileRet.getDeviceNodes();
		// Stays -1 if no returned node matches, in which case -1 is written to the matching cached
		// entries.
		int status = -1;
		for(DeviceNode devnode: profilesArray)
		{
			if(devnode.getID().equals(device.getID()))
			{
				if(DBG) Log.d(TAG, "device:"+device.getID()+" new state="+status);
				status = devnode.getStatus();
				device.setStatus(status);
				break;
			}
		}
		long modifiedTime = System.currentTimeMillis();
		synchronized(mCachLocker) {
			for ( HcDevice dev : mCachedDeviceList )
			{
				if(dev.getID().equals(device.getID()))
				{
					if(DBG) Log.d(TAG, "refresh cache, device:"+device.getID()+" new state="+status);
					dev.setStatus(status);
				}
			}
			// Updates mCachedTime only, so the three-minute window in getHcDeviceList is
			// unaffected.
			mCachedTime = modifiedTime;
		}
		if(DBG) Log.d(TAG, "---- refreshDeviceState end -----");
	}
}
