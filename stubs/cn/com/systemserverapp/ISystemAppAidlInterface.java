// Stand-in for the terminal's system-app AIDL interface cn.com.systemserverapp.ISystemAppAidlInterface (service cn.com.systemserverapp/.SystemAppService), written as plain Java in the AIDL form (Stub/Proxy over Binder).
package cn.com.systemserverapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISystemAppAidlInterface extends IInterface {
    int installApp(String path, String pkg) throws RemoteException;

    void unInstallApp(String pkg) throws RemoteException;

    void reboot() throws RemoteException;

    void shutDown() throws RemoteException;

    void lockDevice() throws RemoteException;

    void unlockDevice() throws RemoteException;

    abstract class Stub extends Binder implements ISystemAppAidlInterface {
        static final String DESCRIPTOR = "cn.com.systemserverapp.ISystemAppAidlInterface";

        static final int TRANSACTION_installApp = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_unInstallApp = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_reboot = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_shutDown = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_lockDevice = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_unlockDevice = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISystemAppAidlInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISystemAppAidlInterface ? (ISystemAppAidlInterface) local : new Proxy(obj);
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
                case TRANSACTION_installApp: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = installApp(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_unInstallApp: {
                    data.enforceInterface(DESCRIPTOR);
                    unInstallApp(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reboot: {
                    data.enforceInterface(DESCRIPTOR);
                    reboot();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_shutDown: {
                    data.enforceInterface(DESCRIPTOR);
                    shutDown();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_lockDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    lockDevice();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unlockDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    unlockDevice();
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISystemAppAidlInterface {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int installApp(String path, String pkg) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(path);
                    data.writeString(pkg);
                    mRemote.transact(TRANSACTION_installApp, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unInstallApp(String pkg) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkg);
                    mRemote.transact(TRANSACTION_unInstallApp, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reboot() throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_reboot, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void shutDown() throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_shutDown, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void lockDevice() throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_lockDevice, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unlockDevice() throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_unlockDevice, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
