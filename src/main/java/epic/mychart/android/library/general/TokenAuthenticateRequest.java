/*
 * Builds the SOAP body for signing in with a web sign-in token. The element order is fixed. The
 * device and app ids are read from SecondaryLoginPrefs and MyChartManager each time buildBody
 * runs, so every call picks up their current values.
 */
package epic.mychart.android.library.general;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.SecondaryLoginPrefs;
import epic.mychart.android.library.utilities.ServiceCallTask;
import epic.mychart.android.library.utilities.SoapRequest;

import java.io.IOException;

/**
 * Sign-in with a token from the organization's web (SAML) sign-in page.
 */
public class TokenAuthenticateRequest implements AuthenticateRequest {
    private final String username;
    private final String token;
    private final String websiteName;
    private final boolean useSamlName;

    public TokenAuthenticateRequest(String username, String token, String websiteName, boolean useSamlName) {
        this.username = username;
        this.token = token;
        this.websiteName = websiteName;
        this.useSamlName = useSamlName;
    }

    @Override
    public String buildBody(ServiceCallTask.ServiceVersion version) throws IOException {
        SoapRequest request = new SoapRequest(version);
        request.startDocument();
        request.startElement("TokenAuthenticateRequest");
        request.addElement("Username", username);
        request.addElement("Token", token);
        request.addElement("WebsiteName", websiteName);
        // The flag is sent as the text "true" or "false".
        request.addElement("UseSamlName", String.valueOf(useSamlName));
        request.addElement("DeviceID", SecondaryLoginPrefs.getDeviceId());
        request.addElement("AppID", MyChartManager.getAppId());
        // The closing name must match the element opened above before the document is ended.
        request.endElement("TokenAuthenticateRequest");
        request.endDocument();
        return request.toString();
    }
}
