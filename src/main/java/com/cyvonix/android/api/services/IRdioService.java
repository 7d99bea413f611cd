/*
 * Declares the three calls the remote service offers: a playback token for a key and service, the
 * user's subscription type, and the username.
 */
package com.cyvonix.android.api.services;

public abstract interface IRdioService extends android.os.IInterface
{
	public abstract java.lang.String getPlaybackToken(java.lang.String key, java.lang.String service) throws android.os.RemoteException;

	public abstract int getUserSubscriptionType() throws android.os.RemoteException;

	public abstract java.lang.String getUsername() throws android.os.RemoteException;
}
