import com.dorroto.net.tls.TLSParameters;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.cert.CertificateFactory;

/**
 * Does the HTTP client's part: wraps a socket with TLSParameters and sends GET / over it.
 * Arguments: host port user password [certificate file]; an empty user means no credentials.
 */
public class HttpsGet {
  /**
   * Needs at least host, port and user; pass an empty user for no credentials, and then the
   * password may be left out.
   */
  public static void main(String[] args) throws Exception {
    char[] user = args[2].isEmpty() ? null : args[2].toCharArray();
    // The password argument is read only when a user is given.
    char[] password = args[2].isEmpty() ? null : args[3].toCharArray();
    byte[] certificate = null;
    if (args.length > 4) {
      try (InputStream in = new FileInputStream(args[4])) {
        certificate = CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded();
      }
    }
    Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
    try (Socket secure = new TLSParameters(user, password, certificate, false).newSecureSocket(socket)) {
      OutputStream out = secure.getOutputStream();
      // HTTP/1.0 has the server close after its reply, which lets transferTo below end.
      out.write("GET / HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
      secure.getInputStream().transferTo(System.out);
    }
  }
}
