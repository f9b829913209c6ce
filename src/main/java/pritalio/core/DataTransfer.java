/*
 * Moves the data root and its ROM library into a new folder, either by a local copy or from a
 * peer's ZIP stream. Both paths check the requested folder with target(), then let install() fill
 * a hidden temporary sibling, rewrite its config, rename it into place and select it as home.
 * visit() walks the data root and the ROM base into one name space, with the library under
 * "migrated-roms", and hands each entry to a sink that copies or zips it. Every archive ends with
 * a completion marker entry, and receive rejects a stream that lacks it.
 */
package pritalio.core;

import java.io.EOFException;
import java.io.File;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Transactional local and peer WII-UU data transfer helpers. */
public final class DataTransfer {

    /**
     * Folder name the ROM base takes inside copied trees and archives; install always points
     * roms.base at this folder under the new home.
     */
    private static final String LIBRARY = "migrated-roms";
    /**
     * Top-level folder that the data-root walk always skips and that receive never accepts from a
     * peer.
     */
    private static final String CUSTOM = "migrated-custom-roms";
    /**
     * Empty entry written last in every archive; receive treats a stream as complete only once it
     * sees it, and tree never sends a real file with this name.
     */
    private static final String COMPLETE = ".pritalio-transfer-complete";

    private DataTransfer() {}

    /** Copy the active data root, including the library, to a new folder and switch to it. */
    public static void relocate(Config config, Path destination) throws IOException {
        // target() rejects a PRITALIO_HOME override and any existing name before anything is copied.
        Path target = target(destination);
        // Copying into the current home or ROM base would make the walk see its own output; real
        // paths are compared so a link cannot hide the overlap.
        if (target.startsWith(config.home().toRealPath()) || inside(target, config.romBase())) {
            throw new IOException("Choose a destination outside the current data and ROM folders.");
        }
        for (GameSystem s : Systems.ALL)
            if (inside(target, config.romDir(s)))
                throw new IOException("Choose a destination outside the current ROM folders.");
        // Passing false keeps peer.id and the per-system ROM folders, so only roms.base is
        // rewritten; directories reach the sink before their files because preVisitDirectory runs
        // first.
        install(target, false, staging -> visit(config, false, (file, relative, directory) -> {
            Path dest = staging.resolve(relative);
            if (directory) Files.createDirectories(dest);
            else Files.copy(file, dest, StandardCopyOption.COPY_ATTRIBUTES);
        }));
    }

    /**
     * Returns false for a root that does not exist, since toRealPath would throw on it.
     */
    private static boolean inside(Path path, Path root) throws IOException {
        return Files.exists(root) && path.startsWith(root.toRealPath());
    }

    /** Stream a complete peer-to-peer archive. */
    public static void send(Config config, OutputStream out) throws IOException {
        sendArchive(config, out, true);
    }

    /** Stream a complete portable archive. Device-secret files stay local. */
    public static void sendFull(Config config, OutputStream out) throws IOException {
        sendArchive(config, out, false);
    }

    /**
     * With network true, peer lists, custom ROMs and runtime or binary folders are left out of the
     * data root; the library is never filtered.
     */
    private static void sendArchive(Config config, OutputStream out, boolean network) throws IOException {
        // Do not close the caller's stream from the ZIP writer; the caller owns its lifecycle.
        try (ZipOutputStream zip = new ZipOutputStream(new FilterOutputStream(out) {
            // ZipOutputStream.close still finishes the archive and writes its central directory,
            // but this override only flushes and leaves the caller's stream open.
            @Override
            public void close() throws IOException {
                flush();
            }
        })) {
            zip.setLevel(Deflater.BEST_SPEED);
            visit(config, network, (file, relative, directory) -> {
                // A trailing slash marks directory entries so ZipEntry.isDirectory recognises them
                // on the receiving side.
                zip.putNextEntry(new ZipEntry(relative + (directory ? "/" : "")));
                if (!directory) Files.copy(file, zip);
                zip.closeEntry();
            });
            // Reached only if every entry was written; an exception from visit leaves the archive
            // without the marker.
            zip.putNextEntry(new ZipEntry(COMPLETE));
            zip.closeEntry();
        }
    }

