package com.torvazo.compress;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * 压缩抽象接口。
 */
public interface Compressor {

    /**
     * 将指定文件列表压缩为一个归档文件。
     * 文件路径在归档中保持相对于 baseDir 的相对结构。
     *
     * @param files   待压缩的文件列表
     * @param baseDir 基准路径（归档中的相对路径基于此计算）
     * @param output  输出归档路径
     */
    void compress(List<Path> files, Path baseDir, Path output) throws IOException;

    /**
     * 从归档中解压到指定目录。
     *
     * @param archive 归档文件路径
     * @param target  解压目标目录
     */
    void decompress(Path archive, Path target) throws IOException;
}
