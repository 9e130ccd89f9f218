package com.dorroto.net.tls;

import HTTPClient.SecureSocketFactory;

import java.io.IOException;
import java.net.Socket;

/**
 * Authentication parameters for {@link com.dorroto.net.tls.TLSSocket}, which this factory creates.
 */
public class TLSParameters implements SecureSocketFactory {

  /**
   * The arrays given to the constructors are stored and returned as they are, so changes by the
   * caller show through the getters.
   */
  private char[] username;
  private char[] password;
  /**
   * Null when the three-argument constructor is used.
   */
  private byte[] certificateBytes;
  private boolean timeoutOnIdle;
  
  /**
   * Creates channel authentication parameters without a certificate.
   *
   * @param username The username represented as an array of characters.
   * @param password The password represented as an array of characters.
   * @param timeoutOnIdle Whether the socket times out when idle.
   */
  public TLSParameters(char[] username, char[] password, boolean timeoutOnIdle) {
    this.username = username;
    this.password = password;
    this.timeoutOnIdle = timeoutOnIdle;
  }
  
  /**
   * Creates channel authentication parameters with a certificate.
   *
   * @param username The username represented as an array of characters.
   * @param password The password represented as an array of characters.
   * @param certificateBytes The certificate represented as an array of bytes.
   * @param timeoutOnIdle Whether the socket times out when idle.
   */
  public TLSParameters(char[] username, char[] password, byte[] certificateBytes, boolean timeoutOnIdle) {
    this.username = username;
    this.password = password;
    this.certificateBytes = certificateBytes;
    this.timeoutOnIdle = timeoutOnIdle;
  }
  
  /**
   * Wraps an existing connected socket; TLSSocket receives these parameters and reads the
   * credentials, certificate and timeout from them.
   */
  public Socket newSecureSocket(Socket socket) throws IOException {
    return new TLSSocket(socket, this);
  }

  /**
   * Get whether the socket times out when idle.
   * @return The timeout-on-idle setting.
   */
  public boolean isTimeoutOnIdle() {
    return timeoutOnIdle;
  }

  /**
  * Retrieves the username for authentication as a character array.
  *
  * @return The username for authentication.
  */
  public char[] getUsername() {
    // Returns the stored array itself, so clearing it also clears this object's copy.
    return username;
  }

  /**
   * Retrieves the password for authentication as a character array.
   *
   * @return The password for authentication.
   */
  public char[] getPassword() {
    return password;
  }

  /**
   * Retrieves the certificate (if set).
   *
   * @return The certificate's bytes.
   */
  public byte[] getCertificateBytes() {
    return certificateBytes;
  }
}
