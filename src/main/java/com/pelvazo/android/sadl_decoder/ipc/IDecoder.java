/*
 * Defines a Binder interface with one call that sends a byte array to another process and returns
 * a Bundle. Stub.asInterface gives callers the local object when it is in the same process, and a
 * Proxy otherwise. The Proxy writes the token and the bytes, then transacts code 1. On the service
 * side, onTransact checks the token, calls the implementation and writes the Bundle back behind a
 * null marker.
 */
package com.pelvazo.android.sadl_decoder.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IDecoder extends IInterface {

    String DESCRIPTOR = "com.pelvazo.android.sadl_decoder.ipc.IDecoder";

    Bundle decodeZaDl(byte[] data) throws RemoteException;

    /**
     * A nullable Bundle is sent as an int flag: 0 means null, and 1 is followed by the Bundle's
     * own data. The reader and the writer must keep this order.
     */
    class _Parcel {
        public static Bundle readBundle(Parcel parcel) {
            return readTypedObject(parcel, Bundle.CREATOR);
        }

        public static void writeBundle(Parcel parcel, Bundle bundle) {
            // The return-value flag is passed because this writer serves only reply results.
            writeTypedObject(parcel, bundle, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }

        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() == 0) {
                return null;
            }
            return creator.createFromParcel(parcel);
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T t, int flags) {
            if (t == null) {
                parcel.writeInt(0);
                return;
            }
            parcel.writeInt(1);
            t.writeToParcel(parcel, flags);
        }
    }

    abstract class Stub extends Binder implements IDecoder {

        public Stub() {
            // Registers this object under the descriptor, so asInterface in the same process finds
            // it without wrapping it in a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IDecoder asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && queryLocalInterface instanceof IDecoder) {
                return (IDecoder) queryLocalInterface;
            }
            // Any binder without a matching local interface, such as one from another process, is
            // wrapped in a Proxy.
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only call codes must carry the interface token; system codes above that range, such
            // as the one below, are read without it.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_decodeZaDl) {
                Bundle result = decodeZaDl(data.createByteArray());
                // The no-exception header precedes the result, matching readException and then
                // readBundle in the Proxy.
                reply.writeNoException();
                _Parcel.writeBundle(reply, result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Equals FIRST_CALL_TRANSACTION, which is 1, so this call goes through the interface-token
         * check.
         */
        static final int TRANSACTION_decodeZaDl = 1;

        public static class Proxy implements IDecoder {

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public Bundle decodeZaDl(byte[] data) throws RemoteException {
                Bundle result;
                final Parcel request = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken(DESCRIPTOR);
                    request.writeByteArray(data);
                    this.mRemote.transact(TRANSACTION_decodeZaDl, request, reply, 0);
                    // Rethrows any exception the service wrote before the result is read.
                    reply.readException();
                    result = _Parcel.readBundle(reply);
                } finally {
                    reply.recycle();
                    request.recycle();
                }
                return result;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            private IBinder mRemote;

            public Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }
        }
    }

    /**
     * Returns null for both the binder and every decode result.
     */
    class Default implements IDecoder {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public Bundle decodeZaDl(byte[] data) {
            return null;
        }
    }
}
