/*
 * Contract for objects filled from a pull parser. The endTag name tells each implementation where
 * its own element ends, so nested objects can share one parser.
 */
package epic.mychart.android.library.custominterfaces;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object read from a web-service XML element. parse starts on the element's start tag and
 * stops on its end tag (endTag).
 */
public interface ResponseObject {
    void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException;
}
