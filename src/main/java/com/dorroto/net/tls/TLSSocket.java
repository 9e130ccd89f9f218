package com.dorroto.net.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * A secure socket over a connected socket, created by {@link TLSParameters#newSecureSocket}.
 */
public class TLSSocket extends Socket {

  /**
   * The wrapped socket that carries the encrypted bytes.
   */
  private Socket socket;
  private TLSParameters parameters;
  private TLSContext context;
  private TLSConnection connection;
  /**
   * Carries what the connection has to transmit; getTransmitMessage may swap it for a larger one.
   */
  private byte[] bOut = new byte[16384];
  /**
   * The one decrypting stream, so decrypted bytes it holds are not lost to a second call.
   */
  private InputStream inputStream;

  /**
   * Creates a context and a connection for the wrapped socket's server and does the handshake.
   *
   * @param socket The connected socket to wrap.
   * @param parameters The credentials, certificate and timeout setting.
   * @throws IOException Thrown if the handshake or the socket fails; a TLSException is its cause.
   */
  public TLSSocket(Socket socket, TLSParameters parameters) throws IOException {
    this.socket = socket;
    this.parameters = parameters;
    try {
      // Contexts can only be created after global initialization; they fail after
      // TLS.globalTerminate.
      TLS.globalInitialize();
      context = TLS.createSecureClientContext();
      context.setSecureClientCredentials(parameters.getUsername(), parameters.getPassword());
      if (parameters.getCertificateBytes() != null) {
        context.addTrustedRootCertificate(parameters.getCertificateBytes());
      }
      // The context refuses URLs that are not https, so the scheme is fixed here.
      context.setSecureServerURL("https://" + socket.getInetAddress().getHostName() + ":" + socket.getPort());
      connection = context.createSecureClientConnection();
      connection.doHandshake(socket);
    }
    catch (TLSException e) {
      // The TLSException is kept as cause so callers can still read its error code.
      throw new IOException(e.getMessage(), e);
    }
    // Without timeout on idle, reads never time out, and setSoTimeout below ignores later calls.
    // This comes after the handshake, so a timeout already set still applies while it runs.
    if (!parameters.isTimeoutOnIdle()) {
      socket.setSoTimeout(0);
    }
  }

  /**
   * Reads decrypted bytes, feeding the connection from the wrapped socket when it needs more.
   */
  public synchronized InputStream getInputStream() throws IOException {
    if (inputStream != null) {
      return inputStream;
    }
    final InputStream socketInputStream = socket.getInputStream();
    return inputStream = new InputStream() {
      // readMessage may hand back a larger array, which then replaces this one.
      private byte[] buffer = new byte[16384];
      private byte[] bIn = new byte[16384];
      private int position;
      private int count;

      public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
      }

      public int read(byte[] b, int off, int len) throws IOException {
        try {
          // readMessage gives zero bytes until a whole record has arrived; more ciphertext is then
          // fed from the wrapped socket.
          while (position == count) {
            int pnOutLength[] = new int[1];
            buffer = connection.readMessage(buffer, pnOutLength);
            position = 0;
            count = pnOutLength[0];
            if (count == 0) {
              // After shutdown no more data can come, so this ends the stream instead of reading
              // the socket.
              if (connection.getState() == TLS.TLS_STATE_SHUTDOWN) {
                return -1;
              }
              int readCount = socketInputStream.read(bIn);
              // The peer closed the wrapped socket, so this is end of stream too.
              if (readCount < 0) {
                return -1;
              }
              connection.putReceiveMessage(bIn, readCount);
            }
          }
        }
        catch (TLSException e) {
          throw new IOException(e.getMessage(), e);
        }
        // With count 100, position 40 and len 16, 16 bytes are copied and position becomes 56; the
        // other 44 stay for the next call.
        int n = Math.min(len, count - position);
        System.arraycopy(buffer, position, b, off, n);
        position += n;
        return n;
      }
    };
  }

  /**
   * Encrypts what is written and sends it on the wrapped socket.
   */
  public OutputStream getOutputStream() throws IOException {
    final OutputStream socketOutputStream = socket.getOutputStream();
    return new OutputStream() {
      public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
      }

      public void write(byte[] b, int off, int len) throws IOException {
        try {
          connection.writeMessage(b, off, len);
          // Each write call is encrypted and flushed at once, so it costs its own socket write.
          send(socketOutputStream);
        }
        catch (TLSException e) {
          throw new IOException(e.getMessage(), e);
        }
      }
    };
  }

  /**
   * Sends on the wrapped socket what the connection has to transmit.
   */
  private void send(OutputStream socketOutputStream) throws TLSException, IOException {
    int pnOutLength[] = new int[1];
    // A larger array returned here is kept, so the buffer is not grown again on every send.
    bOut = connection.getTransmitMessage(bOut, pnOutLength);
    socketOutputStream.write(bOut, 0, pnOutLength[0]);
    socketOutputStream.flush();
  }

  /**
   * Closes the secure connection, frees the connection and context, and closes the wrapped socket.
   */
  public synchronized void close() throws IOException {
    try {
      // closeSecureConnection queues close_notify, which send must transmit before the connection
      // and then the context are freed.
      connection.closeSecureConnection();
      send(socket.getOutputStream());
      connection.finalizeSecureConnection();
      connection.releaseSecureConnection();
      context.finalizeSecureContext();
      context.releaseSecureContext();
    }
    catch (TLSException e) {
      throw new IOException(e.getMessage(), e);
    }
    finally {
      // The wrapped socket is closed even when the TLS teardown throws.
      socket.close();
    }
  }

  public synchronized void setSoTimeout(int timeout) throws SocketException {
    // Without timeout on idle the call is ignored and the timeout stays 0.
    if (parameters.isTimeoutOnIdle()) {
      socket.setSoTimeout(timeout);
    }
  }

  public synchronized int getSoTimeout() throws SocketException {
    return socket.getSoTimeout();
  }
}
