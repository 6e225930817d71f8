package http;

import java.io.IOException;

/** Receives the outcome of one HTTP call: a transport error or the response. */
public interface HttpCallback {

    void onHttpFailure(IOException error);

    void onHttpResponse(HttpResponse response) throws IOException;
}
