/*
 * Pairs an organization with a user, both fixed at construction. Either may be null, for instance
 * when ContextProvider.getContext() finds no stored user.
 */
package com.brivitra.patientengagement.core.session;

/**
 * An organization and the user signed in to it.
 */
public class UserContext {
    private final IPEOrganization organization;
    private final IPEUser user;

    public UserContext(IPEOrganization organization, IPEUser user) {
        this.organization = organization;
        this.user = user;
    }

    public IPEOrganization getOrganization() {
        return organization;
    }

    public IPEUser getUser() {
        return user;
    }
}
