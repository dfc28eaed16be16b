/*
 * Built by MenusLiveModel.parse; label or launchUri is null when the XML entry lacked that
 * element.
 */
package com.brivitra.patientengagement.homepage.menu.webservice.items;

/**
 * One entry of a home-page menu: its label and the link it opens.
 */
public class MenuItem {
    private final String label;
    private final String launchUri;

    public MenuItem(String label, String launchUri) {
        this.label = label;
        this.launchUri = launchUri;
    }

    public String getLabel() {
        return label;
    }

    public String getLaunchUri() {
        return launchUri;
    }
}
