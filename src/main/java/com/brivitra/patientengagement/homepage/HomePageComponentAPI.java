/*
 * Reports whether the home page may be shown, and exposes the menus MenusLiveModel last loaded,
 * keyed by the account they belong to.
 */
package com.brivitra.patientengagement.homepage;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * The home-page component. The organization offers the home page when its HOME_PAGE feature is
 * available (the server's home-page flags, or the branding's new-home-page flag).
 */
public class HomePageComponentAPI implements IHomePageComponentAPI {
    @Override
    public ComponentAccessResult hasAccessForHomePage(UserContext userContext) {
        // Checks run in order: a missing user context, then the organization's HOME_PAGE feature;
        // if both pass, access is allowed. A null context returns before the organization is
        // touched.
        if (userContext == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        if (!userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * The home-page menus loaded at sign-in, under the account id of the user they are for.
     */
    public static Map<String, MenuGroup[]> getStaticMenus() {
        Map<String, MenuGroup[]> menus = new HashMap<>();
        MenuGroup[] groups = MenusLiveModel.getLoadedMenus();
        // An empty snapshot, whether before any load or after a load of zero groups, gives an
        // empty map. Otherwise the map has exactly one entry.
        if (groups.length > 0) {
            menus.put(MenusLiveModel.getLoadedMenusAccountId(), groups);
        }
        return menus;
    }
}
