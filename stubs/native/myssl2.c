/*
 * STAND-IN for the native library myssl2 behind com.velnerix.parsvpnpublic.mapproto.MapVpnService
 * (the real library is not in this repository). It implements the same JNI methods the service
 * declares. It opens a real TCP connection to the MAP server (plain TCP, no TLS: the stand-in MAP
 * server stubserver.MapServer on this machine speaks plain text), sends the login, returns the
 * server's response with its Set-Cookie, and asks for the tunnel config over the same connection,
 * which then stays open as the session socket. Moving packets is a device job here: the tun file
 * descriptor and the running flag are only kept as state.
 *
 * Built by stubs/native/build.sh into <outdir>/libmyssl2.so.
 */
#include <jni.h>

#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <sys/types.h>
#include <unistd.h>

#define MAX_RESPONSE 65536

/* One context per agent code (0..3) that initSSLContext accepts. */
struct agent_context {
    int agent;
    const char *user_agent;
};

static struct agent_context agent_contexts[4] = {
    {0, "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"},
    {1, "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"},
    {2, "Mozilla/5.0 (Macintosh; Intel Mac OS X 14_2) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.2 Safari/605.1.15"},
    {3, "Clavister OneConnect/1.0"},
};

static pthread_mutex_t state_lock = PTHREAD_MUTEX_INITIALIZER;
static int server_fd = -1;          /* session socket to the MAP server */
static int tun_fd = -1;             /* tun interface handed over by useVPNFileDescriptor */
static int data_running = 0;        /* set by startVpnDataHandling, cleared by stopVPN */
static struct agent_context *current_context = NULL;

static jobject log_target = NULL;   /* the service, for onLog */
static jmethodID log_method = NULL;

static void native_log(JNIEnv *env, const char *msg) {
    if (log_target == NULL || log_method == NULL) return;
    jstring text = (*env)->NewStringUTF(env, msg);
    if (text == NULL) return;
    (*env)->CallVoidMethod(env, log_target, log_method, text);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, text);
}

static void throw_io(JNIEnv *env, const char *msg) {
    jclass cls = (*env)->FindClass(env, "java/io/IOException");
    if (cls != NULL) (*env)->ThrowNew(env, cls, msg);
}

static void close_server_locked(void) {
    if (server_fd >= 0) {
        shutdown(server_fd, SHUT_RDWR);
        close(server_fd);
        server_fd = -1;
    }
}

/* Connects to host:port; returns the socket or -1 with a message in err. */
static int open_connection(const char *host, int port, char *err, size_t errlen) {
    char port_text[16];
    struct addrinfo hints, *result = NULL, *ai;
    int fd = -1, rc;

    snprintf(port_text, sizeof(port_text), "%d", port);
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    rc = getaddrinfo(host, port_text, &hints, &result);
    if (rc != 0) {
        snprintf(err, errlen, "can't resolve %s: %s", host, gai_strerror(rc));
        return -1;
    }
    snprintf(err, errlen, "can't connect to %s:%d", host, port);
    for (ai = result; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) continue;
        struct timeval tv = {10, 0};
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) break;
        snprintf(err, errlen, "can't connect to %s:%d: %s", host, port, strerror(errno));
        close(fd);
        fd = -1;
    }
    freeaddrinfo(result);
    return fd;
}

static int send_all(int fd, const char *data, size_t len) {
    while (len > 0) {
        ssize_t n = send(fd, data, len, MSG_NOSIGNAL);
        if (n <= 0) {
            if (n < 0 && errno == EINTR) continue;
            return -1;
        }
        data += n;
        len -= (size_t) n;
    }
    return 0;
}

/*
 * Reads one HTTP response (head plus a body of Content-Length bytes) into buf. Returns its length,
 * 0 if the server closed or sent nothing, -1 on a read error.
 */
static int read_response(int fd, char *buf, size_t cap) {
    size_t len = 0;
    char *head_end = NULL;
    long body = 0;

    while (head_end == NULL) {
        if (len + 1 >= cap) return -1;
        ssize_t n = recv(fd, buf + len, cap - 1 - len, 0);
        if (n < 0 && errno == EINTR) continue;
        if (n < 0) return -1;
        if (n == 0) break;
        len += (size_t) n;
        buf[len] = '\0';
        head_end = strstr(buf, "\r\n\r\n");
    }
    buf[len] = '\0';
    if (head_end == NULL) return (int) len;

    char *cl = strcasestr(buf, "\r\nContent-Length:");
    if (cl != NULL && cl < head_end) body = strtol(cl + 17, NULL, 10);
    size_t want = (size_t) (head_end + 4 - buf) + (size_t) (body > 0 ? body : 0);
    if (want >= cap) want = cap - 1;
    while (len < want) {
        ssize_t n = recv(fd, buf + len, want - len, 0);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) break;
        len += (size_t) n;
    }
    buf[len] = '\0';
    return (int) len;
}

