package stubs.portal;

import java.util.Arrays;
import java.util.List;

/**
 * The features the portal stand-in serves, in loading order. A new feature adds one line here.
 */
final class PortalFeatures {
    private PortalFeatures() {
    }

    static List<PortalFeature> all() {
        return Arrays.asList(
                new SignInFeature(),
                new HomeMenusFeature(),
                new ContinuingCareFeature()
        );
    }
}
