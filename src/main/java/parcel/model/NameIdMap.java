/*
 * Two-way index between names and int ids, built from a list of ParcelableEntry and written to a
 * Parcel as a version followed by a freshly rebuilt entry list.
 */
package parcel.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.google.crypto.tink.shaded.protobuf.p1_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import maps.model.ParcelableCreatorFactory;

import parcels.BaseParcelable;

public final class NameIdMap extends BaseParcelable {

    public static final Parcelable.Creator<NameIdMap> CREATOR = new ParcelableCreatorFactory(20);

    public final int version;
    public final HashMap nameToId;
    public final SparseArray idToName;

    /**
     * Later entries overwrite earlier ones per key, so duplicates can make the maps differ:
     * (a,1),(b,1) gives nameToId {a:1, b:1} but idToName {1:b}. A null list throws at size().
     */
    public NameIdMap(int version, ArrayList entries) {
        this.version = version;
        this.nameToId = new HashMap();
        this.idToName = new SparseArray();
        int size = entries.size();
        for (int index = 0; index < size; index++) {
            ParcelableEntry parcelableMapEntry = (ParcelableEntry) entries.get(index);
            String name = parcelableMapEntry.name;
            int id = parcelableMapEntry.id;
            this.nameToId.put(name, Integer.valueOf(id));
            this.idToName.put(id, name);
        }
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int positionBeforeAddingLen = p1_2.J(20293, parcel);
        p1_2.I(parcel, 1, 4);
        parcel.writeInt(this.version);
        // The list is rebuilt from nameToId only, in HashMap iteration order, and the two-argument
        // constructor resets each entry's version to 1.
        ArrayList arrayList = new ArrayList();
        HashMap hashMap = this.nameToId;
        for (String nextS : (Set<String>) hashMap.keySet()) {
            arrayList.add(new ParcelableEntry(nextS, ((Integer) hashMap.get(nextS)).intValue()));
        }
        p1_2.G(parcel, 2, arrayList, false);
        p1_2.K(positionBeforeAddingLen, parcel);
    }
}