/* Percent-encodes text for a form body. */
static void form_encode(const char *in, char *out, size_t cap) {
    static const char hex[] = "0123456789ABCDEF";
    size_t o = 0;
    for (; *in != '\0' && o + 4 < cap; in++) {
        unsigned char c = (unsigned char) *in;
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '-' || c == '_' || c == '.' || c == '~') {
            out[o++] = (char) c;
        } else {
            out[o++] = '%';
            out[o++] = hex[c >> 4];
            out[o++] = hex[c & 15];
        }
    }
    out[o] = '\0';
}

/* Keeps only printable ASCII and line breaks, so NewStringUTF gets valid input. */
static jstring to_jstring(JNIEnv *env, char *text) {
    for (char *p = text; *p != '\0'; p++) {
        unsigned char c = (unsigned char) *p;
        if (c >= 0x80 || (c < 0x20 && c != '\r' && c != '\n' && c != '\t')) *p = '?';
    }
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void JNICALL
Java_com_velnerix_parsvpnpublic_mapproto_MapVpnService_initiateLogging(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&state_lock);
    if (log_target != NULL) (*env)->DeleteGlobalRef(env, log_target);
    log_target = (*env)->NewGlobalRef(env, thiz);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    log_method = (*env)->GetMethodID(env, cls, "onLog", "(Ljava/lang/String;)V");
    if (log_method == NULL) (*env)->ExceptionClear(env);
    pthread_mutex_unlock(&state_lock);
    native_log(env, "logging initiated");
}

JNIEXPORT jlong JNICALL
Java_com_velnerix_parsvpnpublic_mapproto_MapVpnService_initSSLContext(JNIEnv *env, jobject thiz, jint agent) {
    (void) thiz;
    if (agent < 0 || agent > 3) {
        native_log(env, "unknown agent");
        return 0;
    }
    pthread_mutex_lock(&state_lock);
    current_context = &agent_contexts[agent];
    pthread_mutex_unlock(&state_lock);
    return (jlong) (intptr_t) &agent_contexts[agent];
}

