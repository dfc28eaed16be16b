package com.brivitra.patientengagement.core.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps, per organization, the signed-in users and the patients they may open, and hands out
 * contexts for them.
 */
public final class ContextProvider {
    private static final ContextProvider sInstance = new ContextProvider();

    private final Map<String, IPEOrganization> organizations = new HashMap<>();
    private IPEOrganization currentOrganization;
    private final Map<String, List<IPEUser>> users = new HashMap<>();
    private final Map<String, List<IPEPatient>> patients = new HashMap<>();

    private ContextProvider() {
    }

    public static ContextProvider get() {
        return sInstance;
    }

    /**
     * The theme of the organization last signed in to, or null before any.
     */
    public static IPETheme getThemeForCurrentOrganization() {
        synchronized (sInstance) {
            return sInstance.currentOrganization == null ? null : sInstance.currentOrganization.getTheme();
        }
    }

    private static String key(IPEOrganization organization) {
        return organization == null ? "" : String.valueOf(organization.getIdentifier());
    }

    public synchronized void updateOrganization(IPEOrganization organization) {
        if (organization != null) {
            organizations.put(key(organization), organization);
            currentOrganization = organization;
        }
    }

    public synchronized void updateUser(IPEOrganization organization, List<IPEUser> organizationUsers) {
        users.put(key(organization), new ArrayList<>(organizationUsers));
    }

    public synchronized void updatePatients(IPEOrganization organization, IPEUser user, List<IPEPatient> userPatients) {
        patients.put(key(organization) + "|" + (user == null ? "" : user.getIdentifier()), new ArrayList<>(userPatients));
    }

    public synchronized IPEOrganization getOrganization(String identifier) {
        return organizations.get(identifier);
    }

    public synchronized List<IPEUser> getUsers(IPEOrganization organization) {
        List<IPEUser> list = users.get(key(organization));
        return list == null ? new ArrayList<IPEUser>() : new ArrayList<>(list);
    }

    public synchronized List<IPEPatient> getPatients(IPEOrganization organization, IPEUser user) {
        List<IPEPatient> list = patients.get(key(organization) + "|" + (user == null ? "" : user.getIdentifier()));
        return list == null ? new ArrayList<IPEPatient>() : new ArrayList<>(list);
    }

    /**
     * Returns null without an organization or user.
     */
    public UserContext getContext(IPEOrganization organization, IPEUser user) {
        if (organization == null || user == null) {
            return null;
        }
        return new UserContext(organization, user);
    }

    public PatientContext getContext(IPEOrganization organization, IPEUser user, IPEPatient patient) {
        if (organization == null || user == null || patient == null) {
            return null;
        }
        return new PatientContext(organization, user, patient);
    }
}
