package com.dorroto.net.tls;

/**
 * Secure client context backed by the native library.
 */
public class TLSContext {
  /**
   * Initialize native code library.
   */
  static {
    // The context may be used before TLS is ever referenced, so the native libraries are loaded
    // here too.
    TLS.loadNativeLibraries();
  }

  // -------------------------------------------------------------------------
  // Facilitate calling the native functions exported from the package.
  // -------------------------------------------------------------------------

  /**
   * The native context handle.
   */
  int hContext;

  /**
   * One-element array used as an out parameter for the new connection handle.
   */
  static native int XA_CreateSecureClientConnection(int hContext, int phConnection[]);
  static native int XA_FinalizeSecureContext(int hContext);
  static native int XA_ReleaseSecureContext(int hContext);
  static native int XA_SetSecureClientCredentials(int hContext, char szUsername[], char szPassword[]);
  static native int XA_SetSecureServerURL(int hContext, char szServerURL[]);
  static native int XA_AddTrustedRootCertificate(int hContext, byte certificateData[]);

  /**
   * This constructor reflects the representation of the context
   * as it exists in the native library. The hContext is an opaque handle returned by
   * the Create method, and therefore Java only need "carry around" the value.
   *
   * @param hContext The handle returned by the createSecureClientContext() function of the
   *                 TLS class.
   * @see com.dorroto.net.tls.TLS#createSecureClientContext
   */
  TLSContext(int hContext) {
    this.hContext = hContext;
  }
  
  /**
   * Finalize the native context.
   *
   * @throws TLSException Thrown if code returned from the native function is not
   *                      TLS_RESULT_SUCCESS.
   */
  public void finalizeSecureContext() throws TLSException {
    int code = XA_FinalizeSecureContext(hContext);
    if (code != TLS.TLS_RESULT_SUCCESS) {
      throw new TLSException("XA_FinalizeSecureContext, code = " + code, code);
    }
  }

  /**
   * Free memory used for the context. The hContext handle becomes invalid after this call.
   *
   * @throws TLSException Thrown if code returned from the native function is not
   *                      TLS_RESULT_SUCCESS.
   */
  public void releaseSecureContext() throws TLSException {
    int code = XA_ReleaseSecureContext(hContext);
    // Cleared even if release fails; later calls on this object pass handle 0 to native code.
    hContext = 0;
    if (code != TLS.TLS_RESULT_SUCCESS) {
      throw new TLSException("XA_ReleaseSecureContext, code = " + code, code);
    }
  }

  /**
   * Set the client credentials needed to authenticate this client to the server.
   *
   * @param username The user name represented as an array of characters.
   * @param password The password represented as an array of characters.
   * @throws TLSException Thrown if code returned from the native function is not
   *                      TLS_RESULT_SUCCESS.
   */
  public void setSecureClientCredentials(char[] username, char[] password) throws TLSException {
    // The arrays are passed to native code as given; the caller keeps ownership and can clear them
    // afterward.
    int code = XA_SetSecureClientCredentials(hContext, username, password);
    if (code != TLS.TLS_RESULT_SUCCESS) {
      throw new TLSException("XA_SetSecureClientCredentials, code = " + code, code);
    }
  }

  /**
   * Set the server URL used in hand shaking with the server.
   *
   * @param strServerURL The server URL represented as a string.
   * @throws TLSException Thrown if code returned from the native function is not
   *                      TLS_RESULT_SUCCESS.
   */
  public void setSecureServerURL(String strServerURL) throws TLSException {
    // A null URL throws NullPointerException before any native call.
    int code = XA_SetSecureServerURL(hContext, strServerURL.toCharArray());
    if (code != TLS.TLS_RESULT_SUCCESS) {
      throw new TLSException("XA_SetSecureServerURL, code = " + code, code);
    }    
  }

  /**
   * Add a certificate to the list of certificates the client is willing to trust for creating connections.
   *
   * @param certificateBytes The bytes of a certificate.
   * @throws TLSException Thrown if code returned from the native function is not
   *                      TLS_RESULT_SUCCESS.
   */
  public void addTrustedRootCertificate(byte[] certificateBytes) throws TLSException {
    int code = XA_AddTrustedRootCertificate(hContext, certificateBytes);
    if (code != TLS.TLS_RESULT_SUCCESS) {
      throw new TLSException("XA_AddTrustedRootCertificate, code = " + code, code);
    }
  }

  /**
   * Create a client connection.
   *
   * @return A new TLSConnection wrapping the native connection handle.
   * @throws TLSException Thrown if code returned from the native function is not
   *                      TLS_RESULT_SUCCESS.
   */
  public TLSConnection createSecureClientConnection() throws TLSException {
    int phConnection[] = new int[1];
    int code = XA_CreateSecureClientConnection(hContext, phConnection);
    if (code != TLS.TLS_RESULT_SUCCESS) {
      throw new TLSException("XA_CreateSecureClientConnection, code = " + code, code);
    }
    // The connection receives only the handle; its lifetime is managed by its own release call,
    // separate from this context.
    return new TLSConnection(phConnection[0]);
  }
}
