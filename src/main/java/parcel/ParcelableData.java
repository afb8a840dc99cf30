/*
 * A Parcelable holder for a raw HashMap and a Bundle, so both can be passed in one Parcel.
 * writeToParcel writes the map and then the bundle, and the Parcel constructor reads them back in
 * that same order. Changing one order without the other would misread the data.
 */
package parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public final class ParcelableData implements Parcelable {
    public HashMap map;
    public Bundle extras;

    public ParcelableData(Parcel parcel) {
        this.map = parcel.readHashMap(HashMap.class.getClassLoader());
        this.extras = parcel.readBundle(Bundle.class.getClassLoader());
    }

    public Bundle getExtras() {
        return this.extras;
    }

    public HashMap getMap() {
        return this.map;
    }

    @Override
    public int describeContents() {
        // Returns 0 to report no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeMap(this.map);
        parcel.writeBundle(this.extras);
    }

    /**
     * Android's Parcelable mechanism looks up this static field to rebuild instances and arrays.
     */
    public static final Creator<ParcelableData> CREATOR = new Creator<ParcelableData>() {
        @Override
        public ParcelableData createFromParcel(Parcel parcel) {
            return new ParcelableData(parcel);
        }

        @Override
        public ParcelableData[] newArray(int size) {
            return new ParcelableData[size];
        }
    };
}
