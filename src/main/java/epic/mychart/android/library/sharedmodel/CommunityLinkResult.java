/*
 * A plain holder filled through its setters; only the status code is interpreted, by
 * hasMoreAvailable.
 */
package epic.mychart.android.library.sharedmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A response text together with the linked organizations whose data did not load.
 */
public class CommunityLinkResult {
    private String response;
    /**
     * Starts empty. setOrganizations replaces it, and getLinkedOrganizations hands back the list
     * itself, so changes made through it show here.
     */
    private List<OrganizationInfo> organizations = new ArrayList<>();
    private int statusCode;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public List<OrganizationInfo> getLinkedOrganizations() {
        return organizations;
    }

    public void setOrganizations(List<OrganizationInfo> organizations) {
        this.organizations = organizations;
    }

    /**
     * The server answered with part of the data (206 Partial Content): more can be loaded.
     */
    public boolean hasMoreAvailable() {
        // The default code of 0 gives false; for example, 200 gives false and 206 gives true.
        return statusCode == java.net.HttpURLConnection.HTTP_PARTIAL;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
