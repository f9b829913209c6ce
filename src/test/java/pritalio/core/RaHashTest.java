/*
 * Checks what RaHash.prepare turns each system's ROM bytes into before hashing, and what
 * RaHash.hash reads from a ZIP or a missing file. NES and SNES lose a leading header, N64 data in
 * two other byte orders comes back in one order, and Game Boy bytes pass through unchanged. For
 * the DS, a new buffer is built from ranges the header points at. A ZIP hashes as the md5 of its
 * first entry's bytes, and a missing file hashes as null.
 */
package pritalio.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What each system's ROM hashes as. */
class RaHashTest {
  @TempDir Path dir;

  /**
   * The pattern i*7+3 repeats only every 256 bytes, so a copy taken from the wrong offset shows up
   * as a mismatch.
   */
  private static byte[] bytes(int n) {
    byte[] data = new byte[n];
    for (int i = 0; i < n; i++) data[i] = (byte)(i * 7 + 3);
    return data;
  }

  @Test void headersAndByteOrdersAreStripped() {
    byte[] body = bytes(64);
    // A 16-byte header with the NES magic, then the 64-byte body at offset 16; prepare must return
    // exactly the body.
    byte[] ines = new byte[80];
    ines[0] = 'N'; ines[1] = 'E'; ines[2] = 'S'; ines[3] = 0x1A;
    System.arraycopy(body, 0, ines, 16, 64);
    assertArrayEquals(body, RaHash.prepare("nes", ines));
    assertArrayEquals(body, RaHash.prepare("nes", body), "no header, nothing stripped");

    // 1536 bytes with the 1024-byte body after 512 leading bytes; the result is the body alone.
    byte[] snes = new byte[1024 + 512];
    System.arraycopy(bytes(1024), 0, snes, 512, 1024);
    assertArrayEquals(bytes(1024), RaHash.prepare("snes", snes));

    // The same eight bytes in three orders: swapped exchanges each byte pair, little reverses each
    // group of four; both must come back as big.
    byte[] big = {(byte)0x80, 0x37, 0x12, 0x40, 1, 2, 3, 4};
    byte[] swapped = {0x37, (byte)0x80, 0x40, 0x12, 2, 1, 4, 3};
    byte[] little = {0x40, 0x12, 0x37, (byte)0x80, 4, 3, 2, 1};
    assertArrayEquals(big, RaHash.prepare("n64", swapped));
    assertArrayEquals(big, RaHash.prepare("n64", little));
    assertArrayEquals(big, RaHash.prepare("n64", big));

    assertArrayEquals(ines, RaHash.prepare("gb", ines), "other systems hash as they are");
  }

  @Test void theDsHashesItsHeaderProgramsAndIcon() {
    byte[] rom = bytes(0x4000);
    // Pairs of header offset and value, written below as four little-endian bytes each, e.g.
    // 0x1000 at 0x20 becomes 00 10 00 00.
    int[][] fields = {{0x20, 0x1000}, {0x2C, 0x100}, {0x30, 0x2000}, {0x3C, 0x80}, {0x68, 0x3000}};
    for (int[] f : fields) {
      for (int b = 0; b < 4; b++) rom[f[0] + b] = (byte)(f[1] >> (8 * b));
    }
    byte[] cooked = RaHash.prepare("nds", rom);
    // Expected layout: 0x160 header bytes, 0x100 from 0x1000, 0x80 from 0x2000, then 0xA00 from
    // 0x3000, for 0xCE0 bytes in all. The next three lines check the first byte of each copied
    // range.
    assertEquals(0x160 + 0x100 + 0x80 + 0xA00, cooked.length);
    assertEquals(rom[0x1000], cooked[0x160]);
    assertEquals(rom[0x2000], cooked[0x160 + 0x100]);
    assertEquals(rom[0x3000], cooked[0x160 + 0x180]);
  }

  @Test void aZipHashesItsFirstFile() throws Exception {
    Path zip = dir.resolve("game.zip");
    try (var out = new ZipOutputStream(Files.newOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("game.gb"));
      out.write(bytes(100));
    }
    var gb = Systems.ALL.get(2);
    // The ZIP's hash equals the md5 of the 100 entry bytes, not of the archive file.
    assertEquals(RaHash.md5(bytes(100)), RaHash.hash(new Game(gb, "game.zip", "game", zip)));
    assertNull(RaHash.hash(new Game(gb, "gone.gb", "gone", dir.resolve("gone.gb"))));
  }
}
