/*
 * Asks the server who may see a new message. loadViewers builds a SOAP request with the message
 * type and the organization's external flag and id, then posts it for the current account. It
 * reports through Callback: onViewersLoaded gets the parsed reply, and onError gets a request that
 * could not be built, a failed call, or a reply without the expected element.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceCallTask;
import epic.mychart.android.library.utilities.SoapRequest;

import java.io.IOException;

/**
 * Loads who may see a new message of a type ("24" customer service, "" medical advice) from the
 * portal (2019 getMessageViewers).
 */
class MessageViewersLoader {
    interface Callback {
        void onViewersLoaded(GetMessageViewersResponse response);

        void onError(ServiceError error);
    }

    static void loadViewers(String typeCode, Callback callback, OrganizationInfo organization) {
        ServiceCallTask<String> task = new ServiceCallTask<>(new ResponseCallback<String>() {
            @Override
            public void onResponse(String data) {
                // A reply with no GetMessageViewersResponse element is reported as an error, so
                // onViewersLoaded never receives null.
                GetMessageViewersResponse response = JsonUtil.parseElement(data, "GetMessageViewersResponse", GetMessageViewersResponse.class);
                if (response == null) {
                    callback.onError(new ServiceError(new Exception("No message viewers in the reply")));
                } else {
                    callback.onViewersLoaded(response);
                }
            }

            @Override
            public void onError(ServiceError error) {
                callback.onError(error);
            }
        });
        try {
            SoapRequest request = new SoapRequest(ServiceCallTask.ServiceVersion.MyChart_2019_Service);
            request.startDocument();
            request.startElement("GetMessageViewersRequest");
            request.addElement("MessageType", typeCode);
            // String.valueOf sends the flag as "true" or "false".
            request.addElement("IsExternal", String.valueOf(organization.isExternal()));
            request.addElement("OrgID", organization.getOrganizationId());
            request.endElement("GetMessageViewersRequest");
            request.endDocument();
            // The task is set to the same service version as the request envelope.
            task.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2019_Service);
            task.postForAccount("getMessageViewers", request.toString(), AppConfig.getCurrentAccountIndex());
        } catch (IOException e) {
            callback.onError(new ServiceError(e));
        }
    }
}
