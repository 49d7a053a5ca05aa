/*
 * This file is auto-generated.  DO NOT MODIFY.
 * Original file: IAsusAccountCallback.aidl
 */
package com.teltario.service.AccountAuthenticator.helper;
public interface IAsusAccountCallback extends android.os.IInterface
{
/** Local-side IPC implementation stub class. */
public static abstract class Stub extends android.os.Binder implements com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback
{
/**
 * Sent as the interface token and checked by enforceInterface, so both ends must use this same
 * string.
 */
private static final java.lang.String DESCRIPTOR = "com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback";
/** Construct the stub at attach it to the interface. */
public Stub()
{
this.attachInterface(this, DESCRIPTOR);
}
/**
 * Cast an IBinder object into an com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback interface,
 * generating a proxy if needed.
 */
public static com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback asInterface(android.os.IBinder obj)
{
// A null binder maps to a null callback, which is how a callback the caller omitted arrives.
if ((obj==null)) {
return null;
}
// Inside the same process the binder is the Stub itself and is returned directly; any other binder
// gets a Proxy that marshals the calls.
android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
if (((iin!=null)&&(iin instanceof com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback))) {
return ((com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback)iin);
}
return new com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback.Stub.Proxy(obj);
}
@Override public android.os.IBinder asBinder()
{
return this;
}
@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
{
switch (code)
{
case INTERFACE_TRANSACTION:
{
reply.writeString(DESCRIPTOR);
return true;
}
case TRANSACTION_onTokenResult:
{
data.enforceInterface(DESCRIPTOR);
java.util.Map _arg0;
// The map is read with this class's loader so its values can be unparcelled in this process.
java.lang.ClassLoader cl = (java.lang.ClassLoader)this.getClass().getClassLoader();
_arg0 = data.readHashMap(cl);
this.onTokenResult(_arg0);
// Marks success in the reply; the Proxy's readException consumes this marker.
reply.writeNoException();
return true;
}
}
// Codes that no case handles go to Binder's default handling.
return super.onTransact(code, data, reply, flags);
}
private static class Proxy implements com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback
{
private android.os.IBinder mRemote;
Proxy(android.os.IBinder remote)
{
mRemote = remote;
}
@Override public android.os.IBinder asBinder()
{
return mRemote;
}
public java.lang.String getInterfaceDescriptor()
{
return DESCRIPTOR;
}
@Override public void onTokenResult(java.util.Map result) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeMap(result);
// Flags 0 make the call block until onTokenResult has run on the other side.
mRemote.transact(Stub.TRANSACTION_onTokenResult, _data, _reply, 0);
_reply.readException();
}
finally {
// Both parcels go back to the pool even when transact or readException throws.
_reply.recycle();
_data.recycle();
}
}
}
/**
 * Both ends read this constant, so they agree on the code.
 */
static final int TRANSACTION_onTokenResult = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
}
public void onTokenResult(java.util.Map result) throws android.os.RemoteException;
}
