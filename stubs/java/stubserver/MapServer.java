// STAND-IN: a MAP protocol server on this machine for MapVpnService (protocol s_6) and the
// myssl2 stand-in library (stubs/native/myssl2.c). Plain TCP, no TLS. It answers the login
// ("POST /login", form fields username/password) with a session cookie "midc", and the tunnel
// request ("CONNECT /tunnel" with that cookie) with the tunnel config as MA-* header lines; the
// connection then stays open as the session socket (whatever the client sends is read and
// dropped, no packets are routed). JDK only.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class MapServer {
    /** The port the s_6 server entry of stubs/server/accounts.json names (127.0.0.1:8443). */
    public static final int DEFAULT_PORT = 8443;

    /** The credentials MapVpnService sends in its login. */
    public static final String USERNAME = "marsh";
    public static final String PASSWORD = "test";

    /** The tunnel config handed out after login. */
    public static final String ADDRESS = "10.66.0.2";
    public static final String NETMASK = "255.255.255.0";
    public static final String MTU = "1400";
    public static final String[] DNS = {"10.66.0.1", "9.9.9.9"};

    private static ServerSocket serverSocket;
    private static Thread acceptThread;
    private static final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());
    private static final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
    private static final SecureRandom random = new SecureRandom();

    private MapServer() {
    }

    /** Starts listening on 127.0.0.1:port (0 = any free port) and returns the port. */
    public static synchronized int start(int port) {
        if (serverSocket != null) {
            return serverSocket.getLocalPort();
        }
        ServerSocket socket;
        try {
            socket = new ServerSocket();
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        } catch (IOException e) {
            throw new UncheckedIOException("MapServer can't listen on port " + port, e);
        }
        serverSocket = socket;
        acceptThread = new Thread(() -> acceptLoop(socket), "MapServer-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return socket.getLocalPort();
    }

    /** Closes the listener and every open session. */
    public static synchronized void stop() {
        if (serverSocket == null) return;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        serverSocket = null;
        synchronized (clients) {
            for (Socket client : clients) {
                try {
                    client.close();
                } catch (IOException ignored) {
                }
            }
            clients.clear();
        }
        sessions.clear();
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("MapServer listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    private static void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                clients.add(client);
                Thread worker = new Thread(() -> serve(client), "MapServer-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            while (true) {
                String head = readHead(in);
                if (head == null) return;
                String[] lines = head.split("\r\n");
                String[] requestLine = lines[0].split(" ");
                if (requestLine.length < 2) {
                    respond(out, "400 Bad Request", null, "");
                    return;
                }
                Map<String, String> headers = new LinkedHashMap<>();
                for (int i = 1; i < lines.length; i++) {
                    int colon = lines[i].indexOf(':');
                    if (colon > 0) {
                        headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT),
                                lines[i].substring(colon + 1).trim());
                    }
                }
                int length = 0;
                if (headers.containsKey("content-length")) {
                    length = Integer.parseInt(headers.get("content-length"));
                }
                String body = new String(readBytes(in, length), StandardCharsets.UTF_8);
                String method = requestLine[0];
                String path = requestLine[1];

                if (method.equals("POST") && path.equals("/login")) {
                    Map<String, String> form = parseForm(body);
                    if (USERNAME.equals(form.get("username")) && PASSWORD.equals(form.get("password"))) {
                        String cookie = newSessionId();
                        sessions.add(cookie);
                        respond(out, "200 OK", "Set-Cookie: midc=" + cookie + "; Path=/; Secure\r\n", "login ok\n");
                    } else {
                        respond(out, "401 Unauthorized", null, "login failed\n");
                    }
                } else if ((method.equals("CONNECT") || method.equals("GET")) && path.equals("/tunnel")) {
                    String cookie = cookieValue(headers.get("cookie"), "midc");
                    if (cookie == null || !sessions.contains(cookie)) {
                        respond(out, "401 Unauthorized", null, "");
                        return;
                    }
                    StringBuilder config = new StringBuilder();
                    config.append("MA-Address: ").append(ADDRESS).append("\r\n");
                    config.append("MA-Netmask: ").append(NETMASK).append("\r\n");
                    config.append("MA-MTU: ").append(MTU).append("\r\n");
                    for (String dns : DNS) {
                        config.append("MA-DNS: ").append(dns).append("\r\n");
                    }
                    out.write(("HTTP/1.1 200 OK\r\n" + config + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    // The session socket: read until the client goes away.
                    byte[] buffer = new byte[4096];
                    while (in.read(buffer) >= 0) {
                        // no routing here
                    }
                    sessions.remove(cookie);
                    return;
                } else {
                    respond(out, "404 Not Found", null, "");
                }
            }
        } catch (IOException | RuntimeException ignored) {
        } finally {
            clients.remove(client);
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String newSessionId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }

    private static void respond(OutputStream out, String status, String extraHeaders, String body) throws IOException {
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + "\r\n"
                + (extraHeaders != null ? extraHeaders : "")
                + "Content-Type: text/plain\r\n"
                + "Content-Length: " + content.length + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(content);
        out.flush();
    }

    // The request head up to the blank line, or null if the client closed first.
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int state = 0;
        while (state < 4) {
            int c = in.read();
            if (c < 0) return null;
            head.write(c);
            if ((c == '\r' && (state == 0 || state == 2)) || (c == '\n' && (state == 1 || state == 3))) {
                state++;
            } else {
                state = c == '\r' ? 1 : 0;
            }
        }
        String text = head.toString(StandardCharsets.US_ASCII.name());
        return text.substring(0, text.length() - 4);
    }

    private static byte[] readBytes(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(data, read, length - read);
            if (n < 0) break;
            read += n;
        }
        return data;
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String cookieValue(String cookieHeader, String name) {
        if (cookieHeader == null) return null;
        for (String part : cookieHeader.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) return pair[1];
        }
        return null;
    }
}
