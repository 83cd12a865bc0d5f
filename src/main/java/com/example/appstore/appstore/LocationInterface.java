/*
 * Declares a one-method binder interface that returns an int, in the shape the AIDL tool
 * generates. A service subclasses Stub and implements basicTypes, and the Binder framework hands
 * each incoming call to onTransact. A client passes the IBinder it got from binding to
 * asInterface. In the same process it gets the Stub itself; otherwise it gets a Proxy that packs
 * each call into a Parcel and sends it through transact.
 */
package com.example.appstore.appstore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The location flag service other apps bind to (GetLocationService), written as the AIDL compiler
 * would emit {@code interface LocationInterface { int basicTypes(); }}.
 */
public interface LocationInterface extends IInterface {
    int basicTypes() throws RemoteException;

    abstract class Stub extends Binder implements LocationInterface {
        private static final String DESCRIPTOR = "com.example.appstore.appstore.LocationInterface";
        /**
         * Proxy and onTransact both use this code, so the two sides must agree on it.
         */
        static final int TRANSACTION_basicTypes = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds
            // it for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static LocationInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof LocationInterface) {
                return (LocationInterface) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_basicTypes) {
                // Throws SecurityException when the caller's token differs from DESCRIPTOR; it
                // pairs with writeInterfaceToken in Proxy.
                data.enforceInterface(DESCRIPTOR);
                int result = basicTypes();
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            // Unknown codes go to Binder, which answers the framework's own transactions, such as
            // the interface query.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements LocationInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int basicTypes() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_basicTypes, data, reply, 0);
                    // Rethrows on this side any exception that the remote side wrote in place of
                    // writeNoException, before the int is read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Recycling in finally returns both pooled Parcels even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
