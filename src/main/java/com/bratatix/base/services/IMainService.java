/*
 * Declares the binder contract for controlling the engine: start, stop and a running check. Stub
 * is the receiving side. It tags itself with a descriptor string, and onTransact maps each
 * transaction code to one method, checks the caller's interface token first and writes a
 * no-exception header to the reply.
 */
package com.bratatix.base.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMainService extends IInterface {
    void start();
    void stop();
    boolean isRunning();

    abstract class Stub extends Binder implements IMainService
    {
        private static final String DESCRIPTOR = "com.bratatix.base.services.IMainService";
        /**
         * The codes are 1 for isRunning, 2 for start and 3 for stop, so any sender must use these
         * same values or its call falls to the default branch.
         */
        static final int TRANSACTION_isRunning = Binder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_start = 2;
        static final int TRANSACTION_stop = 3;

        public Stub()
        {
            // Attaching the descriptor lets local callers get this object back directly from
            // queryLocalInterface.
            this.attachInterface(this, DESCRIPTOR);
        }


        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case Binder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_start:
                    data.enforceInterface(DESCRIPTOR);
                    this.start();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stop:
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isRunning:
                    data.enforceInterface(DESCRIPTOR);
                    boolean res = this.isRunning();
                    reply.writeNoException();
                    // The boolean travels as an int after the header, 1 for true and 0 for false.
                    reply.writeInt(res ? 1 : 0);
                    return true;
                default:
                    // Any other code gets Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

    }
}
