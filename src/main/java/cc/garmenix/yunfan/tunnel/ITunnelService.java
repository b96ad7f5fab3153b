/*
 * A Binder interface for asking a tunnel service to set up a connection and to disconnect. Stub is
 * the service side: onTransact reads each call's arguments from the Parcel and passes them to the
 * abstract methods. Proxy is the client side and writes the same arguments in the same order under
 * the same transaction codes. asInterface picks between the two, so callers in the service's
 * process get the Stub object directly and other callers get a Proxy around the remote binder.
 */
package cc.garmenix.yunfan.tunnel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITunnelService extends IInterface {
    String request(String server, String localPort, String remotePort, String method, String extraData) throws
            RemoteException;

    void disconnect() throws RemoteException;

    abstract class Stub extends Binder implements ITunnelService {
        /**
         * Token that Proxy writes and enforceInterface checks in onTransact; both sides must use
         * the same string.
         */
        private static final String DESCRIPTOR = "cc.garmenix.yunfan.tunnel.ITunnelService";
        /**
         * Codes shared by Stub and Proxy; changing them on one side only sends calls to the wrong
         * method.
         */
        static final int TRANSACTION_request = 1;
        static final int TRANSACTION_disconnect = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder in this process yields the Stub itself, and any other
         * binder gets a Proxy that sends each call across Binder.
         */
        public static ITunnelService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface androidInterface = binder.queryLocalInterface(DESCRIPTOR);
            return androidInterface != null && androidInterface instanceof ITunnelService ? (ITunnelService) androidInterface : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws
                RemoteException {
            switch (code) {
                // Answers the system's query for the interface descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_request:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in exactly the order Proxy writes them.
                    String server = data.readString();
                    String localPort = data.readString();
                    String remotePort = data.readString();
                    String method = data.readString();
                    String extraData = data.readString();
                    String _result = this.request(server, localPort, remotePort, method, extraData);
                    // The no-exception status is written before the result, so Proxy's
                    // readException finds it first.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                case TRANSACTION_disconnect:
                    data.enforceInterface(DESCRIPTOR);
                    this.disconnect();
                    reply.writeNoException();
                    return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITunnelService {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String request(String server, String localPort, String remotePort, String method, String extraData) throws
                    RemoteException {
                // The parcels come from a pool and are returned in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(server);
                    _data.writeString(localPort);
                    _data.writeString(remotePort);
                    _data.writeString(method);
                    _data.writeString(extraData);
                    // Flags of 0 make the call synchronous: transact returns after the remote
                    // onTransact has written the reply.
                    this.remote.transact(TRANSACTION_request, _data, _reply, 0);
                    // Rethrows an exception written by the remote side before the result is read.
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void disconnect() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_disconnect, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
