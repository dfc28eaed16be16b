// Part of the patient-portal stand-in server (see PortalServer.java beside it).
package stubs.portal;

import java.util.ArrayList;
import java.util.List;

/**
 * Home-page menus of the portal stand-in ("_2019/homepage/menus"): the groups and entries of
 * homemenus.json that the signed-in account's security points allow.
 */
final class HomeMenusFeature implements PortalFeature {
    static final class Group {
        String name;
        List<Item> items = new ArrayList<>();
    }

    static final class Item {
        String label;
        String launchUri;
        /** Shown only to accounts with this security point (none: everyone). */
        String securityPoint;
    }

    static final class Data {
        List<Group> groups = new ArrayList<>();
    }

    private Data data;

    @Override
    public void reset(PortalStore store) {
        data = PortalStore.loadJson(HomeMenusFeature.class, "homemenus.json", Data.class);
    }

    @Override
    public void register(PortalServer server) {
        server.route("_2019/homepage/menus", true, this::menus);
    }

    private PortalResponse menus(PortalRequest request) {
        List<String> points = request.account().securityPoints;
        StringBuilder xml = new StringBuilder("<GetMenusResponse><MenuGroups>");
        for (Group group : data.groups) {
            StringBuilder items = new StringBuilder();
            for (Item item : group.items) {
                if (item.securityPoint == null || points.contains(item.securityPoint)) {
                    items.append("<MenuItem>").append(PortalXml.element("Label", item.label))
                            .append(PortalXml.element("LaunchUri", item.launchUri)).append("</MenuItem>");
                }
            }
            if (items.length() > 0) {
                xml.append("<MenuGroup>").append(PortalXml.element("Name", group.name))
                        .append("<MenuItems>").append(items).append("</MenuItems></MenuGroup>");
            }
        }
        return PortalResponse.xml(xml.append("</MenuGroups></GetMenusResponse>").toString());
    }
}
