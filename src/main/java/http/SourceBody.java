package http;

import bytes.ByteSource;

/** A body whose bytes are read from a ByteSource. */
public class SourceBody extends HttpBody {

    public final ByteSource source;

    public SourceBody(String contentType, ByteSource source) {
        super(contentType);
        this.source = source;
    }
}
