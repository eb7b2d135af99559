/*
 * Stand-in for a trait of the device's HTTP stack (stubs/). On Android, HttpURLConnection.disconnect
 * from another thread ends a read in progress at once; the JVM's waits until the server sends more.
 * The app pairs each disconnect of a live event stream with an interrupt of the thread reading it
 * (ChatPushService, ForegroundSseClient), so here HTTPS runs over channel sockets, whose blocking
 * read that interrupt ends. StubServer.start makes it the JVM's default for HTTPS.
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import javax.net.ssl.SSLSocketFactory;

final class CuttableSockets extends SSLSocketFactory {
  private final SSLSocketFactory tls;

  CuttableSockets(SSLSocketFactory tls) {
    this.tls = tls;
  }

  /** The unconnected socket the JVM's HTTPS client connects before layering TLS on it. */
  @Override
  public Socket createSocket() throws IOException {
    return SocketChannel.open().socket();
  }

  @Override
  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
    return tls.createSocket(s, host, port, autoClose);
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return tls.createSocket(host, port);
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
    return tls.createSocket(host, port, local, localPort);
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return tls.createSocket(host, port);
  }

  @Override
  public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
    return tls.createSocket(host, port, local, localPort);
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return tls.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return tls.getSupportedCipherSuites();
  }
}
