/*
 * Built by MenusLiveModel.parse; the item array is kept and returned as given, without a copy.
 */
package com.brivitra.patientengagement.homepage.menu.webservice.items;

/**
 * A named group of home-page menu entries.
 */
public class MenuGroup {
    private final String name;
    private final MenuItem[] menuItems;

    public MenuGroup(String name, MenuItem[] menuItems) {
        this.name = name;
        this.menuItems = menuItems;
    }

    public String getName() {
        return name;
    }

    public MenuItem[] getMenuItems() {
        return menuItems;
    }
}
