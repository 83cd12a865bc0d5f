// Stand-in for the terminal vendor's AIDL interface com.vanstone.appstore.IAppstore, written as plain Java in the AIDL form (Stub/Proxy over Binder); the app implements the Stub.
package com.vanstone.appstore;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stub.asInterface returns the same-process Stub itself, or else a Proxy. The Proxy writes the
 * interface token, a flag (0 for a null Bundle, else 1 followed by the Bundle) and, for
 * checkVersion, the listener's binder, then makes a blocking transact, and onTransact reads these
 * back in the same order. Codes count up from FIRST_CALL_TRANSACTION in method order, so both ends
 * must declare the methods alike.
 */
public interface IAppstore extends IInterface {
    void checkVersion(Bundle bundle, OnCheckVersionResultListener listener) throws RemoteException;

    void install(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IAppstore {
        static final String DESCRIPTOR = "com.vanstone.appstore.IAppstore";
        static final int TRANSACTION_checkVersion = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_install = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppstore asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IAppstore ? (IAppstore) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static Bundle readBundle(Parcel data) {
            return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
        }

        static void writeBundle(Parcel data, Bundle bundle) {
            if (bundle == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                bundle.writeToParcel(data, 0);
            }
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_checkVersion:
                    data.enforceInterface(DESCRIPTOR);
                    Bundle bundle = readBundle(data);
                    checkVersion(bundle, OnCheckVersionResultListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_install:
                    data.enforceInterface(DESCRIPTOR);
                    install(readBundle(data));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAppstore {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void checkVersion(Bundle bundle, OnCheckVersionResultListener listener) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeBundle(data, bundle);
                    data.writeStrongBinder(listener == null ? null : listener.asBinder());
                    mRemote.transact(TRANSACTION_checkVersion, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void install(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeBundle(data, bundle);
                    mRemote.transact(TRANSACTION_install, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
