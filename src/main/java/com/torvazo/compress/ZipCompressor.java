package com.torvazo.compress;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * ZIP 压缩器: deflates at the level given, 0 (store) to 9 (smallest).
 */
public class ZipCompressor implements Compressor {

    private final int level;

    public ZipCompressor(int level) {
        this.level = level;
    }

    /**
     * Each file is stored under its path relative to baseDir, with '/' separators.
     */
    @Override
    public void compress(List<Path> files, Path baseDir, Path output) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(output))) {
            zip.setLevel(level);
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(baseDir.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }

    /**
     * Unpacks every entry under target, making folders as needed and overwriting existing files.
     */
    @Override
    public void decompress(Path archive, Path target) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                Path out = target.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
