/*
 * Writes a backup archive of the data to a chosen folder with a SHA-256 sidecar, checks such
 * archives, and schedules then applies a restore or factory reset. Scheduling creates a marker
 * file beside the home folder. applyPending later reads that marker, builds a replacement home in
 * a staging sibling, swaps it in by renames and erases the old data. verify runs at backup, when a
 * restore is scheduled and again just before it is applied, so an archive changed in between is
 * rejected.
 */
package pritalio.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Verified USB backup, restore and factory-reset operations for demo devices. */
public final class DemoDevice {

    private static final String ZIP_NAME = "WII-UU-demo-backup.zip";
    /**
     * Must equal the marker DataTransfer writes at the end of every archive.
     */
    private static final String DONE = ".pritalio-transfer-complete";

    private DemoDevice() {}

    public static Path archive(Path folder) {
        return folder.resolve(ZIP_NAME);
    }

    public static Path checksum(Path archive) {
        // The sidecar for "WII-UU-demo-backup.zip" is "WII-UU-demo-backup.zip.sha256" in the same
        // folder.
        return archive.resolveSibling(archive.getFileName() + ".sha256");
    }

    private static Path pending(Path home) {
        // The marker sits beside home, not inside it, so swapping home neither moves nor deletes
        // it; home /x/pritalio gives /x/.pritalio.demo-operation.
        Path absolute = home.toAbsolutePath().normalize();
        return absolute.resolveSibling("." + absolute.getFileName() + ".demo-operation");
    }

