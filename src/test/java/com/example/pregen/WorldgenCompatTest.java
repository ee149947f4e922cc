/*
 * Checks how WorldgenCompat.chooseTerrainPath decides between the fused terrain path and the
 * vanilla one. The decision depends on the configured TerrainPipeline and on the generator's
 * class, and each refusal comes with a reason string whose wording the test fixes.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_2246;
import net.minecraft.class_2794;
import net.minecraft.class_3754;
import net.minecraft.class_5284;
import net.minecraft.class_5309;

import org.junit.jupiter.api.Test;

class WorldgenCompatTest {
    /**
     * Shared by the plain noise generator and ModdedGenerator, so the two differ only in their
     * class.
     */
    private static final class_5284 SETTINGS = new class_5284(new class_5309(-32, 128, 8), class_2246.STONE.method_9564());

    /** Another mod's generator built on the noise-based one. */
    private static final class ModdedGenerator extends class_3754 {
        /**
         * A subclass of class_3754, so the choice sees a class other than class_3754 itself.
         */
        ModdedGenerator() {
            super(1L, class_2246.STONE, class_2246.GRASS, 48, SETTINGS);
        }
    }

    @Test
    void chooseTerrainPathFollowsTheSettingAndTheGenerator() {
        class_3754 noise = new class_3754(1L, class_2246.STONE, class_2246.GRASS, 48, SETTINGS);
        class_2794 plain = new class_2794(1L, class_2246.NETHERRACK, class_2246.NETHERRACK, 40);

        // VANILLA in the config refuses whatever the generator is, and the reason names the config
        // setting.
        WorldgenCompat.TerrainChoice vanilla = WorldgenCompat.chooseTerrainPath(noise, PreGenConfig.TerrainPipeline.VANILLA);
        assertEquals(new WorldgenCompat.TerrainChoice(false, "terrain_pipeline=vanilla in config"), vanilla);

        // Even with FUSED requested, a class_2794 generator is refused, and the reason carries its
        // fully qualified class name.
        WorldgenCompat.TerrainChoice notNoise = WorldgenCompat.chooseTerrainPath(plain, PreGenConfig.TerrainPipeline.FUSED);
        assertFalse(notNoise.fused());
        assertEquals("generator net.minecraft.class_2794 is not noise-based", notNoise.reason());

        // FUSED accepts both class_3754 and a subclass of it.
        assertTrue(WorldgenCompat.chooseTerrainPath(noise, PreGenConfig.TerrainPipeline.FUSED).fused());
        assertTrue(WorldgenCompat.chooseTerrainPath(new ModdedGenerator(), PreGenConfig.TerrainPipeline.FUSED).fused());

        // AUTO, unlike FUSED, refuses the subclass and says it is a custom generator.
        WorldgenCompat.TerrainChoice modded = WorldgenCompat.chooseTerrainPath(new ModdedGenerator(), PreGenConfig.TerrainPipeline.AUTO);
        assertFalse(modded.fused());
        assertTrue(modded.reason().startsWith("custom generator "), modded.reason());

        // Without Mixin running, which configs touch the generator cannot be known: auto refuses and says why.
        WorldgenCompat.TerrainChoice unknown = WorldgenCompat.chooseTerrainPath(noise, PreGenConfig.TerrainPipeline.AUTO);
        assertFalse(unknown.fused());
        assertTrue(unknown.reason().startsWith("other mods modify terrain generation [unknown ("), unknown.reason());
    }
}
