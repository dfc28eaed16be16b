/*
 * Lists the health summary tabs, each paired with the lower-case string that getURLQueryParameter
 * returns for a link's tab parameter.
 */
package epic.mychart.android.library.healthsummary;

/**
 * The tabs of the health summary, each named in a link's "tab" query parameter.
 */
public enum HealthSummaryTab {
    HealthIssues("healthissues"),
    Allergies("allergies"),
    Immunizations("immunizations");

    private final String urlQueryParameter;

    HealthSummaryTab(String urlQueryParameter) {
        this.urlQueryParameter = urlQueryParameter;
    }

    public String getURLQueryParameter() {
        return urlQueryParameter;
    }
}
