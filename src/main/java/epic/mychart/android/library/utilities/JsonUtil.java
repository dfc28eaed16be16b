/*
 * Reads and writes the XML exchanged with the web services. Every reader walks one XmlPullParser
 * forward from its current event and matches element names without regard to case. Each element
 * that becomes an object is passed to read, which creates the object by reflection and lets it
 * parse itself from its start tag. The string-based entry points make their own parser and log
 * malformed XML instead of throwing. The parser-based ones expect the caller to place the parser
 * correctly and let exceptions pass. The writers build request text by joining strings.
 */
package epic.mychart.android.library.utilities;

import android.text.TextUtils;
import android.util.Xml;

import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.customobjects.ObjectListImpl;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceResult;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helpers for the XML the web services answer with (read with XmlPullParser). Element names are
 * matched without regard to case.
 */
public final class JsonUtil {
    private JsonUtil() {
    }

    /**
     * A namespace-aware parser over the text, before its first event.
     */
    public static XmlPullParser parseXml(String xml) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // Namespace processing is what lets isNilElement find the nil attribute by its namespace
        // URI.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml == null ? "" : xml));
        // The parser starts on START_DOCUMENT; callers move it forward.
        return parser;
    }

    public static String getTagName(XmlPullParser parser) {
        return parser.getName();
    }

    /**
     * False once the end tag of the element being read (or the end of the document) is reached.
     */
    public static boolean continueParsing(XmlPullParser parser, int eventType, String endTag) {
        if (eventType == XmlPullParser.END_DOCUMENT) {
            return false;
        }
        // The first end tag with endTag's name, in any case, stops the loop, so a nested element
        // with the same name would end reading at its own end tag.
        return !(eventType == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase(endTag));
    }

    /**
     * Moves to the next start tag with the given name; false when there is none.
     */
    private static boolean moveTo(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        // Starts from the current event, so a parser already on a matching start tag stays there
        // and is not advanced.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase(tag)) {
                return true;
            }
            eventType = parser.next();
        }
        return false;
    }

    private static <T extends ResponseObject> T read(XmlPullParser parser, String tag, Class<T> type)
            throws XmlPullParserException, IOException {
        T item;
        try {
            // T needs an accessible no-argument constructor. The failure is rethrown unchecked, so
            // it passes through the callers' XML exception handlers instead of being logged.
            item = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName() + " needs a public no-argument constructor", e);
        }
        // The new object reads itself starting from the element's start tag. How far it moves the
        // parser depends on its parse method.
        item.parse(parser, tag);
        return item;
    }

    /**
     * Reads the first element named tag into a new T; null when there is none or the XML is bad.
     */
    public static <T extends ResponseObject> T parseElement(String xml, String tag, Class<T> type) {
        try {
            XmlPullParser parser = parseXml(xml);
            if (moveTo(parser, tag)) {
                // Passes the name as written in the document, which may differ in case from the
                // requested tag.
                return read(parser, parser.getName(), type);
            }
        } catch (XmlPullParserException | IOException e) {
            AppLogger.getInstance().log("parseElement " + tag + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Reads every element named tag (at any depth) into a page; each other element holding only
     * text becomes one of the page's custom values (e.g. the key of the next page). Bad XML ends
     * the page early.
     */
    public static <T extends ResponseObject> PagedResult<T> parseElements(String xml, String tag, Class<T> type) {
        PagedResult<T> page = new PagedResult<>();
        try {
            XmlPullParser parser = parseXml(xml);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // A matching element becomes an item, then the loop advances from wherever the
                    // item's parse left the parser.
                    if (name.equalsIgnoreCase(tag)) {
                        page.add(read(parser, name, type));
                    } else if (parser.next() == XmlPullParser.TEXT) {
                        String text = parser.getText();
                        if (parser.next() == XmlPullParser.END_TAG) {
                            page.putCustomValue(name, text);
                        }
                        // The loop goes on from the current event without another next, so a start
                        // tag reached here is examined in turn. An element holding whitespace and
                        // then child elements stores nothing, and its first child is read next.
                        eventType = parser.getEventType();
                        continue;
                    } else {
                        // An empty element, or one that starts with a child, lands here. The
                        // current event is kept so a child start tag is not skipped.
                        eventType = parser.getEventType();
                        continue;
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // Malformed XML keeps the items and values read before the error.
            AppLogger.getInstance().log("parseElements " + tag + ": " + e.getMessage());
        }
        return page;
    }

    /**
     * Reads a document with a list of items and simple settings: each itemTag element inside
     * listTag becomes an item, each other element holding only text becomes a setting.
     */
    public static <T extends ResponseObject> ServiceResult parseDocument(XmlPullParser parser, String itemTag, String listTag, Class<T> type)
            throws XmlPullParserException {
        ServiceResult result = new ServiceResult();
        try {
            int eventType = parser.getEventType();
            boolean inList = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // The list element itself only switches inList on, so items are taken only
                    // between listTag's start and end tags. An itemTag element outside the list
                    // goes through the setting branch instead.
                    if (name.equalsIgnoreCase(listTag)) {
                        inList = true;
                    } else if (inList && name.equalsIgnoreCase(itemTag)) {
                        result.getItems().add(read(parser, name, type));
                    } else if (parser.next() == XmlPullParser.TEXT) {
                        String text = parser.getText();
                        if (parser.next() == XmlPullParser.END_TAG) {
                            result.getSettings().put(name, text);
                        }
                        eventType = parser.getEventType();
                        continue;
                    } else {
                        eventType = parser.getEventType();
                        continue;
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase(listTag)) {
                    inList = false;
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
            // The IOException is converted so callers handle only XmlPullParserException.
            throw new XmlPullParserException(e.getMessage());
        }
        return result;
    }

    /**
     * Reads the itemTag elements inside listTag into a list. The parser starts on listTag's start
     * tag and ends on its end tag.
     */
    public static <T extends ResponseObject> ObjectListImpl<T> parseList(XmlPullParser parser, String itemTag, String listTag, Class<T> type)
            throws XmlPullParserException, IOException {
        ObjectListImpl<T> list = new ObjectListImpl<>(4);
        // The first next steps off listTag's start tag. Starting anywhere else would read until
        // the first listTag end tag or the end of the document.
        int eventType = parser.next();
        while (continueParsing(parser, eventType, listTag)) {
            // Only itemTag elements inside the list become items; other elements and text are
            // skipped.
            if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase(itemTag)) {
                list.add(read(parser, parser.getName(), type));
            }
            eventType = parser.next();
        }
        return list;
    }

    /**
     * Whether the element the parser is on is marked xsi:nil="true" (sent for a missing object).
     */
    public static boolean isNilElement(XmlPullParser parser) {
        // The attribute is looked up by the XML Schema instance namespace, so any prefix bound to
        // it matches. This only works on a parser with namespace processing on, as parseXml sets
        // it.
        return "true".equalsIgnoreCase(parser.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "nil"));
    }

    /**
     * The text of the first element named tag, or null.
     */
    public static String getElementValue(String xml, String tag) {
        try {
            XmlPullParser parser = parseXml(xml);
            if (moveTo(parser, tag)) {
                // nextText returns the element's text and throws on an element with child
                // elements, which is logged and gives null. An empty element gives an empty
                // string.
                return parser.nextText();
            }
        } catch (XmlPullParserException | IOException e) {
            AppLogger.getInstance().log("getElementValue " + tag + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Reads the text of each child element of baseTag into the collection. The parser starts on
     * baseTag's start tag and ends on its end tag, whose event type is returned.
     */
    public static int readStringList(XmlPullParser parser, int eventType, Collection<String> values, String baseTag)
            throws XmlPullParserException, IOException {
        eventType = parser.next();
        while (continueParsing(parser, eventType, baseTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // nextText leaves the parser on the child's end tag, so the next step reaches the
                // following sibling. A child with its own children makes nextText throw.
                values.add(parser.nextText());
            }
            eventType = parser.next();
        }
        // Returns END_TAG for baseTag, or END_DOCUMENT when the document ended first.
        return eventType;
    }

    /**
     * Reads key/value pairs (elements keyTag and valueTag, in that order) up to the end of listTag.
     */
    public static void readMap(String listTag, String keyTag, String valueTag, XmlPullParser parser, Map<String, String> map)
            throws XmlPullParserException, IOException {
        String key = null;
        int eventType = parser.next();
        while (continueParsing(parser, eventType, listTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // A key is held until its value arrives. A value without a pending key is skipped,
                // and a second key replaces an unused one. For example,
                // <Key>a</Key><Value>1</Value> stores a=1, and a repeated key overwrites the
                // earlier value.
                if (parser.getName().equalsIgnoreCase(keyTag)) {
                    key = parser.nextText();
                } else if (parser.getName().equalsIgnoreCase(valueTag) && key != null) {
                    map.put(key, parser.nextText());
                    key = null;
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * Fills the dictionary from a document of dictTag elements holding keyTag/valueTag pairs.
     */
    public static void saveDictionary(String dictTag, String keyTag, String valueTag, String xml, Map<String, String> dictionary) {
        try {
            XmlPullParser parser = parseXml(xml);
            // Every dictTag element in the document feeds the same map, so later pairs replace
            // earlier ones with the same key.
            while (moveTo(parser, dictTag)) {
                readMap(dictTag, keyTag, valueTag, parser, dictionary);
                // Steps off the end tag that readMap stopped on before searching for the next
                // dictionary.
                parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            AppLogger.getInstance().log("saveDictionary: " + e.getMessage());
        }
    }

    /**
     * The start tag of a request's root element, in the namespace of the service version.
     */
    public static String openTag(String name, ServiceCallTask.ServiceVersion version) {
        // Name GetList gives <GetList xmlns="ns">, where ns is the version's namespace URI.
        // Neither part is escaped.
        return "<" + name + " xmlns=\"" + WebServiceConfig.Namespace.forVersion(version).getUri() + "\">";
    }

    public static String openTag(String name) {
        return "<" + name + ">";
    }

    public static String closeTag(String name) {
        return "</" + name + ">";
    }

    /**
     * The element with the value as escaped text; a null value writes an empty element.
     */
    public static String writeElement(String name, String value) {
        // TextUtils.htmlEncode escapes markup characters, e.g. a<b&c becomes a&lt;b&amp;c. The
        // name itself is not escaped.
        return openTag(name) + (value == null ? "" : TextUtils.htmlEncode(value)) + closeTag(name);
    }
}
