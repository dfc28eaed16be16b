package epic.mychart.android.library.utilities;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Builds the XML body of a web-service request; the root element carries the namespace of the
 * service version. Values are escaped.
 */
public class SoapRequest {
    private final StringWriter writer = new StringWriter();
    private final XmlSerializer serializer = Xml.newSerializer();
    private final String namespace;
    private boolean rootWritten;

    public SoapRequest(ServiceCallTask.ServiceVersion version) throws IOException {
        namespace = WebServiceConfig.Namespace.forVersion(version).getUri();
        serializer.setOutput(writer);
    }

    public void startDocument() throws IOException {
        serializer.startDocument("UTF-8", null);
        serializer.setPrefix("", namespace);
    }

    public void startElement(String name) throws IOException {
        serializer.startTag(namespace, name);
        rootWritten = true;
    }

    /**
     * Writes name with the text value; a null value writes an empty element.
     */
    public void addElement(String name, String value) throws IOException {
        serializer.startTag(namespace, name);
        if (value != null) {
            serializer.text(value);
        }
        serializer.endTag(namespace, name);
    }

    public void endElement(String name) throws IOException {
        serializer.endTag(namespace, name);
    }

    public void endDocument() throws IOException {
        serializer.endDocument();
    }

    @Override
    public String toString() {
        if (rootWritten) {
            try {
                serializer.flush();
            } catch (IOException ignored) {
            }
        }
        return writer.toString();
    }
}
