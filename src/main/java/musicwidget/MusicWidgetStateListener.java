/*
 * Binder callback interface through which the music widget service reports info changes, index
 * changes and completion back to the client. StateListenerStub registers itself under DESCRIPTOR
 * and decodes incoming transactions 1 to 3 into the three callback methods, which a subclass
 * implements.
 */
package musicwidget;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface MusicWidgetStateListener extends IInterface {
    String DESCRIPTOR = "com.vivo.musicwidgetmix.IMusicWidgetStateChangeListener";

    public void onInfoChanged(String cover, Bundle meta);

    public void onIndexChanged(int index);

    public void onFinished();

    static abstract class ParcelUtils {
        /**
         * Reads the presence flag written before a nullable Parcelable: zero means null, and
         * otherwise the creator builds the object from the bytes that follow.
         */
        private static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            Object obj = null;
            if (parcel.readInt() != 0) {
                obj = creator.createFromParcel(parcel);
            }
            return obj;
        }
    }

    static abstract class StateListenerStub extends Binder implements
            MusicWidgetStateListener {
        public StateListenerStub() {
            // Attaching under DESCRIPTOR lets queryLocalInterface return this object directly
            // inside the same process.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
            case 1598968902:
                // This code is answered by writing DESCRIPTOR into the reply, without checking the
                // interface token.
                reply.writeString(DESCRIPTOR);
                return true;
            default:
                if (code >= 1 && code <= 16777215) {
                    // enforceInterface throws a SecurityException when the caller's token differs
                    // from DESCRIPTOR, so a mismatched caller never reaches the callbacks.
                    data.enforceInterface(DESCRIPTOR);
                }
                switch (code) {
                case 1:
                    onInfoChanged(data.readString(), (Bundle) ParcelUtils.readParcelable(
                            data, Bundle.CREATOR));
                    break;
                case 2:
                    onIndexChanged(data.readInt());
                    break;
                case 3:
                    onFinished();
                    break;
                default:
                    // Unknown codes fall to Binder's default handling, and no reply header is
                    // written for them here.
                    return super.onTransact(code, data, reply, flags);
                }
                // Marks the reply as successful so that the caller's readException returns
                // normally.
                reply.writeNoException();
                return true;
            }
        }
    }
}
