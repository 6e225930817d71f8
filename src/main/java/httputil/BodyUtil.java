package httputil;

import bytes.ByteSource;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class BodyUtil {

    private BodyUtil() {
    }

    /**
     * A byte order mark at the start of the source wins over the declared charset: it is consumed
     * and its charset returned. Without one the source is untouched and defaultCharset returned.
     */
    public static Charset readBomCharset(ByteSource source, Charset defaultCharset) throws IOException {
        if (source.startsWith(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF})) {
            source.skip(3);
            return StandardCharsets.UTF_8;
        }
        // The UTF-32LE mark begins with the UTF-16LE one, so it is checked first.
        if (source.startsWith(new byte[]{(byte) 0xFF, (byte) 0xFE, 0, 0})) {
            source.skip(4);
            return Charset.forName("UTF-32LE");
        }
        if (source.startsWith(new byte[]{0, 0, (byte) 0xFE, (byte) 0xFF})) {
            source.skip(4);
            return Charset.forName("UTF-32BE");
        }
        if (source.startsWith(new byte[]{(byte) 0xFE, (byte) 0xFF})) {
            source.skip(2);
            return StandardCharsets.UTF_16BE;
        }
        if (source.startsWith(new byte[]{(byte) 0xFF, (byte) 0xFE})) {
            source.skip(2);
            return StandardCharsets.UTF_16LE;
        }
        return defaultCharset;
    }
}
