/*
 * Tests TLSSocket as built by TLSParameters.newSecureSocket against a PSK openssl server. It
 * checks that the socket's streams carry a GET and its reply, and that the timeout-on-idle flag
 * decides whether setSoTimeout reaches the wrapped socket.
 */
package com.dorroto.net.tls;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.net.SocketTimeoutException;
import org.junit.jupiter.api.Test;

class TLSSocketTest {

  private static Socket secureSocket(int port, boolean timeoutOnIdle) throws Exception {
    TLSParameters parameters = new TLSParameters("alice".toCharArray(), "secret".toCharArray(), timeoutOnIdle);
    return parameters.newSecureSocket(new Socket("localhost", port));
  }

  @Test
  void getOverTheSocketStreams() throws Exception {
    try (OpenSslServer server = OpenSslServer.psk(); Socket socket = secureSocket(server.port, false)) {
      socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(ISO_8859_1));
      // readAllBytes finishes because the server closes after the status page, which makes the
      // decrypting stream return -1.
      String reply = new String(socket.getInputStream().readAllBytes(), ISO_8859_1);
      assertTrue(reply.startsWith("HTTP/1.0 200 ok"), reply);
    }
  }

  @Test
  void timeoutOnIdle() throws Exception {
    try (OpenSslServer server = OpenSslServer.psk()) {
      try (Socket socket = secureSocket(server.port, true)) {
        socket.setSoTimeout(500);
        // No request was sent, so no data arrives, and the 500 ms timeout on the wrapped socket
        // raises SocketTimeoutException.
        assertThrows(SocketTimeoutException.class, () -> socket.getInputStream().read());
      }
      try (Socket socket = secureSocket(server.port, false)) {
        socket.setSoTimeout(500);
        // With the flag off, the constructor set the wrapped socket's timeout to 0 and
        // setSoTimeout ignored 500.
        assertEquals(0, socket.getSoTimeout());
      }
    }
  }
}
