/*
 * Extends ItemSelector for message recipients, labelling each by its display name and updating the
 * recipient picture whenever the selection changes.
 */
package epic.mychart.android.library.messages;

import android.widget.TextView;

import epic.mychart.android.library.customviews.ItemSelector;
import epic.mychart.android.library.customviews.ProviderImageView;

/**
 * Chooses the recipient of a message; each recipient shows under its display name, and the
 * chosen one's picture is shown beside the selector.
 */
class RecipientSelector extends ItemSelector<MessageRecipient> {
    private final ProviderImageView imageView;

    RecipientSelector(TextView view, int promptRes, ProviderImageView imageView) {
        super(view, promptRes);
        this.imageView = imageView;
    }

    ProviderImageView getImageView() {
        return imageView;
    }

    @Override
    public void setSelectedIndex(int index) {
        super.setSelectedIndex(index);
        // Runs after the base class, so it reads the text the view shows for the new selection. A
        // negative selected index leaves the picture as it was, and a selector built without an
        // image view skips this step.
        if (imageView != null && getSelectedIndex() >= 0) {
            imageView.setProvider(null, ((TextView) getView()).getText().toString());
        }
    }

    @Override
    protected CharSequence getItemText(MessageRecipient item) {
        return item.getDisplayName();
    }
}
