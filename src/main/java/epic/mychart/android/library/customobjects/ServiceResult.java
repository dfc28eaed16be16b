/*
 * Holds a parsed document's items in order, plus its named settings; both collections are live and
 * are filled by whatever parses into them.
 */
package epic.mychart.android.library.customobjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A document of items with its settings (see JsonUtil.parseDocument).
 */
public class ServiceResult {
    private final List<Object> items = new ArrayList<>();
    private final HashMap<String, String> settings = new HashMap<>();

    public List<Object> getItems() {
        return items;
    }

    public HashMap<String, String> getSettings() {
        return settings;
    }
}
