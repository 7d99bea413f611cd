/*
 * Receiving side of the Binder interface for IRdioService. asInterface turns an IBinder into
 * either the local implementation or a RdioServiceProxy. onTransact decodes each incoming call by
 * its transaction code, runs the matching abstract method and writes the reply. Its read order
 * must match the proxy's write order.
 */
package com.cyvonix.android.api.services;

public abstract class IRdioService$Stub extends android.os.Binder implements com.cyvonix.android.api.services.IRdioService
{
    /**
     * Both sides must use this exact string. Calls whose interface token differs are refused by
     * enforceInterface.
     */
    private static final java.lang.String DESCRIPTOR = "com.cyvonix.android.api.services.IRdioService";
    /**
     * The proxy sends these codes, so their order must stay in step with it.
     */
    static final int TRANSACTION_getPlaybackToken = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_getUserSubscriptionType = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_getUsername = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

    /**
     * Construct the stub at attach it to the interface.
     */
    public IRdioService$Stub()
    {
        this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an com.cyvonix.android.api.services.IRdioService interface,
     * generating a proxy if needed.
     */
    public static com.cyvonix.android.api.services.IRdioService asInterface(android.os.IBinder obj)
    {
        if ((obj==null)) {
            return null;
        }
        // Within the same process the Binder returns the registered object, so calls go straight
        // to it without parcelling.
        android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if (((iin!=null)&&(iin instanceof com.cyvonix.android.api.services.IRdioService))) {
            return ((com.cyvonix.android.api.services.IRdioService)iin);
        }
        // A remote Binder is wrapped so that each method call becomes a transaction.
        return new com.cyvonix.android.api.services.RdioServiceProxy(obj);
    }

    public android.os.IBinder asBinder()
    {
        return this;
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
        switch (code)
        {
            // Standard descriptor query from the framework: the reply is just the interface name.
            case INTERFACE_TRANSACTION:
            {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_getPlaybackToken:
            {
                data.enforceInterface(DESCRIPTOR);
                java.lang.String _arg0;
                // Arguments are read in the order the proxy wrote them: track key first, then
                // service.
                _arg0 = data.readString();
                java.lang.String _arg1;
                _arg1 = data.readString();
                java.lang.String _result = this.getPlaybackToken(_arg0, _arg1);
                // The no-exception marker must come before the result, because the proxy calls
                // readException before reading the value.
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
            case TRANSACTION_getUserSubscriptionType:
            {
                data.enforceInterface(DESCRIPTOR);
                int _result = this.getUserSubscriptionType();
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_getUsername:
            {
                data.enforceInterface(DESCRIPTOR);
                java.lang.String _result = this.getUsername();
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
        }
        // Codes not listed here go to the Binder base class.
        return super.onTransact(code, data, reply, flags);
    }

}
