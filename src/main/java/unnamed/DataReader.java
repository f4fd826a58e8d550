/*
 * Wraps an input stream in a DataInputStream and reads the values DataSink writes, plus plain text
 * lines.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class DataReader {
    private final DataInputStream in;

    DataReader(InputStream in) {
        this.in = new DataInputStream(in);
    }

    final int readInt() throws IOException {
        return in.readInt();
    }

    final boolean readBoolean() throws IOException {
        return in.readBoolean();
    }

    final void readFully(byte[] b) throws IOException {
        in.readFully(b);
    }

    final String readString() throws IOException {
        // A false presence flag means the writer stored null, and no UTF data follows it then.
        return in.readBoolean() ? in.readUTF() : null;
    }

    final ArrayFactory readCounter() throws IOException {
        return new ArrayFactory(in.readInt());
    }

    /** One line of text without its CR/LF, or null at the end of the input. */
    final String readLine() throws IOException {
        StringBuffer sb = new StringBuffer();
        // Each byte becomes one char, so multibyte characters are not decoded; a blank line gives
        // "" and end of input gives null.
        int c = in.read();
        if (c < 0) {
            return null;
        }
        while (c >= 0 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
            c = in.read();
        }
        return sb.toString();
    }

    final void close() throws IOException {
        in.close();
    }
}
