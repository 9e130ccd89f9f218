/*
 * Stand-in for the HTTP client's SecureSocketFactory: only the member that TLSParameters
 * implements. The HTTP client that calls this library hands in the real type.
 */
package HTTPClient;

import java.io.IOException;
import java.net.Socket;

public interface SecureSocketFactory {

  /**
   * Wraps a connected socket in a secure one.
   */
  Socket newSecureSocket(Socket socket) throws IOException;
}
