package com.example.pregen;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.class_2794;
import net.minecraft.class_2806;
import net.minecraft.class_2919;
import net.minecraft.class_3754;
import net.minecraft.class_5817;
import net.minecraft.class_6350;
import net.minecraft.class_6568;
import net.minecraft.class_6582;
import net.minecraft.class_6955;

import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.ClassInfo;

/**
 * Decides which terrain paths may be used. Compatibility beats speed: if another mod mixes into
 * code that one of our fast paths reimplements, that fast path steps aside so the other mod's
 * changes are not lost.
 */
public final class WorldgenCompat {

    private static final String OWN_MIXIN_CONFIG = "pregen.mixins.json";

    /** Why the fused terrain path was chosen or rejected. */
    public record TerrainChoice(boolean fused, String reason) {}

    private WorldgenCompat() {}

    static TerrainChoice chooseTerrainPath(class_2794 generator, PreGenConfig.TerrainPipeline setting) {
        if (setting == PreGenConfig.TerrainPipeline.VANILLA)
            return new TerrainChoice(false, "terrain_pipeline=vanilla in config");
        if (!(generator instanceof class_3754))
            return new TerrainChoice(false,
                    "generator " + generator.getClass().getName() + " is not noise-based");
        if (setting == PreGenConfig.TerrainPipeline.FUSED)
            return new TerrainChoice(true, "terrain_pipeline=fused in config");
        // auto: only the plain vanilla noise generator, and only if no other mod mixes into the
        // generator or the chunk status classes.
        if (generator.getClass() != class_3754.class)
            return new TerrainChoice(false, "custom generator " + generator.getClass().getName());
        Set<String> foreign = new TreeSet<>(foreignMixinConfigs(class_3754.class));
        foreign.addAll(foreignMixinConfigs(class_2806.class));
        if (!foreign.isEmpty())
            return new TerrainChoice(false, "other mods modify terrain generation " + foreign);
        return new TerrainChoice(true, "vanilla noise generator without other generator mixins");
    }

    private static volatile Boolean aquiferOptimizationAllowed;
    private static volatile Boolean fastNoiseFillAllowed;
    private static volatile List<String> featurePlacementMixins;

    /** Configs besides ours that still permit the fast terrain-noise fill. */
    private static final Set<String> FILL_NEUTRAL_CONFIGS = Set.of(
            "fabric-biome-api-v1.mixins.json");

    /**
     * Does the cell-skipping terrain fill apply? Refused as soon as any other mod's mixin targets
     * one of the terrain-noise classes it depends on; the decision is computed once and logged.
     */
    public static boolean fastNoiseFillAllowed() {
        Boolean allowed = fastNoiseFillAllowed;
        if (allowed == null) {
            Set<String> foreign = new TreeSet<>();
            for (Class<?> target : List.of(class_3754.class, class_6568.class, class_6568.class_5917.class,
                    class_6350.class_5832.class, class_5817.class, class_6955.class, class_6582.class))
                foreign.addAll(foreignMixinConfigs(target));
            foreign.removeAll(FILL_NEUTRAL_CONFIGS);
            allowed = foreign.isEmpty();
            if (!allowed)
                PreGenMod.LOGGER.info("[PreGen] Cell-skipping terrain fill disabled: other mods modify terrain noise {}", foreign);
            fastNoiseFillAllowed = allowed;
        }
        return allowed;
    }

    /**
     * Does the aquifer shortcut apply? Refused when any other mod's mixin targets the aquifer
     * class; computed once and logged.
     */
    public static boolean aquiferOptimizationAllowed() {
        Boolean allowed = aquiferOptimizationAllowed;
        if (allowed == null) {
            List<String> foreign = foreignMixinConfigs(class_6350.class_5832.class);
            allowed = foreign.isEmpty();
            if (!allowed)
                PreGenMod.LOGGER.info("[PreGen] Aquifer shortcut disabled: other mods modify aquifers {}", foreign);
            aquiferOptimizationAllowed = allowed;
        }
        return allowed;
    }

