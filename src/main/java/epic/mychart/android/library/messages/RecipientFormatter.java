/*
 * Turns a recipient, or a list of viewers, into the text shown on the compose screen.
 */
package epic.mychart.android.library.messages;

import android.content.Context;

import java.util.List;

/**
 * Names of message recipients and viewers as the compose screen shows them.
 */
class RecipientFormatter {
    static String formatRecipient(MessageRecipient recipient) {
        return recipient == null ? "" : recipient.getDisplayName();
    }

    static String formatViewers(Context context, List<MessageViewer> viewers) {
        // Joins viewer names with ", " and adds no separator before the first. Two viewers give
        // "first, second", and an empty list gives an empty string.
        StringBuilder names = new StringBuilder();
        for (MessageViewer viewer : viewers) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(viewer.getName());
        }
        return names.toString();
    }
}
