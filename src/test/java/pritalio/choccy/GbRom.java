package pritalio.choccy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Builds a 32 KiB Game Boy ROM with an MBC1 cartridge, 8 KiB of battery RAM and valid header
 * checksums. Its program enables the cartridge RAM, stores 0x42 at 0xA000, and then loops copying
 * the pressed action buttons (A = 1, B = 2, Select = 4, Start = 8) to 0xC002 and to 0xA001.
 */
public final class GbRom {
  private GbRom() {}

  private static final int[] LOGO = {
      0xCE, 0xED, 0x66, 0x66, 0xCC, 0x0D, 0x00, 0x0B, 0x03, 0x73, 0x00, 0x83, 0x00, 0x0C, 0x00, 0x0D,
      0x00, 0x08, 0x11, 0x1F, 0x88, 0x89, 0x00, 0x0E, 0xDC, 0xCC, 0x6E, 0xE6, 0xDD, 0xDD, 0xD9, 0x99,
      0xBB, 0xBB, 0x67, 0x63, 0x6E, 0x0E, 0xEC, 0xCC, 0xDD, 0xDC, 0x99, 0x9F, 0xBB, 0xB9, 0x33, 0x3E};

  private static final int[] PROGRAM = {
      0xF3,                   // di
      0x31, 0xFE, 0xFF,       // ld sp, 0xFFFE
      0x3E, 0x0A,             // ld a, 0x0A
      0xEA, 0x00, 0x00,       // ld (0x0000), a   enables the cartridge RAM
      0x3E, 0x42,             // ld a, 0x42
      0xEA, 0x00, 0xA0,       // ld (0xA000), a
      0xAF,                   // xor a
      0xEA, 0x02, 0xC0,       // ld (0xC002), a
      // loop:
      0x3E, 0x10,             // ld a, 0x10       selects the action buttons
      0xE0, 0x00,             // ldh (0xFF00), a
      0xF0, 0x00,             // ldh a, (0xFF00)
      0xF0, 0x00,             // ldh a, (0xFF00)
      0x2F,                   // cpl
      0xE6, 0x0F,             // and 0x0F
      0xEA, 0x02, 0xC0,       // ld (0xC002), a
      0xEA, 0x01, 0xA0,       // ld (0xA001), a
      0x18, 0xED};            // jr loop

  public static byte[] bytes() {
    byte[] rom = new byte[32768];
    rom[0x100] = 0x00;                                   // nop
    rom[0x101] = (byte)0xC3;                             // jp 0x0150
    rom[0x102] = 0x50;
    rom[0x103] = 0x01;
    for (int i = 0; i < LOGO.length; i++) rom[0x104 + i] = (byte)LOGO[i];
    byte[] title = "CHOCCYTEST".getBytes();
    System.arraycopy(title, 0, rom, 0x134, title.length);
    rom[0x147] = 0x03;                                   // MBC1 + RAM + battery
    rom[0x148] = 0x00;                                   // 32 KiB
    rom[0x149] = 0x02;                                   // 8 KiB RAM
    rom[0x14A] = 0x01;
    for (int i = 0; i < PROGRAM.length; i++) rom[0x150 + i] = (byte)PROGRAM[i];
    int header = 0;
    for (int i = 0x134; i <= 0x14C; i++) header = header - rom[i] - 1;
    rom[0x14D] = (byte)header;
    int sum = 0;
    for (int i = 0; i < rom.length; i++) if (i != 0x14E && i != 0x14F) sum += rom[i] & 0xFF;
    rom[0x14E] = (byte)(sum >> 8);
    rom[0x14F] = (byte)sum;
    return rom;
  }

  /** Debian's gambatte core, which .ci/install unpacks into target/libretro-gambatte. */
  public static Path gambatte() throws IOException {
    try (Stream<Path> files = Files.walk(Path.of("target", "libretro-gambatte"))) {
      return files.filter(f -> f.getFileName().toString().equals("gambatte_libretro.so")).findFirst()
          .orElseThrow(() -> new IOException("gambatte_libretro.so is missing: run .ci/install"))
          .toAbsolutePath();
    }
  }

  public static Path write(Path file) throws IOException {
    Files.createDirectories(file.getParent());
    return Files.write(file, bytes());
  }
}
