/*
 * Declares the lookup data for a test result comment author's picture, by provider id and
 * organization or by photo URL.
 */
package epic.mychart.android.library.images;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * Something whose provider photo can be shown (a test result comment's author).
 */
public interface ImageSource {
    OrganizationInfo getOrganization();

    String getProviderId();

    String getPhotoUrl();

    String getImageKey();

    boolean hasPhotoOnBlob();
}
