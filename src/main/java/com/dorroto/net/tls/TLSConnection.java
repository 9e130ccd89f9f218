package com.dorroto.net.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Secure connection backed by the native library.
 */
public class TLSConnection {
  
  /**
   * Initialize native code library.
   */
  static {
    // Any class may be loaded first, so each one triggers the shared, idempotent library load.
    TLS.loadNativeLibraries();
  }

  // -------------------------------------------------------------------------
  // Facilitate calling the native functions exported from the package.
  // -------------------------------------------------------------------------
  
  /**
   * The native connection handle.
   */
  int hConnection;

  static native int XA_CloseSecureConnection(int hConnection);
  static native int XA_FinalizeSecureConnection(int hConnection);
  static native int XA_GetState(int hConnection, int pnState[]);
  static native int XA_GetTransmitMessage(int hConnection, byte bOut[], int nOutLength, int pnOutXmtLength[]);
  static native int XA_PutReceiveMessage(int hConnection, byte bIn[], int nInLength);
  static native int XA_ReadMessage(int hConnection, byte bOut[], int nOutLength, int pnOutXmtLength[]);
  static native int XA_ReleaseSecureConnection(int hConnection);
  static native int XA_WriteMessage(int hConnection, byte bIn[], int nOffset, int nInLength);

  /**
   * Create a connection from the native representation to this Java class.
   *
   * @param hConnection The native handle of a connection.
   */
  TLSConnection(int hConnection) {
    this.hConnection = hConnection;
  }

  /**
   * Close a secure connection but do not free the memory.
   *
   * @throws TLSException Thrown if code returned from the native function is not
   *                      TLS_RESULT_SUCCESS.
   */
  public void closeSecureConnection() throws TLSException {
    int code = XA_CloseSecureConnection(hConnection);
    if (code != TLS.TLS_RESULT_SUCCESS) {
      throw new TLSException("XA_CloseSecureConnection, code = " + code, code);
    }
  }

  /**
   * Finalize a secure connection.
   *
   * @throws TLSException Thrown if code returned from the native function is not
   *                      TLS_RESULT_SUCCESS.
   */
  public void finalizeSecureConnection() throws TLSException {
    int code = XA_FinalizeSecureConnection(hConnection);
    if (code != TLS.TLS_RESULT_SUCCESS) {
      throw new TLSException("XA_FinalizeSecureConnection, code = " + code, code);
    }
  }

  /**
   * Gets the current state of a connection.
   *
   * @return An int that corresponds the native state of the connection, such as TLS_STATE_SHUTDOWN,
   *         TLS_STATE_IDLE, etc.
   * @throws TLSException Thrown if code returned from the native function is not
   *                      TLS_RESULT_SUCCESS.
   */
  public int getState() throws TLSException {
    int pnState[] = new int[1];
    int code = XA_GetState(hConnection, pnState);
    if (code != TLS.TLS_RESULT_SUCCESS) {
      throw new TLSException("XA_GetState, code = " + code, code);
    }
    return pnState[0];
  }

  /**
   * Produce messages to the server. These messages may be needed during the
   * connection hand-shaking process.
   *
   * @param bOut    The byte array to put the transmit message (from the native library)
   *                into.
   * @param pnOutXmtLength The length of the message that is put into bOut.
   * @return bOut The byte array that contains the transmit message (from the native library).
   *         If bOut is large enough, then the same bOut that was passed as an argument
   *         is returned. Otherwise, a new byte array is created and returned.
   * @throws TLSException Thrown if code returned from the native function is not
   *                      TLS_RESULT_SUCCESS.
   */
  public byte[] getTransmitMessage(byte[] bOut, int[] pnOutXmtLength) throws TLSException {
    if (pnOutXmtLength == null) {
      pnOutXmtLength = new int[1];
    }
    // A null buffer is passed with length 0 so the native call only reports the needed size in
    // pnOutXmtLength.
    int code = XA_GetTransmitMessage(hConnection, bOut, bOut != null ? bOut.length : 0, pnOutXmtLength);
    // A failure with a nonzero length is taken as a size report: a buffer of exactly that size is
    // made and the call retried once. A failure with length 0 goes straight to the exception.
    if (code != TLS.TLS_RESULT_SUCCESS && pnOutXmtLength[0] != 0) {
      bOut = new byte[pnOutXmtLength[0]];
      code = XA_GetTransmitMessage(hConnection, bOut, bOut.length, pnOutXmtLength);
    }
    if (code != TLS.TLS_RESULT_SUCCESS) {
      throw new TLSException("XA_GetTransmitMessage, code = " + code, code);
    }
    // This may be a new array rather than the caller's, so callers must use the returned array.
    return bOut;
  }

