package net.fabricmc.loader.api;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Fabric's loader: knows the ids of the mods that the stand-in host loaded.
 */
public class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Set<String> mods = ConcurrentHashMap.newKeySet();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return mods.contains(id);
    }

    /**
     * For the stand-in host: records a mod that it loaded.
     */
    public void addMod(String id) {
        mods.add(id);
    }
}