JNIEXPORT jstring JNICALL
Java_com_velnerix_parsvpnpublic_mapproto_MapVpnService_createSSLSocket(JNIEnv *env, jobject thiz, jlong ssl_context,
        jstring host_s, jint port, jstring user_s, jstring pass_s) {
    (void) thiz;
    struct agent_context *ctx = (struct agent_context *) (intptr_t) ssl_context;
    if (ctx == NULL || host_s == NULL) return NULL;

    const char *host = (*env)->GetStringUTFChars(env, host_s, NULL);
    const char *user = user_s != NULL ? (*env)->GetStringUTFChars(env, user_s, NULL) : NULL;
    const char *pass = pass_s != NULL ? (*env)->GetStringUTFChars(env, pass_s, NULL) : NULL;
    char err[256], user_enc[256], pass_enc[256], body[600], request[2048];
    char *response = NULL;
    jstring result = NULL;

    form_encode(user != NULL ? user : "", user_enc, sizeof(user_enc));
    form_encode(pass != NULL ? pass : "", pass_enc, sizeof(pass_enc));
    snprintf(body, sizeof(body), "username=%s&password=%s", user_enc, pass_enc);
    snprintf(request, sizeof(request),
             "POST /login HTTP/1.1\r\n"
             "Host: %s:%d\r\n"
             "User-Agent: %s\r\n"
             "Content-Type: application/x-www-form-urlencoded\r\n"
             "Content-Length: %zu\r\n"
             "Connection: keep-alive\r\n"
             "\r\n%s",
             host, (int) port, ctx->user_agent, strlen(body), body);

    native_log(env, "connecting");
    pthread_mutex_lock(&state_lock);
    close_server_locked();
    int fd = open_connection(host, (int) port, err, sizeof(err));
    server_fd = fd;
    pthread_mutex_unlock(&state_lock);

    if (fd < 0) {
        native_log(env, err);
        throw_io(env, err);
        goto done;
    }
    response = malloc(MAX_RESPONSE);
    if (response == NULL) goto done;
    if (send_all(fd, request, strlen(request)) != 0) {
        snprintf(err, sizeof(err), "login request failed: %s", strerror(errno));
        native_log(env, err);
        throw_io(env, err);
        goto done;
    }
    int n = read_response(fd, response, MAX_RESPONSE);
    if (n <= 0) {
        /* Nothing came back: an empty answer, the session socket is dropped. */
        native_log(env, "empty login response");
        pthread_mutex_lock(&state_lock);
        if (server_fd == fd) close_server_locked();
        pthread_mutex_unlock(&state_lock);
        result = (*env)->NewStringUTF(env, "");
        goto done;
    }
    result = to_jstring(env, response);

done:
    free(response);
    (*env)->ReleaseStringUTFChars(env, host_s, host);
    if (user != NULL) (*env)->ReleaseStringUTFChars(env, user_s, user);
    if (pass != NULL) (*env)->ReleaseStringUTFChars(env, pass_s, pass);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_velnerix_parsvpnpublic_mapproto_MapVpnService_getConfigFromServer(JNIEnv *env, jobject thiz,
        jstring host_s, jint port, jstring cookie_s) {
    (void) thiz;
    if (host_s == NULL) return NULL;
    const char *host = (*env)->GetStringUTFChars(env, host_s, NULL);
    const char *cookie = cookie_s != NULL ? (*env)->GetStringUTFChars(env, cookie_s, NULL) : NULL;
    char err[256], cookie_line[512], request[2048];
    char *response = NULL;
    jstring result = NULL;

    if (cookie != NULL) {
        snprintf(cookie_line, sizeof(cookie_line), "Cookie: midc=%s\r\n", cookie);
    } else {
        cookie_line[0] = '\0';
    }

    pthread_mutex_lock(&state_lock);
    const char *user_agent = current_context != NULL ? current_context->user_agent : agent_contexts[0].user_agent;
    snprintf(request, sizeof(request),
             "CONNECT /tunnel HTTP/1.1\r\n"
             "Host: %s:%d\r\n"
             "User-Agent: %s\r\n"
             "%s"
             "\r\n",
             host, (int) port, user_agent, cookie_line);
    /* The login connection is reused; if the server closed it, a new one is opened. */
    int fd = server_fd;
    if (fd < 0) {
        fd = open_connection(host, (int) port, err, sizeof(err));
        server_fd = fd;
    }
    pthread_mutex_unlock(&state_lock);

    if (fd < 0) {
        native_log(env, err);
        throw_io(env, err);
        goto done;
    }
    response = malloc(MAX_RESPONSE);
    if (response == NULL) goto done;
    int n = -1;
    if (send_all(fd, request, strlen(request)) == 0) {
        n = read_response(fd, response, MAX_RESPONSE);
    }
    if (n <= 0 || (strncmp(response, "HTTP/1.1 200", 12) != 0 && strncmp(response, "HTTP/1.0 200", 12) != 0)) {
        /* Refused (for example an unknown cookie) or no answer: no session. */
        native_log(env, n > 0 ? "config refused" : "no config response");
        pthread_mutex_lock(&state_lock);
        if (server_fd == fd) close_server_locked();
        pthread_mutex_unlock(&state_lock);
        result = (*env)->NewStringUTF(env, "");
        goto done;
    }
    /* The socket now carries the tunnel. */
    native_log(env, "config received");
    result = to_jstring(env, response);

done:
    free(response);
    (*env)->ReleaseStringUTFChars(env, host_s, host);
    if (cookie != NULL) (*env)->ReleaseStringUTFChars(env, cookie_s, cookie);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_velnerix_parsvpnpublic_mapproto_MapVpnService_getSocketFd(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&state_lock);
    int fd = server_fd;
    pthread_mutex_unlock(&state_lock);
    return fd;
}

JNIEXPORT void JNICALL
Java_com_velnerix_parsvpnpublic_mapproto_MapVpnService_useVPNFileDescriptor(JNIEnv *env, jobject thiz, jint fd) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&state_lock);
    tun_fd = fd;
    pthread_mutex_unlock(&state_lock);
}

JNIEXPORT void JNICALL
Java_com_velnerix_parsvpnpublic_mapproto_MapVpnService_startVpnDataHandling(JNIEnv *env, jobject thiz) {
    (void) thiz;
    pthread_mutex_lock(&state_lock);
    int ready = server_fd >= 0 && tun_fd >= 0;
    if (ready) data_running = 1;
    pthread_mutex_unlock(&state_lock);
    native_log(env, ready ? "connected" : "no session to handle");
}

JNIEXPORT void JNICALL
Java_com_velnerix_parsvpnpublic_mapproto_MapVpnService_stopVPN(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&state_lock);
    data_running = 0;
    /* The tun descriptor belongs to the Java ParcelFileDescriptor, which closes it. */
    tun_fd = -1;
    close_server_locked();
    pthread_mutex_unlock(&state_lock);
}
