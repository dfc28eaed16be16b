/*
 * Groups state enums for linked organizations with a helper that fills an organization's icon
 * view. ConsentStatus maps each state to a fixed number in both directions, through getValue and
 * getEnum, so numbers can be stored and read back.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.widget.ImageView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * Load and consent states of linked (community) organizations.
 */
public final class LoadStatus {
    private LoadStatus() {
    }

    /**
     * Shows the organization's icon (a placeholder: the organizations' logos are not served here),
     * described by its name.
     */
    public static void loadOrganizationIcon(Context context, OrganizationInfo organization, ImageView imageView) {
        // The placeholder is always shown, and the organization's name becomes the content
        // description for screen readers. The organization must not be null.
        imageView.setImageResource(R.drawable.wp_external_org_placeholder);
        imageView.setContentDescription(organization.getOrganizationName());
    }

    public enum LoadState {
        Unknown,
        Success,
        Failed,
        Pending
    }

    public enum ConsentStatus {
        NoStatus(0),
        Pending(1),
        Accepted(2),
        Declined(3);

        private final int value;

        ConsentStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown numbers give NoStatus.
         */
        public static ConsentStatus getEnum(int value) {
            // Searches the four constants in order, e.g. 2 gives Accepted and 9 falls back to
            // NoStatus.
            for (ConsentStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return NoStatus;
        }
    }
}