    /** Receive a stream into an isolated empty directory, then switch Config to it. */
    public static void receive(InputStream in, Path destination) throws IOException {
        Path target = target(destination);
        // Passing true makes install drop the sender's peer.id and ROM folder settings.
        install(target, true, staging -> {
            boolean complete = false;
            try (ZipInputStream zip = new ZipInputStream(
                    new FilterInputStream(in) {
                        @Override
                        public void close() {
                            /* The caller owns the stream. */
                        }
                    })) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    String name = entry.getName();
                    // Entries after the marker are ignored, and the rest of the raw stream, such
                    // as the central directory, is read to its end.
                    if (COMPLETE.equals(name) && !entry.isDirectory()) {
                        complete = true;
                        zip.closeEntry();
                        in.transferTo(OutputStream.nullOutputStream());
                        break;
                    }
                    // Backslashes and colons are refused because on some file systems they act as
                    // separators or drive prefixes.
                    if (name.indexOf('\\') >= 0 || name.indexOf(':') >= 0)
                        throw new IOException("Invalid migration entry");
                    // Normalizing and then requiring a path strictly below staging rejects escapes
                    // such as "a/../../x" and entries that name staging itself.
                    Path out = staging.resolve(name).normalize();
                    if (!out.startsWith(staging) || out.equals(staging))
                        throw new IOException("Invalid migration entry");
                    // Entries that this device keeps local are never taken from a peer.
                    if (networkExcluded(staging.relativize(out).toString().replace(File.separatorChar, '/')))
                        continue;
                    if (entry.isDirectory()) Files.createDirectories(out);
                    else {
                        // Parents are created because a file may arrive before, or without, its
                        // directory entry.
                        Files.createDirectories(out.getParent());
                        // Without REPLACE_EXISTING a duplicate file entry throws, which aborts the
                        // whole transfer.
                        Files.copy(zip, out);
                    }
                }
            }
            // Do not make an interrupted/truncated stream look like a valid transfer.
            if (!complete) throw new EOFException("Transfer ended before all data arrived.");
        });
    }

    /**
     * Returns an absolute path whose parent is a real, existing directory and whose last name is
     * not yet taken.
     */
    private static Path target(Path requested) throws IOException {
        String fixed = System.getenv("PRITALIO_HOME");
        if (fixed != null && !fixed.isBlank())
            throw new IOException("Unset PRITALIO_HOME before changing the data location.");
        Path target = requested.toAbsolutePath().normalize();
        // A file-system root has no parent in which to create the staging folder.
        if (target.getParent() == null)
            throw new IOException("Choose a new folder inside the drive.");
        // Canonicalize an existing destination ancestor so a link in the path cannot
        // redirect the import to the current data or ROM store.
        target = target.getParent().toRealPath().resolve(target.getFileName());
        // NOFOLLOW_LINKS makes a dangling link with that name count as taken.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Choose a folder name that does not exist yet.");
        return target;
    }

    /**
     * If any step throws, the finally block deletes the staging tree; after a successful move
     * staging no longer exists, so nothing is deleted.
     */
    private static void install(Path target, boolean receive, StageWriter write) throws IOException {
        // Staging sits in target's parent, so the final move is a rename within one directory.
        Path staging = Files.createTempDirectory(target.getParent(), ".pritalio-transfer-");
        try {
            write.write(staging);
            Config staged = new Config(staging);
            if (receive) {
                // A migrated device is a new device; never retain the sender's identity or
                // local paths.
                staged.set("peer.id", null);
                for (GameSystem s : Systems.ALL) staged.set("system." + s.id() + ".romdir", null);
            }
            // For a target of /data/new this stores /data/new/migrated-roms, the final location
            // rather than the staging path.
            staged.set("roms.base", target.resolve(LIBRARY).toString());
            staged.saveChecked();
            // The move comes before selectHome so config only ever switches to a fully written
            // folder.
            Files.move(staging, target);
            Config.selectHome(target);
        } finally {
            if (Files.exists(staging))
                try (var deleting = Files.walk(staging)) {
                    // Reverse order lists children before their parents, so each directory is
                    // empty when it is deleted.
                    for (Path p : deleting.sorted(Comparator.reverseOrder()).toList())
                        Files.deleteIfExists(p);
                }
        }
    }

    /**
     * Data-root entries are named relative to home, and library entries are prefixed
     * "migrated-roms/"; custom holds the real paths of configured ROM folders that exist.
     */
    private static void visit(Config config, boolean network, EntrySink sink) throws IOException {
        // Custom ROM folders are intentionally outside the portable/network bundle.
        Set<Path> custom = new HashSet<>();
        for (GameSystem s : Systems.ALL) {
            String value = config.get("system." + s.id() + ".romdir", "");
            if (!value.isBlank() && Files.isDirectory(Path.of(value))) custom.add(Path.of(value).toRealPath());
        }
        tree(config.home(), "", network, custom, sink);
        // The library is walked with network false, so peer filtering never applies inside it.
        tree(config.romBase(), LIBRARY, false, custom, sink);
    }

    /**
     * Matching ignores case and covers each listed name plus everything below the listed folders,
     * so "Peers.Properties" is excluded too.
     */
    private static boolean networkExcluded(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.equals(CUSTOM) || lower.startsWith(CUSTOM + "/")
                || lower.equals("peers.properties")
                || lower.equals("peers.properties.tmp")
                // Bulky runtimes and per-device binaries are not sent to peers.
                || lower.equals("choccy/cores") || lower.startsWith("choccy/cores/")
                || lower.equals("choccy/jre") || lower.startsWith("choccy/jre/")
                || lower.equals("bin/cloudflared") || lower.startsWith("bin/cloudflared/");
    }

    private static void tree(Path root, String prefix, boolean network, Set<Path> custom, EntrySink sink)
            throws IOException {
        if (!Files.exists(root)) return;
        // Walking the real path makes directory paths comparable with the real paths in custom.
        Path real = root.toRealPath();
        Files.walkFileTree(real, new SimpleFileVisitor<>() {
            // The walked root maps to the prefix itself: "" for home and "migrated-roms" for the
            // library.
            private String name(Path path) {
                String rel = real.relativize(path).toString().replace(File.separatorChar, '/');
                return rel.isEmpty() ? prefix : (prefix.isEmpty() ? rel : prefix + "/" + rel);
            }

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // Configured ROM folders are skipped anywhere in either tree, including the
                // library root, but not when the home root itself is one.
                if (((!prefix.isEmpty() || !dir.equals(real)) && custom.contains(dir))) return FileVisitResult.SKIP_SUBTREE;
                String name = name(dir);
                // At the data root, scratch, library and custom-ROM folders are skipped;
                // the library is walked separately.
                if (prefix.isEmpty() && (name.equals("tmp") || name.equals(LIBRARY)
                        || name.equals(CUSTOM) || (network && networkExcluded(name))))
                    return FileVisitResult.SKIP_SUBTREE;
                // The home root has an empty name and produces no entry; the library root produces
                // a "migrated-roms" directory entry.
                if (!name.isEmpty()) sink.accept(dir, name, true);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                String name = name(file);
                // Root device-secret files never leave the device. A nested ROM named “gamepad-*.p12”
                // is still ordinary portable content and must not be omitted.
                if (attrs.isRegularFile() && !name.equals(COMPLETE)
                        && (!prefix.isEmpty() || !name.matches("gamepad-[^/]+\\.p12"))
                        && (!network || !networkExcluded(name)))
                    sink.accept(file, name, false);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Receives each walked path, its slash-separated name and whether it is a directory.
     */
    @FunctionalInterface private interface EntrySink {
        void accept(Path path, String name, boolean directory) throws IOException;
    }

    @FunctionalInterface private interface StageWriter {
        void write(Path staging) throws IOException;
    }
}
