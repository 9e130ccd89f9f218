package com.dorroto.net.tls;

/**
 * Manages global initialization of the DCF TLS library. This class is used to load and
 * initialize the native-code libraries necessary to support TLS connections.
 *
 * @see com.dorroto.net.tls.TLSSocket
 */
public class TLS {
  /**
   * No data has been received or sent on the connection, and no other action
   * has yet been taken.
   */
  public static final int TLS_STATE_IDLE = 0;
  
  /**
   * A secure connection is being authenticated and the session negotiated.
   */
  public static final int TLS_STATE_HANDSHAKE = 1;
  
  /**
   * A secure connection has been established and the process of
   * authentication has successfully completed. Data is being transmitted and
   * received.
   */
  public static final int TLS_STATE_HTTPS_DATA = 2;
  
  /**
   * The Authentication has failed.
   */
  public static final int TLS_STATE_AUTH_FAILED = 3;
  
  /**
   * The connection is being shutdown.
   */
  public static final int TLS_STATE_SHUTDOWN = 4;
  
  /**
   * An error occurred during processing.
   */
  public static final int TLS_STATE_ERROR = 5;
  
  /**
   * Returned when actual code completes its intent.
   */
  public static final int TLS_RESULT_SUCCESS = 0;

  /**
   * This is the unique identifier for failure.
   */
  public static final int TLS_RESULT_FAILURE = -1;
  
  /**
   * In/out byte buffer is too small.
   */
  public static final int TLS_RESULT_BUF_TOO_SMALL = -256;
  
  /**
   * Unsupported mode or operation requested.
   */
  public static final int TLS_RESULT_UNSUPPORTED = -255;
  
  /**
   * Specified user is not registered.
   */
  public static final int TLS_RESULT_NO_SUCH_USER = -254;
  
  /**
   * The given URL is not supported by this Authentication
   */
  public static final int TLS_RESULT_BAD_SERVER_FAMILY = -253;
  
  /**
   * Authentication supplied by requestor is not acceptable by server.
   */
  public static final int TLS_RESULT_CREDENTIALS_REJECTED = -252;
  
  /**
   * Server is not currently handing authentication requests.
   */
  public static final int TLS_RESULT_SERVICE_REFUSED = -251;
  
  /**
   * Permission denied.
   */
  public static final int TLS_RESULT_PERMISSION_DENIED = -250;
  
  /**
   * Security Handshake failure.
   */
  public static final int TLS_RESULT_HANDSHAKE_FAILURE = -249;

  /**
   * Whether the native global initialization has been performed.
   */
  private static boolean isGlobalInitialized;

  /**
   * Whether the native libraries needed to facilitate this class have been loaded.
   */
  private static boolean areNativeLibrariesLoaded;
  
  /**
   * Loads the native libraries that provide TLS functionality.
   */
  static {
    // Runs once per class load, so the natives declared below are bound before any XA_ method can
    // be called.
    loadNativeLibraries();
  }
  
  // -------------------------------------------------------------------------
  // Facilitate calling the native functions exported from the package
  // -------------------------------------------------------------------------

  static native int XA_GlobalInitialize();

  static native int XA_GlobalTerminate();

  static native int XA_CreateSecureClientContext(int[] phContext);

  /**
   * Loads the native libraries once; later calls do nothing.
   *
   * @see com.dorroto.net.tls.LibraryLoader
   */
  static synchronized void loadNativeLibraries() {
    // The flag is set before loading, so a load that throws is never retried by later calls and
    // the libraries stay unloaded.
    if (!areNativeLibrariesLoaded) {
      areNativeLibrariesLoaded = true;

      // An absent os.name defaults to "", which is not a Windows name and so loads "dcf".
      String os = System.getProperty("os.name", "").toLowerCase();
      if (os.startsWith("windows")) {
        // The base library is loaded before the auth libraries, which come after it in every
        // branch.
        com.dorroto.LibraryLoader.loadLibrary("dcfLibrary");
      }
      else {
        com.dorroto.LibraryLoader.loadLibrary("dcf");
      }

      // Only the exact, case-sensitive value "true" selects the basic set; any other value or none
      // selects the full set.
      if (System.getProperty("com.dorroto.net.http.auth.basic", "false").equals("true")) {
        // use basic auth native library instead of full auth
        com.dorroto.LibraryLoader.loadLibrary("xuiBasicAuth");
        // The basic and full sets are exclusive: one JVM loads only one of them.
        LibraryLoader.loadVersionedLibrary("funk-tlsbasic");
      }
      else {
        // use full auth native library by default
        com.dorroto.LibraryLoader.loadLibrary("xuiAuth");
        LibraryLoader.loadVersionedLibrary("funk-tls");
      }
    }
  }

  /**
   * Global initialization. Must be called prior to creating an instance of TLSContext.
   *
   * @see com.dorroto.net.tls.TLSContext
   */
  public static synchronized void globalInitialize() {
    if (!isGlobalInitialized) {
      // The flag is set before the native call and its result code is ignored, so a failed
      // initialization is never retried.
      isGlobalInitialized = true;
      XA_GlobalInitialize();
    }
  }

  /**
   * Global termination of the native library.
   */
  public static synchronized void globalTerminate() {
    // Termination only runs after an initialization, so repeated calls do nothing; a later
    // globalInitialize() will initialize again.
    if (isGlobalInitialized) {
      isGlobalInitialized = false;
      XA_GlobalTerminate();
    }
  }

  /**
   * Allocate memory and set up global structures for a secure connection.
   *
   * @return A new TLSContext object.
   * @see com.dorroto.net.tls.TLSContext
   */
  public static TLSContext createSecureClientContext() throws TLSException {
    // One-element array used as an out parameter to receive the native context handle.
    int phContext[] = new int[1];
    int code = XA_CreateSecureClientContext(phContext);
    if (code != TLS_RESULT_SUCCESS) {
      // On failure no TLSContext is created, so nothing needs releasing.
      throw new TLSException("XA_CreateSecureClientContext, code = " + code, code);
    }
    return new TLSContext(phContext[0]);
  }
}
