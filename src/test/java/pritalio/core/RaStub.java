package pritalio.core;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/** Runs stubs/ra_server.py on the port the build points RaConnect at, with a game set for one ROM. */
public final class RaStub implements AutoCloseable {
  public static final int PORT = 18730;
  public final Path file;
  private final Process server;

  /** Users ann (password secret), one game with the given id and ROM md5, achievement 7 on 0xC002 = 1, 8 earned. */
  public RaStub(Path dir, int gameId, String md5) throws IOException, InterruptedException {
    file = dir.resolve("ra.json");
    Files.writeString(file, """
        {"users": {"ann": "secret"},
         "game": {"id": %d, "title": "Choccy Test", "console": 4, "md5": "%s",
                  "achievements": [{"id": 7, "title": "Press A", "description": "", "points": 5, "memaddr": "0xHc002=1"},
                                   {"id": 8, "title": "Press B", "description": "", "points": 10, "memaddr": "0xHc002=2"}]},
         "unlocks": {"ann": [8]}}
        """.formatted(gameId, md5));
    server = new ProcessBuilder("python3", "stubs/ra_server.py", Integer.toString(PORT), file.toString())
        .inheritIO().start();
    for (int tries = 0; ; tries++) {
      try (var probe = new Socket("127.0.0.1", PORT)) {
        return;
      } catch (IOException notYet) {
        if (tries > 100 || !server.isAlive()) throw notYet;
        Thread.sleep(50);
      }
    }
  }

  /** The achievements ann holds, as the stand-in keeps them. */
  public java.util.List<Integer> unlocks() throws IOException {
    var all = MiniJson.object(MiniJson.object(MiniJson.parse(Files.readString(file))).get("unlocks"));
    return MiniJson.array(all.get("ann")).stream().map(id -> MiniJson.number(id).intValue()).toList();
  }

  @Override public void close() throws InterruptedException {
    server.destroy();
    server.waitFor();
  }
}
