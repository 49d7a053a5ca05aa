/*
 * Loads the native natnl library into the process by one of three routes, and declares the JNI
 * entry points for tunnels, pools, device registration, calls and UPnP mappings that the library
 * implements. A load method has to run and succeed before any native method is called, because JNI
 * resolves those methods against the loaded library. Load failures are logged rather than thrown,
 * except in one fallback branch.
 */
package com.teltario.natapi;

import android.util.Log;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class NatNativeAPI{

	protected String lib_version = "1.7.6.0";
	protected String DefaultLibName = "natnl";
	protected String CurrentLib = DefaultLibName+"-"+lib_version; 
	int obj_ref;
	
	public void LoaAndroidNatLib( )
	{
		Log.e("JAVA", "load lib natnl ");
		// UnsatisfiedLinkError is an Error, not an Exception, so it is named in the multi-catch to
		// keep a missing library from propagating to the caller.
		try
		{
			System.loadLibrary(CurrentLib);
		}
		catch(Exception | UnsatisfiedLinkError e)
		{
			Log.e("JAVA", "No " + CurrentLib + " found");
		}

		obj_ref = 0;
	}
	
	public void LoaAndroidNatLib(String libname_version)
	{
		Log.e("JAVA", "load lib natnl version " + libname_version );
		if( libname_version.isEmpty()  )
		{
			try
			{
				System.loadLibrary(CurrentLib);
			}catch(Exception | UnsatisfiedLinkError e)
			{
				Log.e("JAVA", "No " + CurrentLib + " found");
			}
			
		}
		else
		{
			if( libname_version.indexOf("-") != -1 )
			{
				Log.e("JAVA", "LoadLibrary " + libname_version );
				try
				{
					System.loadLibrary(libname_version);
				}catch(Exception | UnsatisfiedLinkError e)
				{
					Log.e("JAVA", "No " + "libnatnl-" + libname_version + " found");
				}
			}
			else
			{
				Log.e("JAVA", "No version found" );
				// This fallback has no catch, so if the default library is absent the
				// UnsatisfiedLinkError reaches the caller.
				System.loadLibrary(CurrentLib);
				Log.e("JAVA", "No " + CurrentLib + " found");	
			}
		}
	}
	
	public void LoadAppletLib( String libpath )
	{
		final String sLibPath = libpath; 
		try
		{
			// System.load needs an absolute file path rather than a library name; running it
			// inside doPrivileged makes the load use this class's own permissions when a security
			// manager is present.
			AccessController.doPrivileged(new PrivilegedAction()
			{
				public Object run()
				{
					try
					{
						System.load(sLibPath);
					}catch( Exception | UnsatisfiedLinkError re )
					{
						System.out.println("Unable to load "+sLibPath);
					}
						return null;
					}
			});
		}catch( Exception e )
		{
			System.out.println("Unable to load "+libpath);
		}
	}
	
	
	// tunnel api
	public native int NatLibInit( NatCallback cb, NatConfig cfg );
	/**
	 * Every native method binds through JNI to the library loaded above; calling one before a
	 * successful load throws UnsatisfiedLinkError.
	 */
	public native int NatSetCfg( NatConfig cfg );
	
	public native int NatDeinit( int id );
	public native int NatDeinit();
	
	public native int NatDeinitAll();
	public native int NatTunnelPort( int lport, int rport, int session_flags, NatConfig cfg );
	public native int NatTunnelPort( int lport, int rport, int session_flags, NatConfig cfg, int addr_family );	
	
	public native int NatPoolDump( int count );
	public native int NatPoolDump( int count, int addr_family );
	public native String NatGetVersion();	
	
	//update config
	public native int NatUpdateCfg( NatConfig cfg );
	public native int NatUpdateCfg( NatConfig cfg, int nat_id );
	
	public native int NatRegDevice();
	public native int NatRegDevice( int nat_id );
	
	public native int NatUnRegDevice();
	public native int NatUnRegDevice( int nat_id );
	
	public native int NatMakeCall( String caller, String called_id, int nat_id, int idx, SrvPort[] port );
	public native int NatMakeCall( String caller, String called_id, int nat_id, int idx, SrvPort[] port, int mngr_id );
	
	public native int NatHangupcall( int call_id );
	public native int NatHangupcall( int call_id, int mngr_id );
	
	
	// upnp add entry
	public native int NatAddUpnpMapping(String remotePort, String internalPort, String ip, String protocol);
	// upnp delete entry
	public native int NatDelUpnpMapping(String remotePort, String protocol);	
	public native int NatSetMaxInstances( int num );
}
