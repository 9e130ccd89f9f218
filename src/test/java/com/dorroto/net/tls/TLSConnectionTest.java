/*
 * Tests the TLS context and connection directly against openssl s_server processes by driving the
 * message loop by hand: plaintext goes in with writeMessage, ciphertext comes out through
 * getTransmitMessage onto the socket, and socket bytes go back in with putReceiveMessage until
 * readMessage yields plaintext. Global initialization runs once for the class, so the one test
 * that terminates it must restore it for the others. Failures are checked through the error code a
 * TLSException carries, or through its having none.
 */
package com.dorroto.net.tls;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TLSConnectionTest {

  /**
   * Runs once before any test, because contexts cannot be created until the library is globally
   * initialized.
   */
  @BeforeAll
  static void initialize() {
    TLS.globalInitialize();
  }

  /** A context for https://localhost:port; a null user means no credentials. */
  private static TLSContext context(int port, String user, String password, byte[] root) throws TLSException {
    TLSContext context = TLS.createSecureClientContext();
    // A null user leaves the context without credentials; when a user is given, the password must
    // not be null.
    if (user != null) {
      context.setSecureClientCredentials(user.toCharArray(), password.toCharArray());
    }
    if (root != null) {
      context.addTrustedRootCertificate(root);
    }
    context.setSecureServerURL("https://localhost:" + port);
    return context;
  }

  private static TLSConnection handshake(Socket socket, String user, String password, byte[] root)
      throws TLSException, IOException {
    // The socket is already connected, so getPort answers the server's port, which keeps the URL
    // in step with the server actually reached.
    TLSConnection connection = context(socket.getPort(), user, password, root).createSecureClientConnection();
    connection.doHandshake(socket);
    return connection;
  }

  @Test
  void pskHandshakeGetAndClose() throws Exception {
    try (OpenSslServer server = OpenSslServer.psk(); Socket socket = new Socket("localhost", server.port)) {
      TLSContext context = context(server.port, "alice", "secret", null);
      TLSConnection connection = context.createSecureClientConnection();
      connection.doHandshake(socket);
      assertEquals(TLS.TLS_STATE_HTTPS_DATA, connection.getState());

      byte[] request = "GET / HTTP/1.0\r\n\r\n".getBytes(ISO_8859_1);
      connection.writeMessage(request, 0, request.length);
      int[] length = new int[1];
      // Too small a buffer: getTransmitMessage retries with the size the library reports.
      byte[] out = connection.getTransmitMessage(new byte[8], length);
      socket.getOutputStream().write(out, 0, length[0]);

      StringBuilder reply = new StringBuilder();
      byte[] in = new byte[4096];
      // Fifteen characters are just enough to hold "HTTP/1.0 200 ok", which the assertion below
      // checks for.
      while (reply.length() < 15) {
        // A null buffer: readMessage retries with the size the library reports.
        byte[] data = connection.readMessage(null, length);
        if (length[0] > 0) {
          reply.append(new String(data, 0, length[0], ISO_8859_1));
        }
        else {
          // No plaintext is ready yet, so ciphertext is pulled from the socket; a read of -1 fails
          // the assertion instead of looping forever.
          int readCount = socket.getInputStream().read(in);
          assertTrue(readCount > 0);
          connection.putReceiveMessage(in, readCount);
        }
      }
      assertTrue(reply.toString().startsWith("HTTP/1.0 200 ok"), reply.toString());

      // Teardown follows the same order as TLSSocket.close: close, collect the close_notify,
      // finalize and release the connection, then finalize and release the context.
      connection.closeSecureConnection();
      assertEquals(TLS.TLS_STATE_SHUTDOWN, connection.getState());
      connection.getTransmitMessage(null, length);
      assertTrue(length[0] > 0, "close_notify waits to be sent");
      connection.finalizeSecureConnection();
      connection.releaseSecureConnection();
      context.finalizeSecureContext();
      context.releaseSecureContext();
      // Once released, the connection and the context both refuse further calls with a
      // TLSException.
      assertThrows(TLSException.class, connection::getState);
      assertThrows(TLSException.class, context::createSecureClientConnection);
    }
  }

  @Test
  void wrongPasswordIsRejected() throws Exception {
    try (OpenSslServer server = OpenSslServer.psk(); Socket socket = new Socket("localhost", server.port)) {
      TLSConnection connection = context(server.port, "alice", "wrong", null).createSecureClientConnection();
      // The server rejects the PSK, so the handshake reports CREDENTIALS_REJECTED and leaves the
      // connection in AUTH_FAILED.
      TLSException e = assertThrows(TLSException.class, () -> connection.doHandshake(socket));
      assertEquals(TLS.TLS_RESULT_CREDENTIALS_REJECTED, e.getErrorCode());
      assertEquals(TLS.TLS_STATE_AUTH_FAILED, connection.getState());
      // A second try finds the failed state and gives up instead of looping.
      assertTimeoutPreemptively(Duration.ofSeconds(10),
          () -> assertThrows(TLSException.class, () -> connection.doHandshake(socket)));
    }
  }

  @Test
  void serverCertificateIsVerifiedAgainstTrustedRoot(@TempDir Path dir) throws Exception {
    // The key and certificate written into dir are the ones the server below is started with, so
    // root is exactly its certificate.
    byte[] root = OpenSslServer.makeCertificate(dir);
    try (OpenSslServer server = OpenSslServer.certificate(dir)) {
      try (Socket socket = new Socket("localhost", server.port)) {
        assertEquals(TLS.TLS_STATE_HTTPS_DATA, handshake(socket, null, null, root).getState());
      }
      try (Socket socket = new Socket("localhost", server.port)) {
        // Without the root, the server's self-signed certificate cannot be verified and the
        // handshake fails with HANDSHAKE_FAILURE.
        TLSException e = assertThrows(TLSException.class, () -> handshake(socket, null, null, null));
        assertEquals(TLS.TLS_RESULT_HANDSHAKE_FAILURE, e.getErrorCode());
      }
    }
  }

  @Test
  void badServerUrlAndCertificateAreRefused() throws TLSException {
    TLSContext context = TLS.createSecureClientContext();
    TLSException e = assertThrows(TLSException.class, () -> context.setSecureServerURL("ftp://localhost:21"));
    assertEquals(TLS.TLS_RESULT_BAD_SERVER_FAMILY, e.getErrorCode());
    // Three bytes cannot form a certificate; only the presence of some error code is asserted.
    e = assertThrows(TLSException.class, () -> context.addTrustedRootCertificate(new byte[] {1, 2, 3}));
    assertTrue(e.isErrorCodeSet());
    context.releaseSecureContext();
  }

  @Test
  void contextsNeedGlobalInitialization() throws TLSException {
    // The finally block re-initializes even if the assertion fails, so later tests still find the
    // library set up.
    TLS.globalTerminate();
    try {
      assertThrows(TLSException.class, TLS::createSecureClientContext);
    }
    finally {
      TLS.globalInitialize();
    }
    TLS.createSecureClientContext().releaseSecureContext();
  }

  @Test
  void serverClosingDuringHandshake() throws Exception {
    try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
         Socket socket = new Socket(listener.getInetAddress(), listener.getLocalPort())) {
      // The peer reads the client's first flight and closes without replying, so the handshake
      // meets end of stream and throws a TLSException with a message but no error code.
      new Thread(() -> {
        try (Socket peer = listener.accept()) {
          peer.getInputStream().read(new byte[4096]);
        }
        catch (IOException ignored) {
          // the client's read ends either way
        }
      }).start();
      TLSException e = assertThrows(TLSException.class, () -> handshake(socket, "alice", "secret", null));
      assertEquals("Unexpected end of handshake", e.getMessage());
      assertFalse(e.isErrorCodeSet());
    }
  }
}
