/*
 * Creates files and directories, using wide permissions on systems other than Windows, loads a
 * file as a stream or as Properties, and strips a leading slash from paths on Windows. newFile
 * creates any missing parent directories through newDirectories before creating the file itself.
 */
package com.fenvetix.msc.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;
import java.util.Set;

public class FileUtils {

    public static Charset CHAR_SET = Charset.forName("UTF-8");

    public static void newFile(Path path) throws IOException {
        // An existing path is left untouched, so calling this twice is harmless.
        if (!Files.exists(path)) {
            if (OSUtils.isWindows()) {
                Path parent = path.getParent();
                newDirectories(parent);
                Files.createFile(path);
            } else {
                Path parent = path.getParent();
                newDirectories(parent);
                // rw-rw-rw- is applied at creation; the process umask can still narrow the final
                // mode.
                Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-rw-rw-");
                Files.createFile(path, PosixFilePermissions.asFileAttribute(perms));
            }
        }
    }

    public static Path newFile(Path dir, String fileName) throws IOException {
        Path newFilePath = Paths.get(dir.toString(), fileName);
        newFile(newFilePath);
        return newFilePath;
    }

    public static void newDirectories(Path path) throws IOException {
        if (!Files.exists(path)) {
            if (OSUtils.isWindows()) {
                Files.createDirectories(path);
            } else {
                Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwxrwxrwx");
                Files.createDirectories(path, PosixFilePermissions.asFileAttribute(perms));
            }
        }
    }

    public static InputStream loadAsInputStream(Path path) throws IOException {
        return Files.newInputStream(path);
    }

    public static Properties loadAsProperties(Path path) throws IOException {
        InputStream ist = loadAsInputStream(path);
        Properties properties = new Properties();
        try {
            properties.load(ist);
        } finally {
            // The stream is closed in finally, whether load succeeds or throws.
            IOUtils.closeStream(ist);
        }
        return properties;
    }

    public static String formatPath(String filePath) {
        if (OSUtils.isWindows()) {
            // e.g. "/C:/data" becomes "C:/data" on Windows; other systems keep the path as given.
            if (filePath.startsWith("/")){
                filePath = filePath.substring(1);
            }
        }
        return filePath;
    }
}
