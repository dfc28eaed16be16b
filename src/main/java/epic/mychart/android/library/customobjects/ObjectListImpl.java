/*
 * Backs ObjectList with an ArrayList that can round-trip through a Bundle under the key "items".
 * toBundle stores the list as a parcelable list, and the Bundle constructor reads it back.
 */
package epic.mychart.android.library.customobjects;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of parsed objects that can be kept in a Bundle (its items must then be Parcelable).
 */
public class ObjectListImpl<T> implements ObjectList<T> {
    private static final String KEY_ITEMS = "items";

    private final ArrayList<T> items;

    public ObjectListImpl(int capacity) {
        items = new ArrayList<>(capacity);
    }

    @SuppressWarnings("unchecked")
    public ObjectListImpl(Bundle bundle) {
        ArrayList<Parcelable> stored = bundle == null ? null : bundle.getParcelableArrayList(KEY_ITEMS);
        // A null bundle or a missing key gives an empty list, so hasItems returns false rather
        // than a null list turning up.
        items = stored == null ? new ArrayList<T>(0) : (ArrayList<T>) (ArrayList<?>) stored;
    }

    @SuppressWarnings("unchecked")
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(KEY_ITEMS, (ArrayList<Parcelable>) (ArrayList<?>) items);
        return bundle;
    }

    public void add(T item) {
        items.add(item);
    }

    @Override
    public List<T> getList() {
        // getList and getItems return the same live list, so anything added through add is seen by
        // both.
        return items;
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public boolean hasItems() {
        return !items.isEmpty();
    }
}
