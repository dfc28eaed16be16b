/*
 * Forwards to ImageUrlHelper unchanged, so keys built here or there for the same provider or URL
 * are identical.
 */
package epic.mychart.android.library.images;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * The keys of {@link ImageUrlHelper} under the names the test result comments use.
 */
public class ImageUtil {
    public static String forProvider(String providerId, OrganizationInfo organization) {
        return ImageUrlHelper.getProviderImageKey(providerId, organization);
    }

    public static String forUrl(String url) {
        return ImageUrlHelper.getUrlImageKey(url);
    }
}
