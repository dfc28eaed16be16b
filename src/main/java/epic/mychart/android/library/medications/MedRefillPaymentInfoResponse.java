/*
 * Holds the cost figures and the per-order list for a refill payment, all filled by parse from one
 * XML element. parse reads children until JsonUtil.continueParsing returns false. It hands the
 * orders element to JsonUtil.parseList, which builds MedRefillOrder objects.
 */
package epic.mychart.android.library.medications;

import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.utilities.JsonUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * What a mailed or couriered refill will cost: the total, the amount to authorize on the card,
 * and the price of each order.
 */
public class MedRefillPaymentInfoResponse implements ResponseObject {
    /**
     * Starts at zero, so a response without a totalamount element still yields an amount.
     */
    private BigDecimal totalAmount = BigDecimal.ZERO;
    /**
     * Unlike totalAmount, this stays null when its element is absent; so does orders.
     */
    private BigDecimal authorizationAmount;
    private ArrayList<MedRefillOrder> orders;

    @Override
    public void parse(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
        int event = xpp.next();
        while (JsonUtil.continueParsing(xpp, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                switch (JsonUtil.getTagName(xpp).toLowerCase(Locale.US)) {
                    case "totalamount":
                        // Unlike MedRefillOrder's price, empty text is not treated as absent here.
                        // new BigDecimal throws NumberFormatException on it, and the same holds
                        // for authorizationamount.
                        totalAmount = new BigDecimal(xpp.nextText().trim());
                        break;
                    case "authorizationamount":
                        authorizationAmount = new BigDecimal(xpp.nextText().trim());
                        break;
                    case "orders":
                        // A repeated orders element replaces the earlier list instead of adding to
                        // it.
                        orders = new ArrayList<>(JsonUtil.parseList(xpp, "MedRefillOrder", "Orders", MedRefillOrder.class).getItems());
                        break;
                }
            }
            event = xpp.next();
        }
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public BigDecimal getAuthorizationAmount() {
        return authorizationAmount;
    }

    public ArrayList<MedRefillOrder> getOrders() {
        return orders;
    }
}
