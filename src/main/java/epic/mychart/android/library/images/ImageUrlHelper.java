/*
 * Builds string cache keys for photos. The "provider:" and "url:" prefixes keep keys of the two
 * kinds from ever matching each other.
 */
package epic.mychart.android.library.images;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * Cache keys for provider photos: by provider id within an organization, or by photo URL.
 */
public class ImageUrlHelper {
    public static String getProviderImageKey(String providerId, OrganizationInfo organization) {
        // A null organization or a null organization id gives an empty organization part. For
        // example, provider "P1" with no organization yields "provider::P1". A null providerId is
        // appended as the text "null".
        String orgId = organization != null && organization.getOrganizationId() != null ? organization.getOrganizationId() : "";
        return "provider:" + orgId + ":" + providerId;
    }

    public static String getUrlImageKey(String url) {
        return "url:" + url;
    }
}
