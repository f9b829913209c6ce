/*
 * Runs two or three household computers as Peers on loopback ports, each with its own home and
 * peers.properties. A player with no core opens a game on a lender that has the Gambatte core. The
 * lender's frames reach the player, a pressed button reaches the core, and the battery save comes
 * back into the player's saves folder. Other tests show a silent connection does not block the
 * ticketed one. They also fix values of SplitPlay.score and expected, and check that pack then
 * unpackStream returns a core stream byte for byte, long UTF-8 notice included.
 */
package pritalio.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pritalio.choccy.GbRom;
import pritalio.core.Choccy;
import pritalio.core.Config;
import pritalio.core.Game;
import pritalio.core.MiniJson;
import pritalio.core.Systems;
import pritalio.input.PadButton;

class SplitPlayTest {
  @TempDir Path dir;

  /**
   * The socket is closed before returning, so a peer server can bind the port next.
   */
  private static int freePort() throws Exception {
    try (var socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** A computer of the household: its home, its server's port and the games side it offers. */
  private Config computer(String name, int port, Map<String, Integer> peers) throws Exception {
    var config = new Config(Files.createDirectories(dir.resolve(name)));
    config.set("peer.id", name + "-id");
    config.set("peer.name", name);
    config.set("peer.port", Integer.toString(port));
    config.save();
    var lines = new StringBuilder();
    peers.forEach((peer, at) -> lines.append(peer).append("-id=").append(peer).append(",127.0.0.1:").append(at).append('\n'));
    Files.writeString(config.home().resolve("peers.properties"), lines);
    return config;
  }

  /**
   * Never busy, with one core for every system and no core options.
   */
  private static SplitPlay.Games games(Path core, Path systemDir) {
    return new SplitPlay.Games() {
      @Override public boolean busy() { return false; }
      @Override public Path core(String systemId) { return core; }
      @Override public Path systemDir() { return systemDir; }
      @Override public Map<String, String> options(String systemId) { return Map.of(); }
    };
  }

  @Test void aGamePlaysOnAPeerAndItsSaveComesBack() throws Exception {
    int lenderPort = freePort(), playerPort = freePort(), nobodyPort = freePort();
    var lender = computer("lender", lenderPort, Map.of("player", playerPort));
    // Nothing ever listens on nobodyPort.
    var player = computer("player", playerPort, Map.of("lender", lenderPort, "nobody", nobodyPort));
    new Peers(lender).start(games(GbRom.gambatte(), dir.resolve("system")));
    var playerPeers = new Peers(player);
    // The player offers a null core, so the game has to run on the lender.
    var split = playerPeers.start(games(null, dir.resolve("system")));

    var nobody = playerPeers.links().stream().filter(l -> l.name().equals("nobody")).findFirst().orElseThrow();
    assertEquals("not reached", split.there(nobody, "gb").problem());
    var link = playerPeers.links().stream().filter(l -> l.name().equals("lender")).findFirst().orElseThrow();
    assertTrue(split.there(link, "gb").usable());

    var gb = Systems.ALL.stream().filter(s -> s.id().equals("gb")).findFirst().orElseThrow();
    Path rom = GbRom.write(player.romDir(gb).resolve("Test.gb"));
    var away = split.open(link, new Game(gb, "Test.gb", "Test", rom), Map.of());
    var sizes = new LinkedBlockingQueue<String>();
    // The frame callback records each frame's size; the first arrives within 30 seconds.
    var session = Choccy.attach(away.process(), (rgb, width, height, aspect) -> sizes.offer(width + "x" + height),
        dir.resolve("remote.log"));
    assertEquals("160x144", sizes.poll(30, TimeUnit.SECONDS));
    assertEquals("gambatte_libretro.so", away.core());
    // The ROM keeps the pressed buttons in its battery RAM, which the lender saves.
    session.button(0, PadButton.A, true);
    // Gives the lender time to run frames with A held, so the ROM stores it before quitting.
    Thread.sleep(1500);
    session.quit();
    assertTrue(away.process().waitFor(20, TimeUnit.SECONDS));
    Path save = player.userHome().resolve("saves/gb/Test.srm");
    // The save returns after the process ends, so this polls up to 100 × 50 ms = 5 seconds.
    for (int i = 0; i < 100 && !Files.isRegularFile(save); i++) Thread.sleep(50);
    byte[] bytes = Files.readAllBytes(save);
    assertEquals(0x42, bytes[0]);
    // The second byte counts presses of A; 1 means the press crossed the link.
    assertEquals(1, bytes[1], "A reached the core on the lender");
  }

  @Test void aConnectionThatSendsNothingDoesNotEndTheLending() throws Exception {
    int lenderPort = freePort(), playerPort = freePort();
    var lender = computer("lender", lenderPort, Map.of("player", playerPort));
    var player = new Peers(computer("player", playerPort, Map.of("lender", lenderPort)));
    new Peers(lender).start(games(GbRom.gambatte(), dir.resolve("system")));
    var gb = Systems.ALL.stream().filter(s -> s.id().equals("gb")).findFirst().orElseThrow();
    // The lender offers its own copy, and n sends that copy's size with the play request.
    long size = Files.size(GbRom.write(lender.romDir(gb).resolve("Test.gb")));
    var answer = MiniJson.object(MiniJson.parse(player.call(player.links().get(0), "/api/peer/play",
        "s=gb&f=Test.gb&n=" + size + "&o=", Duration.ofMinutes(1), HttpResponse.BodyHandlers.ofString()).body()));
    int port = MiniJson.number(answer.get("port")).intValue();
    // The silent socket connects first and sends nothing; the second sends the ticket line.
    // Reading one byte shows the lender served it anyway.
    try (var silent = new Socket("127.0.0.1", port); var socket = new Socket("127.0.0.1", port)) {
      socket.getOutputStream().write((MiniJson.string(answer.get("ticket")) + "\n").getBytes(StandardCharsets.US_ASCII));
      assertTrue(socket.getInputStream().read() >= 0, "the game plays once the silent connection is let go");
    }
  }

  @Test void theScoreWeighsSpeedPingAndBandwidth() {
    // At ping 1 with unlimited bandwidth, speed 300 scores 10 and speed 10 scores 1.
    assertEquals(10, SplitPlay.score(300, 1, Double.POSITIVE_INFINITY, 0));
    assertEquals(1, SplitPlay.score(10, 1, Double.POSITIVE_INFINITY, 0));
    assertTrue(SplitPlay.score(150, 40, 100, 6) < SplitPlay.score(150, 2, 100, 6), "ping costs");
    assertTrue(SplitPlay.score(150, 2, 3, 6) < SplitPlay.score(150, 2, 30, 6), "too little bandwidth costs");
    // With no history a score of 8 expects 50. A recorded 80 is used as is. A recorded 97 gives
    // the estimate 625, and a score of 1 with 99 recorded gives 100.
    assertEquals(50.0, SplitPlay.expected(8, Map.of(), "snes"), "from the processor score");
    assertEquals(80.0, SplitPlay.expected(100, Map.of("snes", 80), "snes"), "played below 95 %: as played");
    assertEquals(625.0, SplitPlay.expected(100, Map.of("snes", 97), "snes"), "played at full speed: the estimate");
    assertEquals(100.0, SplitPlay.expected(1, Map.of("snes", 99), "snes"));
  }

  @Test void longUtf8NoticesSurvivePackingAndUnpacking() throws Exception {
    var split = new SplitPlay(new Config(dir), null, games(null, dir));
    // 1000 characters, several of them two or three bytes in UTF-8, so the line is far longer in
    // bytes than in characters.
    String notice = "Ünïcödé ♪ ".repeat(100);
    var core = new ByteArrayOutputStream();
    var coreOut = new DataOutputStream(core);
    // Core stream: 'N' with the notice line, then 'F' with width 2, height 1, aspect 2.0 and eight
    // bytes for the 2 by 1 frame.
    coreOut.write('N');
    coreOut.write((notice + "\n").getBytes(StandardCharsets.UTF_8));
    coreOut.write('F');
    coreOut.writeInt(2);
    coreOut.writeInt(1);
    coreOut.writeFloat(2f);
    coreOut.write(new byte[] {0, 1, 2, 3, 0, 4, 5, 6});
    var wire = new ByteArrayOutputStream();
    split.pack(new DataInputStream(new ByteArrayInputStream(core.toByteArray())), new DataOutputStream(wire), "gb");
    var back = new ByteArrayOutputStream();
    SplitPlay.unpackStream(new DataInputStream(new ByteArrayInputStream(wire.toByteArray())), new DataOutputStream(back), null);
    // ISO_8859_1 maps each byte to one character, so this compares the streams byte for byte.
    assertEquals(new String(core.toByteArray(), StandardCharsets.ISO_8859_1), new String(back.toByteArray(), StandardCharsets.ISO_8859_1));
  }
}
