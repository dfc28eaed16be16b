/*
 * Declares what is read to find a provider's picture, either by URL or by provider id and
 * organization, and to key it in a cache.
 */
package epic.mychart.android.library.images;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * Something whose provider photo can be shown (a message's sender or a recipient).
 */
public interface IPhotoSource {
    String getImageUrl();

    String getImageProviderId();

    boolean hasImageOnBlob();

    String getImageKey();

    OrganizationInfo getOrganizationInfo();
}
