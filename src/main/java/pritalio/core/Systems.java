/*
 * Holds the fixed list of game systems in the order given, each with an id, a display name, the
 * file extensions it accepts and a number.
 */
package pritalio.core;

import java.util.List;

/** Every system WII-UU can play, in menu order. */
public final class Systems {
    private Systems() {}

    /**
     * List.of makes this list immutable and keeps its order. An extension can belong to more than
     * one system: zip belongs to most, cue and chd to both ps1 and saturn, and pbp to ps1 and psp.
     * An extension alone therefore doesn't pick a system.
     */
    public static final List<GameSystem> ALL = List.of(
            new GameSystem("nes", "Nintendo Entertainment System", List.of("nes", "fds", "unf", "zip"), 7),
            new GameSystem("snes", "Super Nintendo", List.of("sfc", "smc", "zip"), 3),
            new GameSystem("gb", "Game Boy", List.of("gb", "zip"), 4),
            new GameSystem("gbc", "Game Boy Color", List.of("gbc", "zip"), 6),
            new GameSystem("gba", "Game Boy Advance", List.of("gba", "zip"), 5),
            new GameSystem("sms", "Master System", List.of("sms", "zip"), 11),
            new GameSystem("gg", "Game Gear", List.of("gg", "zip"), 15),
            new GameSystem("genesis", "Mega Drive / Genesis", List.of("md", "gen", "bin", "smd", "zip"), 1),
            new GameSystem("pce", "PC Engine", List.of("pce", "zip"), 8),
            new GameSystem("ps1", "PlayStation", List.of("cue", "chd", "pbp", "m3u"), 12),
            new GameSystem("nds", "Nintendo DS", List.of("nds", "zip"), 18),
            new GameSystem("n64", "Nintendo 64", List.of("n64", "z64", "v64", "zip"), 2),
            new GameSystem("saturn", "Saturn", List.of("cue", "chd"), 39),
            new GameSystem("psp", "PlayStation Portable", List.of("iso", "cso", "pbp"), 41),
            new GameSystem("dreamcast", "Dreamcast", List.of("gdi", "cdi", "chd"), 40),
            new GameSystem("video", "Videos", List.of("mp4", "mkv", "webm", "mov", "avi"), 0));

}
