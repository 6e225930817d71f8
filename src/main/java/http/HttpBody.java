package http;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** A response body with its Content-Type. */
public abstract class HttpBody {

    public final String contentType;

    protected HttpBody(String contentType) {
        this.contentType = contentType;
    }

    /**
     * The charset named by the Content-Type's charset parameter, or UTF-8 when there is none or it
     * is unknown.
     */
    public Charset charset() {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String param = part.trim();
                if (param.toLowerCase(Locale.US).startsWith("charset=")) {
                    String name = param.substring("charset=".length()).trim().replace("\"", "");
                    try {
                        return Charset.forName(name);
                    } catch (IllegalArgumentException e) {
                        return StandardCharsets.UTF_8;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }
}
