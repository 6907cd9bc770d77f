package com.brarevio.sona;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The last good answer for each request path, one file each under directory/namespace. Paths and
 * namespaces become file names as their SHA-256 hex, so any text is a safe name.
 */
final class MetadataCache {
    private final File directory;
    private final File folder;

    MetadataCache(File directory, String namespace) {
        this.directory = directory;
        this.folder = new File(directory, name(namespace));
    }

    /**
     * Throws IOException when nothing was written for this path in this namespace.
     */
    String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(folder, name(path)).toPath()),
                StandardCharsets.UTF_8);
    }

    /**
     * The text goes to a temporary file first, then replaces the entry in one move, so a reader
     * never sees half a file.
     */
    void write(String path, String text) throws IOException {
        Files.createDirectories(folder.toPath());
        Path temporary = Files.createTempFile(folder.toPath(), "write", ".tmp");
        try {
            Files.write(temporary, text.getBytes(StandardCharsets.UTF_8));
            Files.move(temporary, new File(folder, name(path)).toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Removes every namespace under directory. Links are deleted, never followed.
     */
    void clearAll() throws IOException {
        if (!Files.isDirectory(directory.toPath())) return;
        Files.walkFileTree(directory.toPath(), new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override public FileVisitResult postVisitDirectory(Path dir, IOException failure)
                    throws IOException {
                if (failure != null) throw failure;
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static String name(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
