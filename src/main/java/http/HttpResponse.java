package http;

/** An HTTP response: its status code and message and its body. */
public class HttpResponse {

    public final int code;
    public final String message;
    public final HttpBody body;

    public HttpResponse(int code, String message, HttpBody body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    @Override
    public String toString() {
        return "Response{code=" + code + ", message=" + message + "}";
    }
}
