/*
 * Waits, per world, for the chunk storage worker to finish pending writes so that files on disk
 * are complete. For each level, flushChunkIO reads a field named "worker" or, failing that,
 * "storageWorker" from the chunk map by reflection. It then calls completeAll(true), or
 * synchronize(true) if that method is absent, and waits up to 30 seconds on the returned future. A
 * level with no matching field or method is skipped quietly. Any exception is caught at the top
 * loop and only logged as a warning. isC2MEPresent caches the loader check in a static field.
 */
package com.torvazo.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * C2ME 兼容性模块。
 *
 * <p>通过反射等待各世界的 chunk I/O worker 完成写入，
 * 确保磁盘文件完整一致。找不到相应字段或方法时直接跳过。</p>
 */
public class C2MECompat {

    private static final Logger LOGGER = LoggerFactory.getLogger("AposaBackup");

    /**
     * Null until the first isC2MEPresent call, which stores the loader result here for later
     * calls.
     */
    private static Boolean c2mePresent = null;

    /**
     * 检测 C2ME 是否加载。
     */
    public static boolean isC2MEPresent() {
        if (c2mePresent == null) {
            c2mePresent = FabricLoader.getInstance().isModLoaded("c2me");
        }
        return c2mePresent;
    }

    /**
     * 对所有世界发起 chunk I/O flush，等待后台写入完成。
     *
     * @param server Minecraft 服务器实例
     */
    public static void flushChunkIO(MinecraftServer server) {
        try {
            for (ServerLevel level : server.getAllLevels()) {
                flushLevelIO(level);
            }
        } catch (Exception e) {
            LOGGER.warn("C2ME chunk I/O flush failed (non-fatal): {}", e.getMessage());
        }
    }

    /**
     * 尝试对单个 ServerLevel 发起 chunk I/O flush。
     * 通过反射访问内部 API，任何错误均为 non-fatal。
     */
    private static void flushLevelIO(ServerLevel level) throws Exception {
        // 获取 ChunkMap 实例
        Object chunkMap = level.getChunkSource().chunkMap;

        // 按候选名称查找 worker 字段
        Field workerField = findField(chunkMap.getClass(), "worker");
        // Second candidate name, tried only when "worker" is found nowhere in the chunk map's
        // class chain.
        if (workerField == null) {
            workerField = findField(chunkMap.getClass(), "storageWorker");
        }
        if (workerField == null) {
            // 未找到 worker 字段，跳过
            return;
        }

        // getDeclaredField also returns private fields, so access must be opened before reading.
        workerField.setAccessible(true);
        Object ioWorker = workerField.get(chunkMap);
        if (ioWorker == null) {
            return;
        }

        // 尝试调用 completeAll() 或 synchronize() 等方法
        try {
            // getMethod finds only public methods, inherited ones included; when it is absent, the
            // NoSuchMethodException leads to the synchronize fallback.
            Method completeAll = ioWorker.getClass().getMethod("completeAll", boolean.class);
            CompletableFuture<?> future = (CompletableFuture<?>) completeAll.invoke(ioWorker, true);
            if (future != null) {
                // If writes take longer than 30 seconds, get throws TimeoutException, which leaves
                // this method and is logged as non-fatal by flushChunkIO.
                future.get(30, TimeUnit.SECONDS);
            }
        } catch (NoSuchMethodException e) {
            // 备选方案: 尝试 synchronize
            try {
                Method sync = ioWorker.getClass().getMethod("synchronize", boolean.class);
                CompletableFuture<?> future = (CompletableFuture<?>) sync.invoke(ioWorker, true);
                if (future != null) {
                    future.get(30, TimeUnit.SECONDS);
                }
            } catch (NoSuchMethodException ignored) {
                // 均无，不处理
            }
        }
    }

    /**
     * 在类层级中查找字段 (包含父类)。
     */
    private static Field findField(Class<?> clazz, String name) {
        Class<?> current = clazz;
        // Walks up the superclasses. For example, a field declared on a parent of the runtime
        // class fails at the first level and is found one step up. After Object, the loop ends
        // with null.
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                current = current.getSuperclass();
            }
        }
        return null;
    }
}
