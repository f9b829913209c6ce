package pritalio.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** A TLS identity made for one run: a fresh key pair with a self-signed certificate. */
final class Tls {
  private Tls() {
  }

  /** A server context, and the SHA-256 of the certificate's DER, which peers pin. */
  record Identity(SSLContext context, byte[] fingerprint) {
  }

  /**
   * Makes the identity with the running JDK's keytool, in a key store under {@code tempDir} that is
   * deleted once read. {@code host} goes into the certificate's subject alternative name.
   */
  static Identity identity(Path tempDir, String host) throws Exception {
    Files.createDirectories(tempDir);
    Path store = Files.createTempFile(tempDir, "tls-", ".p12");
    Files.delete(store);
    char[] password = HexFormat.of().formatHex(new SecureRandom().generateSeed(16)).toCharArray();
    try {
      Path keytool = Path.of(ProcessHandle.current().info().command().orElseThrow()).resolveSibling("keytool");
      String san = host.matches("[0-9.]+|.*:.*") ? "IP:" + host : "DNS:" + host;
      ProcessBuilder builder = new ProcessBuilder(List.of(keytool.toString(), "-genkeypair", "-alias", "wii-uu",
          "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=WII-UU", "-ext", "SAN=" + san,
          "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(),
          "-storepass:env", "TLS_PASSWORD")).redirectErrorStream(true);
      builder.environment().put("TLS_PASSWORD", new String(password));
      Process process = builder.start();
      process.getOutputStream().close();
      String output = new String(process.getInputStream().readAllBytes());
      if (process.waitFor() != 0) throw new IOException("keytool: " + output.strip());
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream in = Files.newInputStream(store)) {
        keys.load(in, password);
      }
      KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      managers.init(keys, password);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(managers.getKeyManagers(), null, null);
      byte[] fingerprint = MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("wii-uu").getEncoded());
      return new Identity(context, fingerprint);
    } finally {
      Files.deleteIfExists(store);
    }
  }
}