    /**
     * Which configs other than ours carry a mixin on the chunk generator or the world-gen random
     * whose annotations name one of the feature-placement methods ({@code applyBiomeDecoration},
     * {@code setFeatureSeed})? Pure query, computed once: the caller decides what a non-empty
     * answer means.
     */
    public static List<String> featurePlacementMixins() {
        List<String> found = featurePlacementMixins;
        if (found == null) {
            Set<String> configs = new TreeSet<>();
            for (Class<?> target : List.of(class_2794.class, class_2919.class))
                try {
                    ClassInfo info = ClassInfo.forName(target.getName().replace('.', '/'));
                    for (Object registered : (Set<?>) registeredMixins().get(info)) {
                        IMixinInfo mixin = (IMixinInfo) registered;
                        String config = mixin.getConfig().getName();
                        if (OWN_MIXIN_CONFIG.equals(config)) continue;
                        if (touchesFeaturePlacement(mixin)) configs.add(config);
                    }
                } catch (Throwable failure) {
                    configs.add("unknown (" + failure.getClass().getSimpleName() + ")");
                }
            found = List.copyOf(configs);
            featurePlacementMixins = found;
        }
        return found;
    }

    /** Feature-placement method names, by mapped, intermediary and SRG name. */
    private static final Set<String> FEATURE_PLACEMENT_METHODS = Set.of("applyBiomeDecoration", "method_12102", "m_213609_",
            "setFeatureSeed", "method_12664", "m_190064_");

    private static boolean touchesFeaturePlacement(IMixinInfo mixin) {
        ClassNode node = mixin.getClassNode(0);
        for (MethodNode method : node.methods) {
            for (List<AnnotationNode> annotations : Arrays.asList(
                    method.visibleAnnotations, method.invisibleAnnotations)) {
                if (annotations == null) continue;
                for (AnnotationNode annotation : annotations)
                    if (mentionsFeaturePlacement(annotation.values)) return true;
            }
        }
        return false;
    }

    private static boolean mentionsFeaturePlacement(Object value) {
        if (value instanceof String text) {
            // Method names appear bare, as the start of a name-plus-descriptor, or after the
            // owner in a full method reference.
            for (String name : FEATURE_PLACEMENT_METHODS)
                if (text.equals(name) || text.startsWith(name + "(") || text.contains(";" + name + "("))
                    return true;
            return false;
        }
        if (value instanceof AnnotationNode nested) return mentionsFeaturePlacement(nested.values);
        if (value instanceof List<?> list) {
            for (Object element : list) if (mentionsFeaturePlacement(element)) return true;
        }
        return false;
    }

    /** Mixin configs (other than ours) applying to a class. */
    static List<String> foreignMixinConfigs(Class<?> target) {
        List<String> configs = new ArrayList<>();
        try {
            for (String config : allMixinConfigs(target))
                if (!OWN_MIXIN_CONFIG.equals(config) && !configs.contains(config)) configs.add(config);
        } catch (Throwable failure) {
            // Unknown is not safe: refuse the same way a foreign config would.
            configs.add("unknown (" + failure.getClass().getSimpleName() + ")");
        }
        return configs;
    }

    /** Mixin configs applying to a class, our own config included. */
    static List<String> allMixinConfigs(Class<?> target) throws ReflectiveOperationException {
        ClassInfo info = ClassInfo.forName(target.getName().replace('.', '/'));
        List<String> configs = new ArrayList<>();
        for (Object mixin : (Set<?>) registeredMixins().get(info)) {
            String config = ((IMixinInfo) mixin).getConfig().getName();
            if (!configs.contains(config)) configs.add(config);
        }
        return configs;
    }

    private static Field registeredMixins() throws NoSuchFieldException {
        Field field = ClassInfo.class.getDeclaredField("mixins");
        field.setAccessible(true);
        return field;
    }
}