  /**
   * Consume the message received from the server. These messages may be needed
   * during the connection hand-shaking process.
   *
   * @param bIn The input message buffer.
   * @param nInLength The buffer length.
   * @throws TLSException Thrown if code returned from the native function is not
   *                      TLS_RESULT_SUCCESS.
   */
  public void putReceiveMessage(byte[] bIn, int nInLength) throws TLSException {
    int code = XA_PutReceiveMessage(hConnection, bIn, nInLength);
    if (code != TLS.TLS_RESULT_SUCCESS) {
      throw new TLSException("XA_PutReceiveMessage, code = " + code, code);
    }
  }

  /**
   * Read data from a secure connection.
   *
   * @param bOut The byte array to put the decrypted message into.
   * @param pnOutLength A length handed back from the native
   *                    library that indicates the actual data read (if bOut
   *                    is not large enough, a larger buffer is allocated
   *                    and the read is retried).
   * @return bOut The byte array containing the decrypted message.
   * @throws TLSException Thrown if code returned from the native function is not
   *                      TLS_RESULT_SUCCESS.
   */
  public byte[] readMessage(byte[] bOut, int[] pnOutLength) throws TLSException {
    if (pnOutLength == null) {
      pnOutLength = new int[1];
    }
    // -1 lets a failure that reports no length be told apart from a size report; only a positive
    // length triggers a retry.
    pnOutLength[0] = -1;
    int code = XA_ReadMessage(hConnection, bOut, bOut != null ? bOut.length : 0, pnOutLength);
    // A larger buffer is made and the read retried once, the same way as in getTransmitMessage.
    if (code != TLS.TLS_RESULT_SUCCESS && pnOutLength[0] > 0) {
      bOut = new byte[pnOutLength[0]];
      code = XA_ReadMessage(hConnection, bOut, bOut.length, pnOutLength);
    }
    if (code != TLS.TLS_RESULT_SUCCESS) {
      // getState() can throw a TLSException of its own, which would then replace this one.
      throw new TLSException("XA_ReadMessage, state = " + getState() + ", code = " + code, code);
    }
    return bOut;
  }
  
  /**
   * Free memory used for a secure connection. The hConnection handle becomes invalid after this call.
   */
  public void releaseSecureConnection() throws TLSException {
    int code = XA_ReleaseSecureConnection(hConnection);
    // The handle is cleared even if release fails, so it is never passed to native code again.
    hConnection = 0;
    if (code != TLS.TLS_RESULT_SUCCESS) {
      throw new TLSException("XA_ReleaseSecureConnection, code = " + code, code);
    }
  }

  /**
   * Send data to a secure connection.
   *
   * @param bIn The byte array from the caller.
   * @param nOffset The offset into bIn where data occurs.
   * @param nInLength The length of the actual data in bIn.
   * @throws TLSException Thrown if code returned from the native function is not
   *                      TLS_RESULT_SUCCESS.
   */
  public void writeMessage(byte[] bIn, int nOffset, int nInLength) throws TLSException {
    int code = XA_WriteMessage(hConnection, bIn, nOffset, nInLength);
    if (code != TLS.TLS_RESULT_SUCCESS) {
      throw new TLSException("XA_WriteMessage, code = " + code, code);
    }
  }

  /**
   * Performs the handshake between client and server prior to any HTTP being passed.
   *
   * @param socket The socket on which the connection exists.
   * @throws TLSException Thrown if code returned from the native function is not
   *                      TLS_RESULT_SUCCESS, or if the handshake leaves the handshake state
   *                      without reaching HTTPS_DATA.
   * @throws IOException Thrown if reading from or writing to the socket fails.
   */
  public void doHandshake(Socket socket) throws TLSException, IOException {
    // This buffer carries both outgoing handshake data and incoming socket reads;
    // getTransmitMessage may swap it for a larger one.
    byte[] bOut = new byte[1012];
    int pnOutLength[] = new int[1];
    InputStream socketInputStream = socket.getInputStream();
    OutputStream socketOutputStream = socket.getOutputStream();

    for (;;) {
      // Must run first each pass: it moves the native state forward and fills pnOutLength with the
      // bytes to send.
      bOut = getTransmitMessage(bOut, pnOutLength);
      int nState = getState();

      // HTTPS_DATA means the handshake is complete and data can flow.
      if (nState == TLS.TLS_STATE_HTTPS_DATA) {
        return;
      }
      else if (nState == TLS.TLS_STATE_HANDSHAKE) {
        // A zero length means nothing to send this round, but the server's reply is still read.
        if (pnOutLength[0] != 0) {
          socketOutputStream.write(bOut, 0, pnOutLength[0]);
          socketOutputStream.flush();
        }
        // Reads at most bOut.length bytes; a partial record is passed as is, so the native side
        // must buffer it.
        int readCount = socketInputStream.read(bOut);
        if (readCount < 0) {
          // Built without an error code, so isErrorCodeSet() is false for this exception.
          throw new TLSException("Unexpected end of handshake");
        }
        putReceiveMessage(bOut, readCount);
      }
      else {
        // Authentication failed, or the native side is in error or shutting down.
        throw new TLSException("Handshake ended in state " + nState);
      }
    } // end for ever
  } // end doHandshake()
} // end TLSConnection class
