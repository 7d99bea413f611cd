/*
 * Calling side of IRdioService over a Binder. Each method packs its arguments into a parcel under
 * the interface token, sends it with the matching transaction code, rethrows any exception sent
 * back, and reads the result. Both parcels are recycled in every case.
 */
package com.cyvonix.android.api.services;

final class RdioServiceProxy implements com.cyvonix.android.api.services.IRdioService
{
	private android.os.IBinder binder;

	RdioServiceProxy(android.os.IBinder binder) {
		this.binder = binder;
	}

	public final android.os.IBinder asBinder() {
		return this.binder;
	}

	public final java.lang.String getPlaybackToken(java.lang.String track, java.lang.String service) throws android.os.RemoteException
	{
		android.os.Parcel _data = android.os.Parcel.obtain();
		android.os.Parcel _reply = android.os.Parcel.obtain();
		java.lang.String _result;
		try {
			// Must equal the stub's descriptor, or its enforceInterface check refuses the call.
			_data.writeInterfaceToken("com.cyvonix.android.api.services.IRdioService");

			// The write order must match the stub's reads: track first, then service.
			_data.writeString(track);
			_data.writeString(service);

			// Flag 0 makes this a blocking call that waits for the reply.
			this.binder.transact(IRdioService$Stub.TRANSACTION_getPlaybackToken, _data, _reply, 0);
			// Rethrows an exception that the remote side wrote into the reply, before the result
			// is read.
			_reply.readException();
			_result = _reply.readString();
		}
		finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	public final int getUserSubscriptionType() throws android.os.RemoteException
	{
		android.os.Parcel _data = android.os.Parcel.obtain();
		android.os.Parcel _reply = android.os.Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken("com.cyvonix.android.api.services.IRdioService");

			this.binder.transact(IRdioService$Stub.TRANSACTION_getUserSubscriptionType, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		}
		finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	public final java.lang.String getUsername() throws android.os.RemoteException
	{
		android.os.Parcel _data = android.os.Parcel.obtain();
		android.os.Parcel _reply = android.os.Parcel.obtain();
		java.lang.String _result;
		try {
			_data.writeInterfaceToken("com.cyvonix.android.api.services.IRdioService");

			this.binder.transact(IRdioService$Stub.TRANSACTION_getUsername, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readString();
		}
		finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}
	
}
