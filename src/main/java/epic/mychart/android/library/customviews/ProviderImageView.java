/*
 * Shows the same placeholder for every provider and uses the given name as the accessibility
 * description.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.images.IPhotoSource;

/**
 * A provider's picture. The portal's photo service is not part of this app, so it shows the
 * placeholder picture, described by the provider's name.
 */
public class ProviderImageView extends AppCompatImageView {
    public ProviderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProvider(IPhotoSource provider, String name) {
        setImageResource(R.drawable.wp_provider_placeholder);
        // The name becomes the content description that screen readers announce for the image.
        setContentDescription(name);
    }
}
