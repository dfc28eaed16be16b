/*
 * Messaging component API. Here it declares only the provider description a message can be
 * addressed to: identity, primary-care details, photo, out-of-contact end date and the
 * organization the message goes through.
 */
package com.brivitra.patientengagement.core.component;

import com.brivitra.patientengagement.core.session.IPEOrganization;

import java.util.Date;

/**
 * Messaging component. A provider shown elsewhere (for example a care team member) that the user
 * can write to.
 */
public interface IMessagingComponentAPI extends IComponentAPI {
    interface IMessageProvider {
        String getName();

        String getId();

        boolean isPcp();

        String getPcpType();

        Date getOutOfContactEndDate();

        String getPhotoUrl();

        IPEOrganization getPEOrganizationForMessage();
    }
}
