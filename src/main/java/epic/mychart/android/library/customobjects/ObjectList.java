/*
 * A read-only view of a parsed list: its items, and whether it has any.
 */
package epic.mychart.android.library.customobjects;

import java.util.List;

/**
 * A list of parsed objects.
 */
public interface ObjectList<T> {
    List<T> getList();

    boolean hasItems();
}
