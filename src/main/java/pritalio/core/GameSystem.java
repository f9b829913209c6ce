package pritalio.core;

import java.util.List;

/**
 * One emulated system: its id in settings and folders, the name players see, the ROM file
 * extensions the library takes (lower case, without the dot), and its RetroAchievements console id.
 */
public record GameSystem(String id, String name, List<String> extensions, int raConsole) {
}
