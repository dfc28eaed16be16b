/*
 * Holds one order's id and optional price, filled by parse from an XML element. Its children are
 * read until JsonUtil.continueParsing returns false, and unknown children are skipped.
 */
package epic.mychart.android.library.medications;

import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.utilities.JsonUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One medication order in the refill payment information, with its price if it has one.
 */
public class MedRefillOrder implements ResponseObject {
    private String orderId;
    private BigDecimal price;

    @Override
    public void parse(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
        // The first next() steps past the element's own start tag before the loop test.
        int event = xpp.next();
        while (JsonUtil.continueParsing(xpp, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                switch (JsonUtil.getTagName(xpp).toLowerCase(Locale.US)) {
                    case "orderid":
                        orderId = xpp.nextText();
                        break;
                    case "price":
                        String text = xpp.nextText().trim();
                        // Empty or whitespace-only text gives a null price instead of an
                        // exception. Other non-numeric text, such as "N/A", makes new BigDecimal
                        // throw NumberFormatException. "12.50" keeps its scale of 2.
                        price = text.isEmpty() ? null : new BigDecimal(text);
                        break;
                }
            }
            event = xpp.next();
        }
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Null when the order has no price.
     */
    public BigDecimal getPrice() {
        return price;
    }
}
