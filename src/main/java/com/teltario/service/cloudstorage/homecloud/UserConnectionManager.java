/*
 * Keeps one HcConnection per remote device id, creating it on first request and reusing it
 * afterwards. Lookups scan the list comparing getRemoteDeviceId with equals, so an id appears at
 * most once while entries are only added through getHcConnection. closeConnection and exit cancel
 * connections before dropping them.
 */
package com.teltario.service.cloudstorage.homecloud;

import java.util.ArrayList;

public class UserConnectionManager implements
        IConnectionManager
{
    private UserContext mUserContext;
    private ArrayList<HcConnection> mConnections;

    public UserConnectionManager(final UserContext context)
    {
        mUserContext = context;
        mConnections = new ArrayList<HcConnection>();
    }

    @Override
    public HcConnection getHcConnection(String remoteDeviceId)
    {
        HcConnection result = null;
        // Null or empty ids get null and never create an entry.
        if (remoteDeviceId == null || remoteDeviceId.length() == 0)
        {
            return result;
        }
        for (HcConnection item : mConnections)
        {
            if (item.getRemoteDeviceId().equals(remoteDeviceId))
            {
                result = item;
                break;
            }
        }
        // On a miss the new connection is stored, so later calls with this id return the same
        // object.
        if (result == null)
        {
            result = new HcConnection(mUserContext, remoteDeviceId);
            mConnections.add(result);
        }

        return result;
    }

    @Override
    public void exit()
    {
        // Every connection is cancelled before the list is cleared, so the next getHcConnection
        // starts fresh.
        for (HcConnection item : mConnections)
        {
            item.cancel();
        }
        mConnections.clear();
    }

    @Override
    public void closeConnection(String remoteDeviceId)
    {
        if (remoteDeviceId == null || remoteDeviceId.length() == 0)
        {
            return;
        }
        HcConnection result = null;
        for (HcConnection item : mConnections)
        {
            if (item.getRemoteDeviceId().equals(remoteDeviceId))
            {
                result = item;
                break;
            }
        }
        // Unknown ids are ignored; removal goes by the found object.
        if (result != null)
        {
            result.cancel();
            mConnections.remove(result);
        }
    }

    
    @Override
    public int getConnectionCount()
    {
        return mConnections.size();
    }

}
