package unnamed;

import java.io.IOException;

/** A reference to an image (a news or button icon) by its resource path. */
public final class ImageRef {
    public String path;

    public final void writeTo(DataSink w) throws IOException {
        w.writeString(path);
    }
}
