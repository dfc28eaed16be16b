/*
 * Wraps an XmlSerializer that writes into a StringWriter, or into a caller's writer after
 * setWriter. Callers call startDocument, then nested start, add and end calls, optionally a Base64
 * attachment, then endDocument. They take the text with toString or push it out with flush.
 * Elements use the request version's namespace, declared as the default, unless a call names
 * another version.
 */
package epic.mychart.android.library.utilities;

import android.content.ContentResolver;
import android.util.Base64;
import android.util.Xml;

import epic.mychart.android.library.messages.Attachment;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;

import org.xmlpull.v1.XmlSerializer;

/**
 * Builds the XML body of a web-service request; the root element carries the namespace of the
 * service version. Values are escaped.
 */
public class SoapRequest {
    /**
     * Not final because setWriter replaces it. toString and flush always use the current writer.
     */
    private Writer writer = new StringWriter();
    private final XmlSerializer serializer = Xml.newSerializer();
    private final String namespace;
    /**
     * Becomes true once any element has been opened. toString flushes the serializer only after
     * that point.
     */
    private boolean rootWritten;

    public SoapRequest(ServiceCallTask.ServiceVersion version) throws IOException {
        namespace = WebServiceConfig.Namespace.forVersion(version).getUri();
        serializer.setOutput(writer);
    }

    public void startDocument() throws IOException {
        serializer.startDocument("UTF-8", null);
        // The empty prefix makes the namespace the default, so element names are written without a
        // prefix.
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

    /**
     * Writes the request to the writer instead of keeping it for toString (large bodies).
     */
    public void setWriter(Writer writer) throws IOException {
        this.writer = writer;
        // The serializer must be pointed at the new writer as well. Changing only the field would
        // leave output going to the old StringWriter.
        serializer.setOutput(writer);
    }

    public void flush() throws IOException {
        // The serializer goes first so its buffered text reaches the writer before the writer
        // itself is flushed.
        serializer.flush();
        writer.flush();
    }

    // The same operations under the names some callers use, with an optional per-element
    // service version (that version's namespace).

    public void openElement(String name) throws IOException {
        startElement(name);
    }

    public void openElement(String name, ServiceCallTask.ServiceVersion version) throws IOException {
        // Uses that version's namespace instead of the request's. Close it with the closeElement
        // overload for the same version so the end tag names the same namespace.
        serializer.startTag(WebServiceConfig.Namespace.forVersion(version).getUri(), name);
        rootWritten = true;
    }

    public void closeElement(String name) throws IOException {
        endElement(name);
    }

    public void closeElement(String name, ServiceCallTask.ServiceVersion version) throws IOException {
        serializer.endTag(WebServiceConfig.Namespace.forVersion(version).getUri(), name);
    }

    public void addElement(String name, String value, ServiceCallTask.ServiceVersion version) throws IOException {
        openElement(name, version);
        if (value != null) {
            serializer.text(value);
        }
        closeElement(name, version);
    }

    /**
     * Writes the attachment's bytes as Base64 text, reading chunkSize bytes at a time into buffer
     * (a multiple of 3, so the pieces join into one Base64 text).
     */
    public void writeBase64(ContentResolver resolver, int chunkSize, byte[] buffer, Attachment attachment) throws IOException {
        try (InputStream in = resolver.openInputStream(attachment.getUri())) {
            if (in == null) {
                // openInputStream may return null. This turns that case into an IOException, so
                // callers handle a single failure type.
                throw new IOException("Cannot read " + attachment.getUri());
            }
            int filled = 0;
            int n;
            // Reads can return fewer bytes than asked, so the buffer is filled up to exactly
            // chunkSize before encoding. Only full chunks are encoded mid-stream, which keeps '='
            // padding out of the middle of the text. Example: chunkSize 3000 and a 7000-byte file
            // give pieces of 3000, 3000 and then 1000. The buffer must hold at least chunkSize
            // bytes.
            while ((n = in.read(buffer, filled, chunkSize - filled)) > 0) {
                filled += n;
                if (filled == chunkSize) {
                    serializer.text(Base64.encodeToString(buffer, 0, filled, Base64.NO_WRAP));
                    filled = 0;
                }
            }
            // Only this last piece can be shorter than chunkSize and end in padding.
            if (filled > 0) {
                serializer.text(Base64.encodeToString(buffer, 0, filled, Base64.NO_WRAP));
            }
        }
    }

    public void endDocument() throws IOException {
        serializer.endDocument();
    }

    @Override
    public String toString() {
        if (rootWritten) {
            // A failed flush is ignored, so toString still returns whatever text the writer holds.
            try {
                serializer.flush();
            } catch (IOException ignored) {
            }
        }
        return writer.toString();
    }
}
