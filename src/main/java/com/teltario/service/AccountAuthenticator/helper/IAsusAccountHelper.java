/*
 * This file is auto-generated.  DO NOT MODIFY.
 * Original file: IAsusAccountHelper.aidl
 */
package com.teltario.service.AccountAuthenticator.helper;
public interface IAsusAccountHelper extends android.os.IInterface
{
/** Local-side IPC implementation stub class. */
public static abstract class Stub extends android.os.Binder implements com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper
{
/**
 * The Proxy writes this first into every request parcel and onTransact verifies it, so a parcel
 * meant for another interface is rejected.
 */
private static final java.lang.String DESCRIPTOR = "com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper";
/** Construct the stub at attach it to the interface. */
public Stub()
{
this.attachInterface(this, DESCRIPTOR);
}
/**
 * Cast an IBinder object into an com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper interface,
 * generating a proxy if needed.
 */
public static com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper asInterface(android.os.IBinder obj)
{
// A null binder yields a null helper rather than a Proxy.
if ((obj==null)) {
return null;
}
// queryLocalInterface finds the Stub only when the service lives in this process; calls then go to
// it directly without parcels, and otherwise a Proxy wraps the binder.
android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
if (((iin!=null)&&(iin instanceof com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper))) {
return ((com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper)iin);
}
return new com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper.Stub.Proxy(obj);
}
@Override public android.os.IBinder asBinder()
{
return this;
}
/**
 * Each case reads the arguments in exactly the order the matching Proxy method wrote them, calls
 * the implementation, and writes a no-exception marker plus any result.
 */
@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
{
switch (code)
{
case INTERFACE_TRANSACTION:
{
reply.writeString(DESCRIPTOR);
return true;
}
case TRANSACTION_login:
{
// Throws if the parcel's token is not DESCRIPTOR, before any argument is read.
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
java.lang.String _arg1;
_arg1 = data.readString();
com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback _arg2;
// A caller that passed a null callback arrives here as null; otherwise this is the local callback
// object or a new Proxy to the caller's callback.
_arg2 = com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback.Stub.asInterface(data.readStrongBinder());
this.login(_arg0, _arg1, _arg2);
reply.writeNoException();
return true;
}
case TRANSACTION_isLogin:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
// isLogin is the only call whose answer comes back in the reply: true travels as 1 and false as 0.
boolean _result = this.isLogin(_arg0);
reply.writeNoException();
reply.writeInt(((_result)?(1):(0)));
return true;
}
case TRANSACTION_getAuthToken:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
java.lang.String _arg1;
_arg1 = data.readString();
com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback _arg2;
_arg2 = com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback.Stub.asInterface(data.readStrongBinder());
this.getAuthToken(_arg0, _arg1, _arg2);
reply.writeNoException();
return true;
}
// Reads accountName, accountType and authTokenType in that order, one string more than the
// getAuthToken case.
case TRANSACTION_getAuthTokenByName:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
java.lang.String _arg1;
_arg1 = data.readString();
java.lang.String _arg2;
_arg2 = data.readString();
com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback _arg3;
_arg3 = com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback.Stub.asInterface(data.readStrongBinder());
this.getAuthTokenByName(_arg0, _arg1, _arg2, _arg3);
reply.writeNoException();
return true;
}
// This case carries no callback, so the caller learns only whether an exception was thrown.
case TRANSACTION_invalidateAuthToken:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
java.lang.String _arg1;
_arg1 = data.readString();
this.invalidateAuthToken(_arg0, _arg1);
reply.writeNoException();
return true;
}
case TRANSACTION_refreshAuthToken:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
java.lang.String _arg1;
_arg1 = data.readString();
com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback _arg2;
_arg2 = com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback.Stub.asInterface(data.readStrongBinder());
this.refreshAuthToken(_arg0, _arg1, _arg2);
reply.writeNoException();
return true;
}
case TRANSACTION_refreshAuthTokenByName:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
java.lang.String _arg1;
_arg1 = data.readString();
java.lang.String _arg2;
_arg2 = data.readString();
com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback _arg3;
_arg3 = com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback.Stub.asInterface(data.readStrongBinder());
this.refreshAuthTokenByName(_arg0, _arg1, _arg2, _arg3);
reply.writeNoException();
return true;
}
case TRANSACTION_removeCallback:
{
data.enforceInterface(DESCRIPTOR);
com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback _arg0;
// For a remote caller asInterface builds a new Proxy on every call, so an implementation that
// matches this against earlier callbacks has to compare asBinder() values, not the objects.
_arg0 = com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback.Stub.asInterface(data.readStrongBinder());
this.removeCallback(_arg0);
reply.writeNoException();
return true;
}
}
// Codes that no case handles go to Binder's default handling.
return super.onTransact(code, data, reply, flags);
}
private static class Proxy implements com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper
{
/**
 * The remote Stub's binder; every Proxy method transacts on it.
 */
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
/**
 * Writes the token, then the two strings and the callback binder in the order the login case reads
 * them; swapping the two writeString calls would swap the arguments without any error.
 */
@Override public void login(java.lang.String accountType, java.lang.String authTokenType, com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback callback) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(accountType);
_data.writeString(authTokenType);
// A null callback is sent as a null binder instead of failing on asBinder.
_data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
// Flags 0 make this a blocking call that returns once the service's login method has returned.
mRemote.transact(Stub.TRANSACTION_login, _data, _reply, 0);
// Rethrows an exception that the service side wrote into the reply; otherwise it consumes the
// no-exception marker.
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
@Override public boolean isLogin(java.lang.String accountType) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
boolean _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(accountType);
mRemote.transact(Stub.TRANSACTION_isLogin, _data, _reply, 0);
_reply.readException();
// Read only after readException, because the boolean follows the marker in the reply; any nonzero
// value counts as true.
_result = (0!=_reply.readInt());
}
finally {
// Both parcels are recycled even when transact or readException throws; the exception then
// propagates and _result is never returned.
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public void getAuthToken(java.lang.String accountType, java.lang.String authTokenType, com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback callback) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(accountType);
_data.writeString(authTokenType);
_data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
mRemote.transact(Stub.TRANSACTION_getAuthToken, _data, _reply, 0);
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
/**
 * The account name goes first, ahead of the same three arguments that getAuthToken sends.
 */
@Override public void getAuthTokenByName(java.lang.String accountName, java.lang.String accountType, java.lang.String authTokenType, com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback callback) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(accountName);
_data.writeString(accountType);
_data.writeString(authTokenType);
_data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
mRemote.transact(Stub.TRANSACTION_getAuthTokenByName, _data, _reply, 0);
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
@Override public void invalidateAuthToken(java.lang.String accountType, java.lang.String authTokenType) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(accountType);
_data.writeString(authTokenType);
// No callback binder is written, which matches the invalidateAuthToken case reading only two
// strings.
mRemote.transact(Stub.TRANSACTION_invalidateAuthToken, _data, _reply, 0);
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
@Override public void refreshAuthToken(java.lang.String accountType, java.lang.String authTokenType, com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback callback) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(accountType);
_data.writeString(authTokenType);
_data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
mRemote.transact(Stub.TRANSACTION_refreshAuthToken, _data, _reply, 0);
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
@Override public void refreshAuthTokenByName(java.lang.String accountName, java.lang.String accountType, java.lang.String authTokenType, com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback callback) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(accountName);
_data.writeString(accountType);
_data.writeString(authTokenType);
_data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
mRemote.transact(Stub.TRANSACTION_refreshAuthTokenByName, _data, _reply, 0);
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
/**
 * Sends only the callback binder; the service sees a null argument if callback is null.
 */
@Override public void removeCallback(com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback callback) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
mRemote.transact(Stub.TRANSACTION_removeCallback, _data, _reply, 0);
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
}
/**
 * Codes count up from FIRST_CALL_TRANSACTION in method order. Stub and Proxy use the same
 * constants, so inserting a method renumbers every later one and both ends must change together.
 */
