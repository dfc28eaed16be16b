/*
 * Declares the lookup data for a photo: where it lives, whether it is on the blob, its cache key
 * and its organization.
 */
package epic.mychart.android.library.images;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * Something that has a photo to load and cache: where it is, its cache key and its organization.
 */
public interface ImageDataSource {
    String getUrl();

    String getImageKey();

    OrganizationInfo getOrganizationInfo();

    String getPhotoId();

    boolean hasPhotoOnBlob();
}
