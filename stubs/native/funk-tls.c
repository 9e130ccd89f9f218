/*
 * Stand-in for the native TLS libraries (libfunk-tls and libfunk-tlsbasic), which can't be had:
 * the 17 XA_ JNI functions of TLS, TLSContext and TLSConnection over OpenSSL. A context is a
 * TLS 1.2 client SSL_CTX with its own, at first empty, trust store; a connection is an SSL object
 * over two memory BIOs, so the Java side carries the bytes over its socket.
 */
#include <jni.h>
#include <string.h>
#include <stdlib.h>
#include <openssl/ssl.h>
#include <openssl/err.h>

#define TLS_STATE_IDLE 0
#define TLS_STATE_HANDSHAKE 1
#define TLS_STATE_HTTPS_DATA 2
#define TLS_STATE_AUTH_FAILED 3
#define TLS_STATE_SHUTDOWN 4
#define TLS_STATE_ERROR 5
#define TLS_RESULT_SUCCESS 0
#define TLS_RESULT_FAILURE -1
#define TLS_RESULT_BUF_TOO_SMALL -256
#define TLS_RESULT_BAD_SERVER_FAMILY -253
#define TLS_RESULT_CREDENTIALS_REJECTED -252
#define TLS_RESULT_HANDSHAKE_FAILURE -249

#define MAX_HANDLES 256
#define FN(cls, name) JNIEXPORT jint JNICALL Java_com_dorroto_net_tls_##cls##_XA_1##name

typedef struct { SSL_CTX *ctx; int creds; char user[256], pass[256], host[256]; } Context;
typedef struct { SSL *ssl; int state, creds; char user[256], pass[256]; } Connection;

static int initialized;
static Context *contexts[MAX_HANDLES];
static Connection *connections[MAX_HANDLES];

static Context *context(jint h) { return h > 0 && h <= MAX_HANDLES ? contexts[h - 1] : NULL; }
static Connection *connection(jint h) { return h > 0 && h <= MAX_HANDLES ? connections[h - 1] : NULL; }

/* Puts a handle in the first free slot of a table; 0 when the table is full. */
static int put(void **table, void *p) {
  for (int i = 0; i < MAX_HANDLES; i++) {
    if (!table[i]) { table[i] = p; return i + 1; }
  }
  return 0;
}

static void setInt(JNIEnv *env, jintArray a, int v) { (*env)->SetIntArrayRegion(env, a, 0, 1, &v); }

/* Copies Java chars as UTF-8 into out; 0 when they don't fit. */
static int utf8(JNIEnv *env, jcharArray a, char *out, size_t n) {
  out[0] = 0;
  if (!a) return 1;
  jsize len = (*env)->GetArrayLength(env, a);
  jchar *chars = (*env)->GetCharArrayElements(env, a, NULL);
  jstring s = (*env)->NewString(env, chars, len);
  (*env)->ReleaseCharArrayElements(env, a, chars, JNI_ABORT);
  if ((size_t) (*env)->GetStringUTFLength(env, s) >= n) return 0;
  (*env)->GetStringUTFRegion(env, s, 0, len, out);
  return 1;
}

/* Hands the user name as PSK identity and the password's bytes as the key. */
static unsigned int pskCallback(SSL *ssl, const char *hint, char *identity, unsigned int maxIdentity,
                                unsigned char *psk, unsigned int maxPsk) {
  Connection *c = SSL_get_app_data(ssl);
  size_t n = strlen(c->pass);
  if (strlen(c->user) >= maxIdentity || n > maxPsk) return 0;
  strcpy(identity, c->user);
  memcpy(psk, c->pass, n);
  return n;
}

FN(TLS, GlobalInitialize)(JNIEnv *env, jclass cls) { initialized = 1; return TLS_RESULT_SUCCESS; }

FN(TLS, GlobalTerminate)(JNIEnv *env, jclass cls) { initialized = 0; return TLS_RESULT_SUCCESS; }

FN(TLS, CreateSecureClientContext)(JNIEnv *env, jclass cls, jintArray phContext) {
  if (!initialized) return TLS_RESULT_FAILURE;
  Context *c = calloc(1, sizeof *c);
  c->ctx = SSL_CTX_new(TLS_client_method());
  SSL_CTX_set_max_proto_version(c->ctx, TLS1_2_VERSION);
  SSL_CTX_set_verify(c->ctx, SSL_VERIFY_PEER, NULL);
  int h = put((void **) contexts, c);
  if (!h) { SSL_CTX_free(c->ctx); free(c); return TLS_RESULT_FAILURE; }
  setInt(env, phContext, h);
  return TLS_RESULT_SUCCESS;
}

