/*
 * Names the two message folders, inbox and sent, as an enum.
 */
package epic.mychart.android.library.messages;

/**
 * The message folders.
 */
public class MessageListHelper {
    public enum Folder {
        INBOX, SENT
    }
}
