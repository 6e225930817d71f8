package bytes;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/** A readable stream of bytes that can look at its next bytes without consuming them. */
public class ByteSource implements Closeable {

    private final BufferedInputStream in;

    public ByteSource(InputStream in) {
        this.in = new BufferedInputStream(in);
    }

    /** True when the next bytes equal prefix; nothing is consumed. */
    public boolean startsWith(byte[] prefix) throws IOException {
        in.mark(prefix.length);
        try {
            for (byte expected : prefix) {
                int b = in.read();
                if (b == -1 || (byte) b != expected) {
                    return false;
                }
            }
            return true;
        } finally {
            in.reset();
        }
    }

    /** Consumes count bytes, or fewer when the stream ends first. */
    public void skip(int count) throws IOException {
        int skipped = 0;
        while (skipped < count && in.read() != -1) {
            skipped++;
        }
    }

    /** Reads every remaining byte and decodes it with charset. */
    public String readString(Charset charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), charset);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
