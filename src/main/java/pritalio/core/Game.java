package pritalio.core;

import java.nio.file.Path;

/** One ROM in the library: its system, its id (the file name, percent-encoded), the title shown, and its file. */
public record Game(GameSystem system, String id, String name, Path path) {
}
