package com.torvazo.compress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP 压缩器。
 *
 * <p>提供 {@link #gzipFile(Path, Path)} 和 {@link #gunzipFile(Path, Path)} 两个方法，
 * 分别用于压缩和解压单个文件。</p>
 */
public class GzipCompressor {

    /**
     * 将源文件压缩为 GZIP 格式。
     *
     * @param sourceFile 源文件路径
     * @param targetFile 目标 .gz 文件路径（自动创建父目录）
     * @throws IOException 文件读写失败时抛出
     */
    public static void gzipFile(Path sourceFile, Path targetFile) throws IOException {
        // targetFile must have a parent component. Missing directories are created first.
        Files.createDirectories(targetFile.getParent());
        // An existing target is truncated and overwritten. Closing the gzip stream writes its
        // trailer, so the file is only complete after the try block ends.
        try (InputStream in = Files.newInputStream(sourceFile);
             GZIPOutputStream gzos = new GZIPOutputStream(Files.newOutputStream(targetFile))) {
            in.transferTo(gzos);
        }
    }

    /**
     * 将 GZIP 压缩文件解压到目标路径。
     *
     * @param gzFile    源 .gz 文件路径
     * @param targetFile 解压后的目标文件路径
     * @throws IOException 文件读写失败时抛出
     */
    public static void gunzipFile(Path gzFile, Path targetFile) throws IOException {
        // An existing target file is overwritten with the decompressed bytes.
        Files.createDirectories(targetFile.getParent());
        try (GZIPInputStream gzis = new GZIPInputStream(Files.newInputStream(gzFile));
             OutputStream out = Files.newOutputStream(targetFile)) {
            gzis.transferTo(out);
        }
    }
}
