/*
 * Moves data from one computer to another over a single TLS connection, where the sender listens
 * and the receiver connects. The sender publishes a code of the form
 * host:port/certificate-fingerprint/secret. The receiver uses the fingerprint to pin the sender's
 * certificate and then proves itself by sending the secret. The opened callback is given each
 * socket as soon as it exists, so a caller can close it to cancel a blocked accept or read, and
 * started runs only once both sides are authenticated.
 */
package pritalio.net;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import pritalio.core.Config;
import pritalio.core.DataTransfer;

/** Transfers data between two computers over TLS, authenticated by a one-time migration code. */
public final class Migration {
  private static final HexFormat HEX = HexFormat.of();

  private Migration() {
  }

  public static void send(Config cfg, String bindHost, Consumer<String> publish, Runnable started,
      Consumer<Closeable> opened) throws Exception {
    var identity = Tls.identity(cfg.tempDir(), bindHost);
    // 24 random bytes, which become the 48 hex characters that receive expects.
    byte[] secret = new byte[24];
    new SecureRandom().nextBytes(secret);
    // Port 0 picks a free port and the backlog of 1 admits a single pending connection; the actual
    // port goes into the published code.
    try (SSLServerSocket server = (SSLServerSocket) identity.context()
        .getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName(bindHost))) {
      opened.accept(server);
      // Waits up to five minutes for the receiver before accept throws a timeout.
      server.setSoTimeout(300_000);
      publish.accept(bindHost + ":" + server.getLocalPort() + "/"
          + HEX.formatHex(identity.fingerprint()) + "/" + HEX.formatHex(secret));
      try (SSLSocket socket = (SSLSocket) server.accept()) {
        opened.accept(socket);
        socket.setSoTimeout(15_000);
        // If the peer sends fewer than 24 bytes before closing, the shorter array fails the
        // comparison below; isEqual compares in constant time.
        byte[] presented = socket.getInputStream().readNBytes(secret.length);
        if (!MessageDigest.isEqual(secret, presented)) {
          throw new IOException("Invalid migration code.");
        }
        started.run();
        DataTransfer.send(cfg, socket.getOutputStream());
      }
    }
  }

  public static void receive(String code, Path temp, Runnable started, Consumer<Closeable> opened)
      throws Exception {
    // A limit of -1 keeps empty trailing pieces, so a code cut off after a separator yields an
    // empty last part and fails the length check.
    String[] parts = code.strip().split("[/:]", -1);
    if (parts.length != 4 || !parts[0].matches("[0-9.]+")
        || !parts[1].matches("[0-9]{1,5}")
        || parts[2].length() != 64 || parts[3].length() != 48) {
      throw new IOException("Enter the full migration code shown on the other computer.");
    }
    int port = Integer.parseInt(parts[1]);
    byte[] expected = HEX.parseHex(parts[2]);
    byte[] secret = HEX.parseHex(parts[3]);
    SSLContext context = SSLContext.getInstance("TLS");
    // Trust rests on the pinned fingerprint alone rather than on certificate authorities; only the
    // SHA-256 of the leaf certificate's encoding is compared.
    context.init(null, new TrustManager[] {
        new X509TrustManager() {
          @Override
          public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
          }

          @Override
          public void checkClientTrusted(X509Certificate[] chain, String authType)
              throws CertificateException {
            throw new CertificateException("Client certificates are not supported");
          }

          @Override
          public void checkServerTrusted(X509Certificate[] chain, String authType)
              throws CertificateException {
            try {
              if (chain.length == 0 || !MessageDigest.isEqual(expected,
                  MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()))) {
                throw new CertificateException("The sender does not match the migration code");
              }
            } catch (NoSuchAlgorithmException e) {
              throw new CertificateException(e);
            }
          }
        }
    }, null);
    try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
      opened.accept(socket);
      socket.connect(new InetSocketAddress(parts[0], port), 10_000);
      socket.setSoTimeout(60_000);
      // The handshake, and with it the fingerprint check, finishes before the secret is written,
      // so a server that does not match never receives it.
      socket.startHandshake();
      socket.getOutputStream().write(secret);
      started.run();
      DataTransfer.receive(socket.getInputStream(), temp);
    }
  }
}
