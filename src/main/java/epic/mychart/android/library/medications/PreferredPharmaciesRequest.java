/*
 * Describes the request for the pharmacies that a refill of the given medication order IDs may go
 * to. getServiceVersion picks the service version from AppConfig, and getUrl follows that choice.
 * The newer version uses a bare path with the IDs sent in the payload built by getPayload. The
 * older one puts them in a query string.
 */
package epic.mychart.android.library.medications;

import android.net.Uri;
import android.text.TextUtils;

import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.ServiceCallTask.ServiceVersion;

import java.util.ArrayList;

/**
 * Asks for the pharmacies a refill of the given medications may go to. Newer servers take the
 * order IDs as a posted payload; older ones as a query on a GET.
 */
public class PreferredPharmaciesRequest {
    private final ArrayList<String> medicationIds;

    public PreferredPharmaciesRequest(ArrayList<String> medicationIds) {
        this.medicationIds = medicationIds;
    }

    public ServiceVersion getServiceVersion() {
        // The newer service version is used only when AppConfig reports a server recent enough for
        // it.
        return AppConfig.isServer2019OrLater() ? ServiceVersion.MyChart_2018_Service : ServiceVersion.MyChart_2012_Service;
    }

    public String getUrl() {
        if (getServiceVersion() == ServiceVersion.MyChart_2018_Service) {
            return "medication/preferredpharmacies";
        }
        // The IDs are joined by commas and then percent-encoded as one value. For example, "12"
        // and "34" give "orderIds=12%2C34". An empty list gives "orderIds=".
        return "medication/preferredpharmacies?orderIds=" + Uri.encode(TextUtils.join(",", medicationIds));
    }

    public String getPayload() {
        StringBuilder payload = new StringBuilder();
        // Only the outer element is opened with the service version; the inner elements use the
        // plain form.
        payload.append(JsonUtil.openTag("PreferredPharmaciesRequest", ServiceVersion.MyChart_2018_Service));
        payload.append(JsonUtil.openTag("OrderIDs"));
        for (String id : medicationIds) {
            // Each ID becomes its own "string" element inside OrderIDs, in list order.
            payload.append(JsonUtil.writeElement("string", id));
        }
        payload.append(JsonUtil.closeTag("OrderIDs"));
        payload.append(JsonUtil.closeTag("PreferredPharmaciesRequest"));
        return payload.toString();
    }
}
