package pritalio.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * RetroAchievements identifies games by the MD5 of the ROM, with parts that vary between dumps
 * of the same game (headers, byte order) stripped per system first.
 */
public final class RaHash {

  private RaHash() {
  }

  /**
   * The identifying MD5 of a ROM, or null when it can't be worked out.
   */
  public static String hash(Game game) {
    try {
      byte[] data = read(game.path());
      return data == null ? null : md5(prepare(game.system().id(), data));
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The bytes a ROM file hashes as: the file itself, or the first file entry inside a zip. Files
   * and entries over 64 MiB give null.
   */
  private static byte[] read(Path path) throws IOException {
    if (Files.size(path) > 67108864L) {
      return null;
    }
    if (!path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")) {
      return Files.readAllBytes(path);
    }
    try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(path))) {
      for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
        if (!e.isDirectory()) {
          return readAll(zip);
        }
      }
    }
    return null;
  }

  /** Reads the stream whole; past 64 MiB it gives null. */
  private static byte[] readAll(InputStream in) throws IOException {
    byte[] data = in.readNBytes(67108864 + 1);
    return data.length > 67108864 ? null : data;
  }

  /**
   * The same bytes with what doesn't belong to the game stripped: the iNES/FDS header, the SNES
   * copier header, the N64 byte order, and for the DS only the header, ARM9 and ARM7 programs and
   * icon/title block.
   */
  public static byte[] prepare(String systemId, byte[] data) {
    return switch (systemId) {
      case "nes" -> (data.length > 16
          && ((data[0] == 'N' && data[1] == 'E' && data[2] == 'S' && data[3] == 0x1A)
          || (data[0] == 'F' && data[1] == 'D' && data[2] == 'S' && data[3] == 0x1A)))
          ? Arrays.copyOfRange(data, 16, data.length) : data;
      case "snes" -> (data.length % 1024 == 512)
          ? Arrays.copyOfRange(data, 512, data.length) : data;
      case "n64" -> {
        if (data.length < 4) {
          yield data;
        }
        int magic = (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16
            | (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
        byte[] d = data.clone();
        if (magic == 0x37804012) { // byteswapped
          for (int i = 0; i + 1 < d.length; i += 2) {
            byte t = d[i];
            d[i] = d[i + 1];
            d[i + 1] = t;
          }
        } else if (magic == 0x40123780) { // littleswapped
          for (int i = 0; i + 3 < d.length; i += 4) {
            byte t0 = d[i], t1 = d[i + 1];
            d[i] = d[i + 3];
            d[i + 1] = d[i + 2];
            d[i + 2] = t1;
            d[i + 3] = t0;
          }
        }
        yield d;
      }
      case "nds" -> {
        if (data.length < 512) {
          yield data;
        }
        // The first 0x160 bytes, then the ARM9 program, the ARM7 one, and the icon and title
        // block if present.
        ByteArrayOutputStream cooked = new ByteArrayOutputStream();
        cooked.write(data, 0, 0x160);
        int arm9Offset = le(data, 0x20), arm9Size = le(data, 0x2C);
        int arm7Offset = le(data, 0x30), arm7Size = le(data, 0x3C);
        int iconOffset = le(data, 0x68);
        if (arm9Offset >= 0 && arm9Size >= 0 && (long) arm9Offset + arm9Size <= data.length) {
          cooked.write(data, arm9Offset, arm9Size);
        }
        if (arm7Offset >= 0 && arm7Size >= 0 && (long) arm7Offset + arm7Size <= data.length) {
          cooked.write(data, arm7Offset, arm7Size);
        }
        if (iconOffset > 0 && iconOffset + 0xA00L <= data.length) {
          cooked.write(data, iconOffset, 0xA00);
        }
        yield cooked.toByteArray();
      }
      // Other systems hash as they are.
      default -> data;
    };
  }

  private static int le(byte[] d, int o) {
    return (d[o] & 0xFF) | (d[o + 1] & 0xFF) << 8 | (d[o + 2] & 0xFF) << 16 | (d[o + 3] & 0xFF) << 24;
  }

  public static String md5(byte[] data) throws Exception {
    byte[] d = MessageDigest.getInstance("MD5").digest(data);
    StringBuilder sb = new StringBuilder();
    for (byte b : d) {
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }
}
