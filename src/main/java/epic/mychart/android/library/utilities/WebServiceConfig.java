/*
 * Maps each service version to the XML namespace URI its request documents use. SoapRequest asks
 * it for both the root namespace and any per-element namespace.
 */
package epic.mychart.android.library.utilities;

/**
 * Names of the web-service request documents, one XML namespace per service version.
 */
public final class WebServiceConfig {
    private WebServiceConfig() {
    }

    public enum Namespace {
        MyChart_2010_Service("urn:portal-mobile:services:2010"),
        MyChart_2011_Service("urn:portal-mobile:services:2011"),
        MyChart_2012_Service("urn:portal-mobile:services:2012"),
        MyChart_2013_Service("urn:portal-mobile:services:2013"),
        MyChart_2014_Service("urn:portal-mobile:services:2014"),
        MyChart_2015_Service("urn:portal-mobile:services:2015"),
        MyChart_2016_Service("urn:portal-mobile:services:2016"),
        MyChart_2017_Service("urn:portal-mobile:services:2017"),
        MyChart_2018_Service("urn:portal-mobile:services:2018"),
        MyChart_2019_Service("urn:portal-mobile:services:2019");

        private final String uri;

        Namespace(String uri) {
            this.uri = uri;
        }

        public String getUri() {
            return uri;
        }

        public static Namespace forVersion(ServiceCallTask.ServiceVersion version) {
            // Matching is by constant name, so every ServiceVersion needs a Namespace constant
            // with exactly the same name. An unmatched name makes valueOf throw
            // IllegalArgumentException, and a null version throws NullPointerException.
            return valueOf(version.name());
        }
    }
}
