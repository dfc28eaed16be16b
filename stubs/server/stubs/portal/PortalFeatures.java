// Part of the patient-portal stand-in server (see PortalServer.java beside it).
package stubs.portal;

import java.util.ArrayList;
import java.util.List;

/**
 * The features the portal stand-in serves, in loading order. A new feature adds one line here.
 */
final class PortalFeatures {
    private PortalFeatures() {
    }

    static List<PortalFeature> all() {
        List<PortalFeature> features = new ArrayList<>();
        features.add(new SignInFeature());
        features.add(new HomeMenusFeature());
        features.add(new MessagesAndResultsFeature());
        features.add(new AppointmentsFeature());
        features.add(new InfectionControlFeature());
        features.add(new ContinuingCareFeature());
        features.add(new WebSignInFeature());
        features.add(new MedicationsFeature());
        features.add(new GoogleFitFeature());
        return features;
    }
}