static final int TRANSACTION_login = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
static final int TRANSACTION_isLogin = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
static final int TRANSACTION_getAuthToken = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
static final int TRANSACTION_getAuthTokenByName = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
static final int TRANSACTION_invalidateAuthToken = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
static final int TRANSACTION_refreshAuthToken = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
static final int TRANSACTION_refreshAuthTokenByName = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
static final int TRANSACTION_removeCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
}
/**
 * The void methods return nothing over the transaction; apart from an exception, the callback
 * argument is their only way back to the caller.
 */
public void login(java.lang.String accountType, java.lang.String authTokenType, com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback callback) throws android.os.RemoteException;
/**
 * A blocking call whose answer comes back in the reply parcel instead of through a callback.
 */
public boolean isLogin(java.lang.String accountType) throws android.os.RemoteException;
public void getAuthToken(java.lang.String accountType, java.lang.String authTokenType, com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback callback) throws android.os.RemoteException;
public void getAuthTokenByName(java.lang.String accountName, java.lang.String accountType, java.lang.String authTokenType, com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback callback) throws android.os.RemoteException;
public void invalidateAuthToken(java.lang.String accountType, java.lang.String authTokenType) throws android.os.RemoteException;
public void refreshAuthToken(java.lang.String accountType, java.lang.String authTokenType, com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback callback) throws android.os.RemoteException;
public void refreshAuthTokenByName(java.lang.String accountName, java.lang.String accountType, java.lang.String authTokenType, com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback callback) throws android.os.RemoteException;
public void removeCallback(com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback callback) throws android.os.RemoteException;
}
