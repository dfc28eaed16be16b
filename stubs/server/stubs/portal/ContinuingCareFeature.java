// Part of the patient-portal stand-in server (see PortalServer.java beside it).
package stubs.portal;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Continuing-care web pages of the portal stand-in ("continuingcare", "handleepichttp?epichttp=")
 * with the accounts and care lists of continuingcare.json. The pages are plain HTML that call the
 * app's script bridge (AppBridge: title, toast, close) and answer only a live session's
 * Authorization header.
 */
final class ContinuingCareFeature implements PortalFeature {
    static final class CareList {
        String name;
        String title;
        List<String> items = new ArrayList<>();
    }

    static final class Data {
        List<PortalStore.Account> accounts = new ArrayList<>();
        /** Care lists by patient account id. */
        Map<String, List<CareList>> lists = new HashMap<>();
    }

    private Data data;

    @Override
    public void reset(PortalStore store) {
        data = PortalStore.loadJson(ContinuingCareFeature.class, "continuingcare.json", Data.class);
        for (PortalStore.Account account : data.accounts) {
            store.addAccount(account);
        }
    }

    @Override
    public void register(PortalServer server) {
        server.page("continuingcare", request -> page(request, null));
        server.page("handleepichttp", request -> page(request, parameter(request.query(), "epichttp")));
    }

    private PortalResponse page(PortalRequest request, String view) {
        PortalStore.Session session = request.store().authorize(request.header("Authorization"));
        if (session == null) {
            return PortalResponse.status(401, "Authorization refused");
        }
        PortalStore.Patient patient = session.account.accesses().get(0);
        if (patient.securityPoints.contains("DENYCONTINUINGCARE")) {
            return PortalResponse.status(403, "No continuing care for " + patient.name);
        }
        List<CareList> lists = new ArrayList<>();
        for (CareList list : data.lists.getOrDefault(patient.accountId, new ArrayList<CareList>())) {
            if (view == null || list.name.equalsIgnoreCase(view)) {
                lists.add(list);
            }
        }
        if (view != null && lists.isEmpty()) {
            return PortalResponse.status(404, "No continuing-care view " + view);
        }
        String title = view == null ? "Continuing Care" : lists.get(0).title;
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>").append(escape(title))
                .append("</title></head><body><h1>").append(escape(title)).append(" for ").append(escape(patient.name)).append("</h1>");
        for (CareList list : lists) {
            html.append("<h2>").append(escape(list.title)).append("</h2><ul>");
            for (String item : list.items) {
                html.append("<li>").append(escape(item)).append("</li>");
            }
            html.append("</ul>");
        }
        return PortalResponse.html(html.append("<button onclick=\"AppBridge.closeWindow('Your care plan is saved')\">Done</button>")
                .append("<script>window.EpicPx={MobileIntegration:{onMobileBack:function(){history.back();}}};")
                .append("AppBridge.setWebViewTitle('").append(title.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c")).append("');")
                .append("AppBridge.displayToast('").append(lists.size()).append(" care lists');</script></body></html>").toString());
    }

    static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
