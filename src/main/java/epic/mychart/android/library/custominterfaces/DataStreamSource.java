/*
 * Lets a caller write a request body straight to an output stream instead of building it in memory
 * first. A failure is reported as an IOException.
 */
package epic.mychart.android.library.custominterfaces;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a request body straight to the connection (for large posts).
 */
public interface DataStreamSource {
    void writeTo(OutputStream outputStream) throws IOException;
}