    private static String digest(Path path) throws IOException {
        try {
            // Reads in 64 KiB chunks and returns 64 lowercase hex characters, the same form the
            // sidecar check expects.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(path)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
    }

    public static void verify(Path archive) throws IOException {
        if (!Files.isRegularFile(archive) || !Files.isRegularFile(checksum(archive)))
            throw new IOException("Backup ZIP or its checksum file is missing.");
        // strip removes the newline that backup writes after the hash.
        String expected = Files.readString(checksum(archive), StandardCharsets.UTF_8).strip();
        // A malformed sidecar fails the format check before the archive is hashed.
        if (!expected.matches("[a-f0-9]{64}")
                || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                        digest(archive).getBytes(StandardCharsets.US_ASCII)))
            throw new IOException("USB backup checksum does not match. Reset cancelled.");
        long entries = 0;
        boolean complete = false;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                entries++;
                // Caps how many entries a single archive may make this loop read.
                if (entries > 200_000) throw new IOException("Backup contains too many entries.");
                safeName(e.getName());
                if (DONE.equals(e.getName()) && !e.isDirectory()) complete = true;
                // Reading each entry to its end lets ZipInputStream check the entry's data against
                // its CRC.
                zip.transferTo(OutputStream.nullOutputStream());
                zip.closeEntry();
            }
        }
        // A marker with no other entry counts as incomplete.
        if (!complete || entries < 2) throw new IOException("Backup is incomplete.");
    }

    private static Path safeName(String entry) throws IOException {
        // Rejects blank, absolute, backslash and colon names, and names that normalize to "." or
        // start with "..", such as "a/../..".
        if (entry.isBlank() || entry.startsWith("/") || entry.indexOf('\\') >= 0
                || entry.indexOf(':') >= 0) throw new IOException("Unsafe ZIP entry: " + entry);
        Path p = Path.of(entry).normalize();
        if (p.isAbsolute() || p.startsWith("..") || p.toString().equals("."))
            throw new IOException("Unsafe ZIP entry: " + entry);
        return p;
    }

    /** Write a verified complete library/settings backup and return the archive path. */
    public static Path backup(Config config, Path destinationFolder) throws IOException {
        // toRealPath throws if the folder does not exist.
        Path folder = destinationFolder.toRealPath();
        if (!Files.isDirectory(folder) || !Files.isWritable(folder))
            throw new IOException("USB destination is not a writable directory.");
        Path home = config.home().toAbsolutePath().normalize();
        Path rom = config.romBase().toAbsolutePath().normalize();
        // Keeps the archive out of the trees being archived and out of any folder that contains
        // them.
        if (folder.startsWith(home) || folder.startsWith(rom) || home.startsWith(folder)
                || rom.startsWith(folder))
            throw new IOException("Choose a separate USB folder, not the WII-UU or ROM directory.");
        Path archive = archive(folder);
        if (Files.exists(archive) || Files.exists(checksum(archive)))
            throw new IOException("A backup already exists in that folder. Choose another folder to avoid overwriting it.");
        // The archive is written under a temporary name in the same folder, so the final name
        // appears only once writing is complete.
        Path tmp = Files.createTempFile(folder, ".pritalio-demo-", ".partial");
        try {
            // sendFull keeps root device-secret files out of the backup; closing the stream before
            // hashing makes sure every byte is on disk.
            try (OutputStream out = Files.newOutputStream(tmp)) { DataTransfer.sendFull(config, out); }
            String hash = digest(tmp);
            Files.move(tmp, archive);
            // CREATE_NEW fails if a sidecar has appeared since the earlier check.
            Files.writeString(checksum(archive), hash + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW);
            // Reads the written copy back from disk, checking both the hash and the entries.
            verify(archive);
            return archive;
        } catch (IOException e) {
            Files.deleteIfExists(tmp);
            Files.deleteIfExists(archive);
            Files.deleteIfExists(checksum(archive));
            throw e;
        }
    }

    /** Schedule a factory reset, applied by {@link #applyPending}. */
    public static void scheduleReset(Config config) throws IOException {
        // Gives a clear message up front; the CREATE_NEW in writePending also refuses an existing
        // marker.
        if (Files.exists(pending(config.home()))) throw new IOException("A demo operation is already scheduled.");
        writePending(config.home(), "reset", null);
    }

    /** Schedule restore of {@code archive} after verifying it. */
    public static void scheduleRestore(Config config, Path archive) throws IOException {
        verify(archive);
        if (Files.exists(pending(config.home()))) throw new IOException("A demo operation is already scheduled.");
        // Stores the real path so applyPending opens the same file even if a relative path or link
        // was given.
        Path real = archive.toRealPath();
        // An archive inside home would be moved aside and erased during the swap.
        if (real.startsWith(config.home().toAbsolutePath().normalize()))
            throw new IOException("Backup must be outside the WII-UU data directory.");
        writePending(config.home(), "restore", real);
    }

    private static void writePending(Path home, String mode, Path archive) throws IOException {
        // The marker holds exactly two lines, the mode and the archive path, which is empty for a
        // reset, as in "reset\n\n".
        Files.writeString(pending(home), mode + "\n" + (archive == null ? "" : archive.toAbsolutePath())
                + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
    }

    /** Apply the single pending operation. */
    public static void applyPending(Path home) throws IOException {
        // Does nothing when no marker exists.
        Path marker = pending(home);
        if (!Files.exists(marker)) return;
        List<String> lines = Files.readAllLines(marker, StandardCharsets.UTF_8);
        if (lines.size() != 2 || !List.of("reset", "restore").contains(lines.get(0)))
            throw new IOException("Invalid demo operation marker");
        Path archive = null;
        if ("restore".equals(lines.get(0))) {
            if (lines.get(1).isBlank()) throw new IOException("Restore requires a USB backup.");
            archive = Path.of(lines.get(1));
            // Checked again because the archive may have changed since it was scheduled.
            verify(archive);
        }
        Path target = home.toAbsolutePath().normalize();
        Path parent = target.getParent();
        if (parent == null || !Files.isDirectory(parent)) throw new IOException("Invalid data directory");
        // Staging beside home keeps the later moves as renames within one directory.
        Path staging = Files.createTempDirectory(parent, ".pritalio-demo-stage-");
        Path old = null;
        try {
            if (lines.get(0).equals("restore")) {
                try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
                    for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                        Path relative = safeName(e.getName());
                        // Re-import must earn its own completion marker.
                        if (relative.toString().equals(DONE)) continue;
                        Path output = staging.resolve(relative).normalize();
                        // A second guard after resolving, on top of the checks in safeName.
                        if (!output.startsWith(staging)) throw new IOException("Invalid restore path");
                        if (e.isDirectory()) Files.createDirectories(output);
                        else {
                            Files.createDirectories(output.getParent());
                            // A duplicate file name throws here, before the current data has been
                            // touched.
                            Files.copy(zip, output);
                        }
                        zip.closeEntry();
                    }
                }
                // A restored snapshot belongs to this device/folder now.
                Config staged = new Config(staging);
                // Points at the final home name rather than staging, because staging is renamed to
                // target.
                staged.set("roms.base", target.resolve("migrated-roms").toString());
                for (GameSystem s : Systems.ALL) staged.set("system." + s.id() + ".romdir", null);
                staged.saveChecked();
            } else {
                // A reset starts from an empty library on the stable update channel.
                Files.createDirectories(staging.resolve("migrated-roms"));
                Config staged = new Config(staging);
                staged.set("roms.base", target.resolve("migrated-roms").toString());
                staged.set("update.channel", "stable");
                staged.saveChecked();
            }
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                // Reserve a unique sibling name, then move the current data aside.
                old = Files.createTempDirectory(parent, ".pritalio-demo-old-");
                Files.delete(old);
                Files.move(target, old);
            }
            // If the swap fails, the old data is moved back so home is not left missing, and old
            // is cleared so it is not erased.
            try { Files.move(staging, target); }
            catch (IOException e) {
                if (old != null) Files.move(old, target);
                old = null;
                throw e;
            }
            // The marker is removed only after the swap succeeds; an earlier failure leaves it in
            // place, so the next call tries the operation again.
            Files.deleteIfExists(marker);
            if (old != null) eraseTree(old);
        } finally {
            // After a successful swap staging no longer exists.
            if (Files.exists(staging)) eraseTree(staging);
        }
    }

    /**
     * Deletes files first, then each directory after its contents; errors from listing a directory
     * are rethrown.
     */
    private static void eraseTree(Path root) throws IOException {
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
                Files.delete(f); return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
                if (e != null) throw e;
                Files.delete(d); return FileVisitResult.CONTINUE;
            }
        });
    }
}
