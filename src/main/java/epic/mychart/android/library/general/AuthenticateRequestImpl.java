/*
 * Builds the XML body for a password sign-in with SoapRequest. Its shape matches the device
 * request, but the element is AuthenticateRequest and Password takes the place of Secret.
 */
package epic.mychart.android.library.general;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.SecondaryLoginPrefs;
import epic.mychart.android.library.utilities.ServiceCallTask;
import epic.mychart.android.library.utilities.SoapRequest;

import java.io.IOException;

/**
 * Sign-in with user name and password ("authenticate").
 */
public class AuthenticateRequestImpl implements AuthenticateRequest {
    private final String username;
    private final String password;
    private final String websiteName;

    public AuthenticateRequestImpl(String username, String password, String websiteName) {
        this.username = username;
        this.password = password;
        this.websiteName = websiteName;
    }

    @Override
    public String buildBody(ServiceCallTask.ServiceVersion version) throws IOException {
        // A new SoapRequest is made on every call, so calling buildBody again, for example for
        // another service version, starts from an empty document.
        SoapRequest request = new SoapRequest(version);
        request.startDocument();
        request.startElement("AuthenticateRequest");
        request.addElement("Username", username);
        request.addElement("Password", password);
        request.addElement("WebsiteName", websiteName);
        // The device and app ids are read when the body is built, not when the object is
        // constructed.
        request.addElement("DeviceID", SecondaryLoginPrefs.getDeviceId());
        request.addElement("AppID", MyChartManager.getAppId());
        request.endElement("AuthenticateRequest");
        request.endDocument();
        return request.toString();
    }
}
