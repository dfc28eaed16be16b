/*
 * Component API type for managing linked accounts; it declares no methods, only the reason enum
 * passed when the page is opened.
 */
package com.brivitra.patientengagement.core.component;

/**
 * The linked-accounts (community) management component. No such component is in this project, so
 * nothing registers one.
 */
public interface IH2GManageMyAccountComponentAPI extends IComponentAPI {
    /**
     * Why the linked-accounts page is opened.
     */
    enum CommunityUpdateContext {
        MANAGEMYACCOUNT
    }
}
