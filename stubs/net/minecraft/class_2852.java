// Stand-in for the host (Minecraft): turns a chunk into its saved tag and back.
package net.minecraft;

import java.util.Map;

public final class class_2852 {
    private static final com.mojang.serialization.Codec<class_2841<class_2680>> BLOCK_STATES = class_2841.method_44343(
            class_2248.field_10651, class_2680.field_24734, class_2841.class_6563.field_34569,
            class_2246.field_10124.method_9564());

    private class_2852() {
    }

    /** The chunk a saved tag holds: a chunk of the running world when its status is full, else a generating one. */
    public static class_2791 read(class_3218 level, class_2487 tag) {
        class_2839 chunk = new class_2839(new class_1923(tag.method_10550("xPos"), tag.method_10550("zPos")),
                class_2843.field_12950, level, level.method_30349().method_30530(class_7924.field_41236), null);
        class_2806 status = class_2806.method_12168(tag.method_10558("Status"));
        chunk.method_12308(status != null ? status : class_2806.field_16423);
        class_2499 sections = tag.method_10554("sections", 10);
        for (int i = 0; i < sections.size(); i++) {
            class_2487 section = sections.method_10602(i);
            int index = chunk.method_31603(section.method_10571("Y"));
            if (index < 0 || index >= chunk.method_32890()) continue;
            class_2841<class_2680> states = BLOCK_STATES.parse(class_2509.field_11560, section.get("block_states"))
                    .result().orElseThrow(() -> new IllegalArgumentException("Unreadable section in " + chunk.method_12004()));
            // Only block states are read. The section's saved biomes are ignored and the fresh
            // section keeps its default biome, while Minecraft decodes the biomes entry too.
            chunk.method_12006()[index] = new class_2826(states, chunk.method_38259(index).method_38294());
        }
        class_2487 heightmaps = tag.method_10562("Heightmaps");
        for (class_2902.class_2903 type : class_2902.class_2903.values()) {
            if (heightmaps.method_10573(type.method_12605(), 12)) chunk.method_12037(type, heightmaps.method_10565(type.method_12605()));
        }
        class_2499 blockEntities = tag.method_10554("block_entities", 10);
        for (int i = 0; i < blockEntities.size(); i++) chunk.method_12042(blockEntities.method_10602(i));
        // Here a full chunk is returned as a class_2818 itself, where Minecraft wraps the loaded
        // chunk in its read-only generated-chunk view.
        return chunk.method_12009() == class_2806.field_12803 ? new class_2818(level, chunk, null) : chunk;
    }

    public static class_2487 method_12410(class_3218 level, class_2791 chunk) {
        class_2806 status = chunk instanceof class_2839 proto ? proto.method_12009() : class_2806.field_12803;
        class_2487 tag = new class_2487();
        tag.method_10569("DataVersion", class_155.method_16673().method_37912().method_38494());
        tag.method_10569("xPos", chunk.method_12004().field_9181);
        tag.method_10569("zPos", chunk.method_12004().field_9180);
        tag.method_10569("yPos", chunk.method_32891());
        tag.method_10566("Status", status.toString());
        tag.method_10556("isLightOn", status.method_12165(class_2806.field_12805));
        class_2499 sections = new class_2499();
        for (int i = 0; i < chunk.method_32890(); i++) {
            class_2487 section = new class_2487();
            section.method_10566("Y", (byte) chunk.method_31604(i));
            section.method_10566("block_states", BLOCK_STATES
                    .encodeStart(class_2509.field_11560, chunk.method_38259(i).method_12265()).result().orElseThrow());
            sections.add(section);
        }
        tag.method_10566("sections", sections);
        class_2487 heightmaps = new class_2487();
        for (Map.Entry<class_2902.class_2903, class_2902> entry : chunk.method_12011()) {
            if (entry.getKey().method_20454()) {
                heightmaps.method_10566(entry.getKey().method_12605(), new class_2501(entry.getValue().method_12598().clone()));
            }
        }
        tag.method_10566("Heightmaps", heightmaps);
        class_2499 blockEntities = new class_2499();
        for (class_2338 pos : chunk.method_12021()) {
            class_2487 pending = chunk.pendingBlockEntities.get(pos);
            class_2487 entity = pending != null ? pending.method_10553() : new class_2487();
            // Minecraft saves each block entity's own data, whereas this stub writes only a
            // placeholder id and position.
            if (pending == null) {
                entity.method_10566("id", "minecraft:block_entity");
                entity.method_10569("x", pos.method_10263());
                entity.method_10569("y", pos.method_10264());
                entity.method_10569("z", pos.method_10260());
            }
            blockEntities.add(entity);
        }
        tag.method_10566("block_entities", blockEntities);
        return tag;
    }
}
