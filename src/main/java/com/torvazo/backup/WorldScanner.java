package com.torvazo.backup;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.List;
import java.util.stream.Stream;

/**
 * Finds the files of a world folder that a backup takes.
 */
public class WorldScanner {

    /**
     * Every regular file under worldDir, in path order, except those whose file name matches one
     * of the glob patterns, such as "session.lock" or "*.tmp".
     */
    public static List<Path> scanWorld(Path worldDir, List<String> excludePatterns) throws IOException {
        List<PathMatcher> excludes = excludePatterns.stream()
                .map(pattern -> FileSystems.getDefault().getPathMatcher("glob:" + pattern))
                .toList();
        try (Stream<Path> stream = Files.walk(worldDir)) {
            return stream.filter(Files::isRegularFile)
                    .filter(p -> excludes.stream().noneMatch(m -> m.matches(p.getFileName())))
                    .sorted()
                    .toList();
        }
    }

    public static long calculateTotalSize(List<Path> files) throws IOException {
        long total = 0;
        for (Path file : files) {
            total += Files.size(file);
        }
        return total;
    }

    /**
     * Keeps the region files (.mca).
     */
    public static List<Path> getRegionFiles(List<Path> files) {
        return files.stream().filter(p -> p.getFileName().toString().endsWith(".mca")).toList();
    }
}
