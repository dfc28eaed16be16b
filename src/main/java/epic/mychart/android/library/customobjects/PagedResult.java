/*
 * Collects one page as it is parsed: items go in, in order, through add, and every other named
 * value through putCustomValue.
 */
package epic.mychart.android.library.customobjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One page of parsed objects, with the page's other values (such as the key of the next page) by
 * element name.
 */
public class PagedResult<T> {
    private final List<T> items = new ArrayList<>();
    private final HashMap<String, String> customValues = new HashMap<>();

    public void add(T item) {
        items.add(item);
    }

    public void putCustomValue(String name, String value) {
        // A repeated name overwrites the earlier value, so only the last one is kept.
        customValues.put(name, value);
    }

    public List<T> getItems() {
        return items;
    }

    public HashMap<String, String> getCustomValues() {
        return customValues;
    }
}
