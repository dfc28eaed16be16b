/*
 * Builds the XML body for a device sign-in with SoapRequest for the requested service version.
 * Inside an AuthenticateDeviceRequest element it writes, in order, the user name, the secret, the
 * website name, the stored device id and the host app's package name.
 */
package epic.mychart.android.library.general;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.SecondaryLoginPrefs;
import epic.mychart.android.library.utilities.ServiceCallTask;
import epic.mychart.android.library.utilities.SoapRequest;

import java.io.IOException;

/**
 * Sign-in of a set-up device (passcode or biometric): the user name and the stored secret.
 */
public class AuthenticateDeviceRequest implements AuthenticateRequest {
    private final String username;
    private final String secret;
    private final String websiteName;

    public AuthenticateDeviceRequest(String username, String secret, String websiteName) {
        this.username = username;
        this.secret = secret;
        this.websiteName = websiteName;
    }

    @Override
    public String buildBody(ServiceCallTask.ServiceVersion version) throws IOException {
        SoapRequest request = new SoapRequest(version);
        // The start and end calls bracket the fields in matching order, and toString is read only
        // after endDocument.
        request.startDocument();
        request.startElement("AuthenticateDeviceRequest");
        request.addElement("Username", username);
        request.addElement("Secret", secret);
        request.addElement("WebsiteName", websiteName);
        // The device id comes from SecondaryLoginPrefs and the app id from the package name, so
        // the body also identifies this installation and app.
        request.addElement("DeviceID", SecondaryLoginPrefs.getDeviceId());
        request.addElement("AppID", MyChartManager.getAppId());
        request.endElement("AuthenticateDeviceRequest");
        request.endDocument();
        return request.toString();
    }
}
