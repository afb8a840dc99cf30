/*
 * Binder interface to a remote music widget service, written in the AIDL shape: each call is a
 * numbered transaction that carries the interface token and then its arguments in a fixed order.
 * MusicWidgetMixStub.asInterface turns an IBinder from a service connection into either the local
 * object, when it lives in the same process, or a MusicWidgetMixProxy that marshals each call into
 * Parcels and sends it with transact. Each proxy call is synchronous (flags 0), rethrows any
 * exception the service reports, and recycles both Parcels in finally. Transaction codes and
 * argument order must match the service side exactly.
 */
package musicwidget;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IMusicWidgetMixService extends IInterface {
    /**
     * Written as the interface token at the start of every call, and the service checks it against
     * its own descriptor, so it must match that string exactly.
     */
    String DESCRIPTOR = "com.vivo.musicwidgetmix.IMusicWidgetMixService";

    /**
     * The listener's binder is handed to the service, which calls back into it through
     * MusicWidgetStateListener transactions.
     */
    public void registerStateListener(MusicWidgetStateListener listener) throws RemoteException;

    public int getState() throws RemoteException;

    public void setSource(String source) throws RemoteException;

    public void setTrack(int position, String source) throws RemoteException;

    public void setCommand(String cover) throws RemoteException;

    public long getDuration() throws RemoteException;

    public long getPosition() throws RemoteException;

    public int getMode() throws RemoteException;

    public void setLabel(String label) throws RemoteException;

    public boolean isPlaying() throws RemoteException;

    public String getLabel() throws RemoteException;

    public void setCover(String cover) throws RemoteException;

    public int getIndex() throws RemoteException;

    public String getCover() throws RemoteException;

    public void seekTo(long value) throws RemoteException;

    /**
     * The items travel as a string list followed by the listener binder, in one transaction.
     */
    public void updateItems(List items, MusicWidgetStateListener listener)
            throws RemoteException;

    public String getSource() throws RemoteException;

    public String getCommand() throws RemoteException;

    /**
     * Holds only the client-side pieces: the proxy class and asInterface.
     */
    static abstract class MusicWidgetMixStub extends Binder implements
            IMusicWidgetMixService {
        private static class MusicWidgetMixProxy implements
                IMusicWidgetMixService {
            /**
             * The service's binder, on which every proxy call runs transact.
             */
            private IBinder remote;

            MusicWidgetMixProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public void registerStateListener(MusicWidgetStateListener listener)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data
                            .writeInterfaceToken(IMusicWidgetMixService.DESCRIPTOR);
                    // writeStrongInterface sends the listener's binder object so the service can
                    // call it across processes. The call goes out under code 20.
                    _data.writeStrongInterface(listener);
                    this.remote.transact(20, _data, _reply, 0);
                    // readException rethrows here any exception the service wrote into the reply.
                    // It has to be read before any result value, because the service writes that
                    // status header first.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public int getState() throws RemoteException {
                // The zero is only an initializer, because the value is always either read from
                // the reply or an exception is thrown. The call is code 2.
                int _result = 0;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data
                            .writeInterfaceToken(IMusicWidgetMixService.DESCRIPTOR);
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    // The int result follows the status header that readException consumed.
                    _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setSource(String source) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data
                            .writeInterfaceToken(IMusicWidgetMixService.DESCRIPTOR);
                    // One string is sent under code 7.
                    _data.writeString(source);
                    this.remote.transact(7, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setTrack(int position, String title)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data
                            .writeInterfaceToken(IMusicWidgetMixService.DESCRIPTOR);
                    // The int goes before the string, and the service must read them in that same
                    // order. The call is code 1.
                    _data.writeInt(position);
                    _data.writeString(title);
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setCommand(String cover) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data
                            .writeInterfaceToken(IMusicWidgetMixService.DESCRIPTOR);
                    // One string is sent under code 6.
                    data.writeString(cover);
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getDuration() throws RemoteException {
                long _result = 0L;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data
                            .writeInterfaceToken(IMusicWidgetMixService.DESCRIPTOR);
                    this.remote.transact(14, _data, _reply, 0);
                    _reply.readException();
                    // A long is read back after the status header. The call is code 14.
                    _result = _reply.readLong();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long getPosition() throws RemoteException {
                long _result = 0L;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data
                            .writeInterfaceToken(IMusicWidgetMixService.DESCRIPTOR);
                    this.remote.transact(13, _data, _reply, 0);
                    _reply.readException();
                    // Same shape as getDuration, but under code 13.
                    _result = _reply.readLong();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getMode() throws RemoteException {
                int _result = 0;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data
                            .writeInterfaceToken(IMusicWidgetMixService.DESCRIPTOR);
                    // An int is read back under code 8.
                    this.remote.transact(8, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setLabel(String label) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data
                            .writeInterfaceToken(IMusicWidgetMixService.DESCRIPTOR);
                    // One string is sent under code 5.
                    data.writeString(label);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPlaying() throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data
                            .writeInterfaceToken(IMusicWidgetMixService.DESCRIPTOR);
                    this.remote.transact(9, _data, _reply, 0);
                    _reply.readException();
                    // A boolean travels as an int, so any nonzero reply reads as true. The call is
                    // code 9.
                    _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getLabel() throws RemoteException {
                String _result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data
                            .writeInterfaceToken(IMusicWidgetMixService.DESCRIPTOR);
                    this.remote.transact(11, _data, _reply, 0);
                    _reply.readException();
                    // readString returns null if the service wrote a null string. The call is code
                    // 11.
                    _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setCover(String title) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data
                            .writeInterfaceToken(IMusicWidgetMixService.DESCRIPTOR);
                    // One string is sent under code 4, even though the parameter is named title.
                    data.writeString(title);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getIndex() throws RemoteException {
                int _result = 0;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data
                            .writeInterfaceToken(IMusicWidgetMixService.DESCRIPTOR);
                    // An int is read back under code 10.
                    this.remote.transact(10, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getCover() throws RemoteException {
                String _result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data
                            .writeInterfaceToken(IMusicWidgetMixService.DESCRIPTOR);
                    // A string is read back under code 12.
                    this.remote.transact(12, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void seekTo(long position) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data
                            .writeInterfaceToken(IMusicWidgetMixService.DESCRIPTOR);
                    // The position travels as a long under code 15.
                    _data.writeLong(position);
                    this.remote.transact(15, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateItems(List items, MusicWidgetStateListener listener)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data
                            .writeInterfaceToken(IMusicWidgetMixService.DESCRIPTOR);
                    // writeStringList writes each element as a string, so the list must hold only
                    // Strings or nulls. The listener binder follows it under code 19.
                    _data.writeStringList(items);
                    _data.writeStrongInterface(listener);
                    this.remote.transact(19, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getSource() throws RemoteException {
                String _result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data
                            .writeInterfaceToken(IMusicWidgetMixService.DESCRIPTOR);
                    this.remote.transact(16, _data, _reply, 0);
                    _reply.readException();
                    // A string is read back under code 16.
                    _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getCommand() throws RemoteException {
                String _result = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data
                            .writeInterfaceToken(IMusicWidgetMixService.DESCRIPTOR);
                    // A string is read back under code 3.
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * A null binder gives null. queryLocalInterface finds an object that registered itself
         * under DESCRIPTOR in this process, and calls to it skip Parcels entirely; a binder from
         * another process gets wrapped in a proxy instead.
         */
        public static IMusicWidgetMixService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iIn = iBinder
                    .queryLocalInterface(IMusicWidgetMixService.DESCRIPTOR);
            if (iIn == null || !(iIn instanceof IMusicWidgetMixService)) {
                return new MusicWidgetMixProxy(iBinder);
            }
            return (IMusicWidgetMixService) iIn;
        }

    }

}
