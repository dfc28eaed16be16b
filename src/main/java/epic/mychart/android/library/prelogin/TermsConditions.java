/*
 * Holds one text value that parse fills from the text content of the current element.
 */
package epic.mychart.android.library.prelogin;

import epic.mychart.android.library.custominterfaces.ResponseObject;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The terms and conditions (or proxy disclaimer) text, HTML, from the service's string element.
 */
public class TermsConditions implements ResponseObject {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Reads the text of the element the parser is on; endTag is not used. An element holding
        // child tags makes nextText throw.
        text = parser.nextText();
    }
}
