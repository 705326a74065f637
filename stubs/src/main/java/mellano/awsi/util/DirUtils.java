/* Stand-in for the maker's library mellano.awsi.util (not the real product): written from how AIF calls it. */
package mellano.awsi.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * File and directory operations.
 */
public class DirUtils {

    /**
     * Copies a file, or a directory with everything in it, into the target directory (created if needed),
     * under the same name; existing files are replaced.
     */
    public static void copy(File source, File targetDir) throws IOException {
        if (!source.exists()) {
            throw new IOException("no such file: " + source);
        }
        Files.createDirectories(targetDir.toPath());
        Path from = source.toPath();
        Path to = targetDir.toPath().resolve(source.getName());
        if (!source.isDirectory()) {
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(from)) {
            paths = walk.collect(Collectors.toList());
        }
        for (Path p : paths) {
            Path target = to.resolve(from.relativize(p).toString());
            if (Files.isDirectory(p)) {
                Files.createDirectories(target);
            } else {
                Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Copies the file into the directory (created if needed) under the same name. */
    public static void copyFileInto(String file, String dir) throws IOException {
        File source = new File(file);
        if (!source.isFile()) {
            throw new IOException("no such file: " + file);
        }
        copy(source, new File(dir));
    }

    /** Deletes the file, or the directory with everything in it; nothing happens when it doesn't exist. */
    public static void rm(File file) throws IOException {
        Path root = file.toPath();
        if (!Files.exists(root, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path p, BasicFileAttributes attrs) throws IOException {
                Files.delete(p);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                if (e != null) {
                    throw e;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Creates a new, empty directory whose name starts with the prefix, inside parent
     * (created if needed; the system temporary directory when parent is null).
     */
    public static File getTmpDir(File parent, String prefix) {
        try {
            if (parent == null) {
                return Files.createTempDirectory(prefix).toFile();
            }
            Files.createDirectories(parent.toPath());
            return Files.createTempDirectory(parent.toPath(), prefix).toFile();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot create a temporary directory " + prefix, e);
        }
    }
}
