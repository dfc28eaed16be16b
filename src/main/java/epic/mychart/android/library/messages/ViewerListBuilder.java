/*
 * Both methods first run the given viewers through GetMessageViewersResponse.populateViewers with
 * the user's and patient's record ids. One then keeps the viewers marked default; the other turns
 * the chosen ones into the text sent with the message.
 */
package epic.mychart.android.library.messages;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds the viewer choice of a new message and the value sent for it.
 */
class ViewerListBuilder {
    /**
     * The viewers that see a new message by default; none when the patient may not choose.
     */
    static Collection<MessageViewer> buildDefaultViewers(Context context, ArrayList<MessageViewer> viewers,
            GetMessageViewersResponse.ViewerSettings settings, GetMessageViewersResponse.ViewerInfo info,
            String userWpr, String patientWpr) {
        List<MessageViewer> defaults = new ArrayList<>();
        if (settings == null || !settings.canChooseViewers()) {
            return defaults;
        }
        for (MessageViewer viewer : GetMessageViewersResponse.populateViewers(viewers, userWpr, patientWpr)) {
            if (viewer.isDefault()) {
                defaults.add(viewer);
            }
        }
        return defaults;
    }

    /**
     * The record ids of the chosen viewers, comma separated; the user's and patient's are left out.
     */
    static String toRequestValue(ArrayList<MessageViewer> displayed, ArrayList<MessageViewer> all, String userWpr, String patientWpr) {
        StringBuilder value = new StringBuilder();
        for (MessageViewer viewer : GetMessageViewersResponse.populateViewers(displayed, userWpr, patientWpr)) {
            // A null all keeps every viewer; otherwise a viewer counts only if all holds one with
            // the same record id. For example, populated viewers with ids 1 and 2 and an all
            // holding only 2 give "2". If both match, the result is "1,2".
            if (all == null || all.contains(viewer)) {
                if (value.length() > 0) {
                    value.append(',');
                }
                value.append(viewer.getWpr());
            }
        }
        return value.toString();
    }
}
