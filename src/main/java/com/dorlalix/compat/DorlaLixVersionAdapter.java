package com.dorlalix.compat;

import com.dorlalix.block.DisplayBlockEntity;

import java.util.ServiceLoader;

import net.minecraft.resources.Identifier;

/**
 * Interface for version-specific API differences between Minecraft versions.
 *
 * Implementations are looked up via ServiceLoader.
 */
public interface DorlaLixVersionAdapter {

    /**
     * Resolved once when the interface is first used; if no implementation is registered, that
     * first use fails with a RuntimeException rather than returning null, and only the first
     * provider found is used.
     */
    DorlaLixVersionAdapter INSTANCE = ServiceLoader.load(DorlaLixVersionAdapter.class)
            .findFirst()
            .orElseThrow(() -> new RuntimeException("No DorlaLixVersionAdapter found"));

    /**
     * Create a namespaced identifier.
     */
    Identifier createId(String namespace, String path);

    /**
     * Save DisplayBlockEntity custom data to the version-specific output format.
     *
     * @param be     The DisplayBlockEntity being saved
     * @param output The version-specific output
     */
    void saveDisplayBlockData(DisplayBlockEntity be, Object output);

    /**
     * Load DisplayBlockEntity custom data from the version-specific input format.
     *
     * @param be    The DisplayBlockEntity being loaded
     * @param input The version-specific input
     */
    void loadDisplayBlockData(DisplayBlockEntity be, Object input);
}
