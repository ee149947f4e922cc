/*
 * Fabric startup hook that hands the loader's config directory to the shared mod initialisation.
 */
package com.example.pregen.fabric;

import com.example.pregen.PreGenMod;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public class FabricEntrypoint implements ModInitializer {

    @Override
    public void onInitialize() {
        PreGenMod.init(FabricLoader.getInstance().getConfigDir());
    }
}
