// Stand-in for the terminal vendor's AIDL interface com.vanstone.appstore.IAppstoreManager, written as plain Java in the AIDL form (Stub/Proxy over Binder); the app implements the Stub.
package com.vanstone.appstore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * getIAppStore returns a bare IBinder that callers wrap with IAppstore.Stub.asInterface, and the
 * reply holds the exception status before the binder, so both sides must keep that order.
 */
public interface IAppstoreManager extends IInterface {
    IBinder getIAppStore() throws RemoteException;

    abstract class Stub extends Binder implements IAppstoreManager {
        static final String DESCRIPTOR = "com.vanstone.appstore.IAppstoreManager";
        static final int TRANSACTION_getIAppStore = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppstoreManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IAppstoreManager ? (IAppstoreManager) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getIAppStore:
                    data.enforceInterface(DESCRIPTOR);
                    IBinder result = getIAppStore();
                    reply.writeNoException();
                    reply.writeStrongBinder(result);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAppstoreManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public IBinder getIAppStore() throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getIAppStore, data, reply, 0);
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
