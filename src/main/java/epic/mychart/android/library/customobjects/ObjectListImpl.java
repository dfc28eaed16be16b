package epic.mychart.android.library.customobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of parsed web-service objects.
 */
public class ObjectListImpl<T> {
    private final ArrayList<T> items;

    public ObjectListImpl(int capacity) {
        items = new ArrayList<>(capacity);
    }

    public void add(T item) {
        items.add(item);
    }

    public List<T> getItems() {
        return items;
    }
}