FN(TLSContext, SetSecureClientCredentials)(JNIEnv *env, jclass cls, jint h, jcharArray user, jcharArray pass) {
  Context *c = context(h);
  if (!c || !utf8(env, user, c->user, sizeof c->user) || !utf8(env, pass, c->pass, sizeof c->pass)) {
    return TLS_RESULT_FAILURE;
  }
  c->creds = user != NULL;
  return TLS_RESULT_SUCCESS;
}

FN(TLSContext, SetSecureServerURL)(JNIEnv *env, jclass cls, jint h, jcharArray url) {
  Context *c = context(h);
  char s[sizeof c->host + 8];
  if (!c || !utf8(env, url, s, sizeof s)) return TLS_RESULT_FAILURE;
  if (strncmp(s, "https://", 8) != 0) return TLS_RESULT_BAD_SERVER_FAMILY;
  size_t n = strcspn(s + 8, ":/");
  memcpy(c->host, s + 8, n);
  c->host[n] = 0;
  return TLS_RESULT_SUCCESS;
}

FN(TLSContext, AddTrustedRootCertificate)(JNIEnv *env, jclass cls, jint h, jbyteArray data) {
  Context *c = context(h);
  if (!c || !c->ctx || !data) return TLS_RESULT_FAILURE;
  jsize len = (*env)->GetArrayLength(env, data);
  jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
  const unsigned char *p = (const unsigned char *) bytes;
  X509 *x = d2i_X509(NULL, &p, len);
  (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
  int ok = x && X509_STORE_add_cert(SSL_CTX_get_cert_store(c->ctx), x);
  X509_free(x);
  return ok ? TLS_RESULT_SUCCESS : TLS_RESULT_FAILURE;
}

FN(TLSContext, CreateSecureClientConnection)(JNIEnv *env, jclass cls, jint h, jintArray phConnection) {
  Context *c = context(h);
  if (!c || !c->ctx) return TLS_RESULT_FAILURE;
  Connection *conn = calloc(1, sizeof *conn);
  conn->ssl = SSL_new(c->ctx);
  SSL_set_bio(conn->ssl, BIO_new(BIO_s_mem()), BIO_new(BIO_s_mem()));
  SSL_set_connect_state(conn->ssl);
  SSL_set_app_data(conn->ssl, conn);
  if (c->host[0]) {
    SSL_set_tlsext_host_name(conn->ssl, c->host);
    SSL_set1_host(conn->ssl, c->host);
  }
  conn->creds = c->creds;
  if (c->creds) {
    strcpy(conn->user, c->user);
    strcpy(conn->pass, c->pass);
    SSL_set_cipher_list(conn->ssl, "PSK");
    SSL_set_psk_client_callback(conn->ssl, pskCallback);
  }
  int hConnection = put((void **) connections, conn);
  if (!hConnection) { SSL_free(conn->ssl); free(conn); return TLS_RESULT_FAILURE; }
  setInt(env, phConnection, hConnection);
  return TLS_RESULT_SUCCESS;
}

FN(TLSContext, FinalizeSecureContext)(JNIEnv *env, jclass cls, jint h) {
  Context *c = context(h);
  if (!c) return TLS_RESULT_FAILURE;
  SSL_CTX_free(c->ctx);
  c->ctx = NULL;
  return TLS_RESULT_SUCCESS;
}

FN(TLSContext, ReleaseSecureContext)(JNIEnv *env, jclass cls, jint h) {
  Context *c = context(h);
  if (!c) return TLS_RESULT_FAILURE;
  SSL_CTX_free(c->ctx);
  free(c);
  contexts[h - 1] = NULL;
  return TLS_RESULT_SUCCESS;
}

FN(TLSConnection, GetState)(JNIEnv *env, jclass cls, jint h, jintArray pnState) {
  Connection *c = connection(h);
  if (!c) return TLS_RESULT_FAILURE;
  setInt(env, pnState, c->state);
  return TLS_RESULT_SUCCESS;
}

FN(TLSConnection, GetTransmitMessage)(JNIEnv *env, jclass cls, jint h, jbyteArray bOut, jint nOutLength,
                                      jintArray pnOutXmtLength) {
  Connection *c = connection(h);
  if (!c || !c->ssl) return TLS_RESULT_FAILURE;
  if (c->state <= TLS_STATE_HANDSHAKE) {
    ERR_clear_error();
    int r = SSL_do_handshake(c->ssl);
    if (r == 1) {
      c->state = TLS_STATE_HTTPS_DATA;
    } else if (SSL_get_error(c->ssl, r) == SSL_ERROR_WANT_READ) {
      c->state = TLS_STATE_HANDSHAKE;
    } else {
      c->state = TLS_STATE_AUTH_FAILED;
      setInt(env, pnOutXmtLength, 0);
      return c->creds && ERR_GET_REASON(ERR_peek_last_error()) == SSL_R_SSLV3_ALERT_BAD_RECORD_MAC
          ? TLS_RESULT_CREDENTIALS_REJECTED : TLS_RESULT_HANDSHAKE_FAILURE;
    }
  }
  BIO *wbio = SSL_get_wbio(c->ssl);
  int pending = BIO_ctrl_pending(wbio);
  setInt(env, pnOutXmtLength, pending);
  if (pending > (bOut ? nOutLength : 0)) return TLS_RESULT_BUF_TOO_SMALL;
  if (pending > 0) {
    jbyte *buf = malloc(pending);
    BIO_read(wbio, buf, pending);
    (*env)->SetByteArrayRegion(env, bOut, 0, pending, buf);
    free(buf);
  }
  return TLS_RESULT_SUCCESS;
}

FN(TLSConnection, PutReceiveMessage)(JNIEnv *env, jclass cls, jint h, jbyteArray bIn, jint nInLength) {
  Connection *c = connection(h);
  if (!c || !c->ssl) return TLS_RESULT_FAILURE;
  jbyte *bytes = (*env)->GetByteArrayElements(env, bIn, NULL);
  BIO_write(SSL_get_rbio(c->ssl), bytes, nInLength);
  (*env)->ReleaseByteArrayElements(env, bIn, bytes, JNI_ABORT);
  return TLS_RESULT_SUCCESS;
}

FN(TLSConnection, ReadMessage)(JNIEnv *env, jclass cls, jint h, jbyteArray bOut, jint nOutLength,
                               jintArray pnOutXmtLength) {
  Connection *c = connection(h);
  if (!c || !c->ssl) return TLS_RESULT_FAILURE;
  char probe;
  ERR_clear_error();
  int r = SSL_peek(c->ssl, &probe, 1);
  if (r > 0) {
    int pending = SSL_pending(c->ssl);
    if (!bOut || nOutLength == 0) {
      setInt(env, pnOutXmtLength, pending);
      return TLS_RESULT_BUF_TOO_SMALL;
    }
    jbyte *buf = malloc(nOutLength);
    r = SSL_read(c->ssl, buf, nOutLength);
    (*env)->SetByteArrayRegion(env, bOut, 0, r, buf);
    free(buf);
    setInt(env, pnOutXmtLength, r);
    return TLS_RESULT_SUCCESS;
  }
  setInt(env, pnOutXmtLength, 0);
  switch (SSL_get_error(c->ssl, r)) {
    case SSL_ERROR_WANT_READ:
      return TLS_RESULT_SUCCESS;
    case SSL_ERROR_ZERO_RETURN:
      c->state = TLS_STATE_SHUTDOWN;
      return TLS_RESULT_SUCCESS;
    default:
      c->state = TLS_STATE_ERROR;
      return TLS_RESULT_FAILURE;
  }
}

FN(TLSConnection, WriteMessage)(JNIEnv *env, jclass cls, jint h, jbyteArray bIn, jint nOffset, jint nInLength) {
  Connection *c = connection(h);
  if (!c || !c->ssl) return TLS_RESULT_FAILURE;
  jbyte *bytes = (*env)->GetByteArrayElements(env, bIn, NULL);
  int r = SSL_write(c->ssl, bytes + nOffset, nInLength);
  (*env)->ReleaseByteArrayElements(env, bIn, bytes, JNI_ABORT);
  return r > 0 || nInLength == 0 ? TLS_RESULT_SUCCESS : TLS_RESULT_FAILURE;
}

FN(TLSConnection, CloseSecureConnection)(JNIEnv *env, jclass cls, jint h) {
  Connection *c = connection(h);
  if (!c || !c->ssl) return TLS_RESULT_FAILURE;
  SSL_shutdown(c->ssl);
  c->state = TLS_STATE_SHUTDOWN;
  return TLS_RESULT_SUCCESS;
}

FN(TLSConnection, FinalizeSecureConnection)(JNIEnv *env, jclass cls, jint h) {
  Connection *c = connection(h);
  if (!c) return TLS_RESULT_FAILURE;
  SSL_free(c->ssl);
  c->ssl = NULL;
  return TLS_RESULT_SUCCESS;
}

FN(TLSConnection, ReleaseSecureConnection)(JNIEnv *env, jclass cls, jint h) {
  Connection *c = connection(h);
  if (!c) return TLS_RESULT_FAILURE;
  SSL_free(c->ssl);
  free(c);
  connections[h - 1] = NULL;
  return TLS_RESULT_SUCCESS;
}
