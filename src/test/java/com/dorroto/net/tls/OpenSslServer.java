package com.dorroto.net.tls;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * An openssl s_server on a free loopback port, serving its status page (-www).
 */
class OpenSslServer implements AutoCloseable {
  final int port;
  private final Process process;

  /** A PSK server for user alice, password "secret". */
  static OpenSslServer psk() throws IOException {
    // s_server takes the key as hex digits.
    return new OpenSslServer("-nocert", "-psk", "736563726574", "-psk_identity", "alice");
  }

  /** A server with a self-signed certificate for localhost, made in dir. */
  static OpenSslServer certificate(Path dir) throws IOException {
    return new OpenSslServer("-cert", dir.resolve("cert.pem").toString(), "-key", dir.resolve("key.pem").toString());
  }

  /** Makes a self-signed certificate for localhost in dir and answers its DER bytes. */
  static byte[] makeCertificate(Path dir) throws Exception {
    // -nodes leaves the key unencrypted so s_server loads it without a passphrase.
    Process req = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1",
        "-subj", "/CN=localhost", "-keyout", dir.resolve("key.pem").toString(),
        "-out", dir.resolve("cert.pem").toString()).redirectErrorStream(true).start();
    // Reading all output keeps openssl from blocking on a full pipe before waitFor.
    req.getInputStream().readAllBytes();
    req.waitFor();
    try (InputStream in = new FileInputStream(dir.resolve("cert.pem").toFile())) {
      return CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded();
    }
  }

  private OpenSslServer(String... options) throws IOException {
    // Port 0 lets the system pick a free port, released again so openssl can bind it.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    List<String> command = new ArrayList<>(List.of("openssl", "s_server", "-accept", "127.0.0.1:" + port, "-www"));
    command.addAll(List.of(options));
    process = new ProcessBuilder(command).redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    String line;
    // Waits for the ACCEPT line so tests connect only once it listens; end of output means openssl
    // exited.
    do {
      line = out.readLine();
      if (line == null) {
        throw new IOException("openssl s_server did not start");
      }
    } while (!line.startsWith("ACCEPT"));
    // The rest of its output is drained so the server never blocks on it.
    new Thread(() -> {
      try {
        out.transferTo(Writer.nullWriter());
      }
      catch (IOException stopped) {
        // the server was stopped
      }
    }).start();
  }

  public void close() {
    // Ending the process also ends the draining thread's read.
    process.destroy();
  }
}
