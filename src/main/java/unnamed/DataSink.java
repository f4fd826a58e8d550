/*
 * A DataOutputStream with writeString, the nullable string format DataReader.readString reads
 * back.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class DataSink extends DataOutputStream {

    DataSink(OutputStream out) {
        super(out);
    }

    final void writeString(String s) throws IOException {
        // The leading flag lets null round-trip, which writeUTF alone cannot.
        writeBoolean(s != null);
        if (s != null) {
            writeUTF(s);
        }
    }
}
