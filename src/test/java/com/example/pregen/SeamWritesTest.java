/*
 * Tests SeamWrites, which collects block writes keyed by packed chunk position. route sorts the
 * writes by the target chunk's state. applyToSaved edits a stored chunk tag only where the
 * expected block is still present. finalFromStored reads a stored chunk back only when it is
 * minecraft:full, of this DataVersion, and readable. The helpers build stored tags of eight
 * sections from Y -2 and read single blocks back through the same BLOCK_STATE_CODEC.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_155;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2501;
import net.minecraft.class_2509;
import net.minecraft.class_2680;
import net.minecraft.class_2841;
import net.minecraft.class_2902;

import org.junit.jupiter.api.Test;

class SeamWritesTest {
    static final class_2680 AIR = class_2246.field_10124.method_9564();
    static final class_2680 STONE = class_2246.STONE.method_9564();
    static final class_2680 LEAVES = class_2246.LEAVES.method_9564();
    static final class_2680 LOG = class_2246.LOG.method_9564();

    static class_2841<class_2680> filled(class_2680 state) {
        // Builds a container holding the given state at every position.
        return new class_2841<>(class_2248.field_10651, state, class_2841.class_6563.field_34569);
    }

    /** A stored chunk: sections from Y -2 upwards, the first {@code stone} of them stone, the rest air. */
    static class_2487 stored(String status, int dataVersion, int stone) {
        class_2487 chunk = new class_2487();
        chunk.method_10569("DataVersion", dataVersion);
        chunk.method_10566("Status", status);
        class_2499 sections = new class_2499();
        // There are eight sections, Y -2 to 5, so block y sits at list index (y >> 4) + 2, as at()
        // relies on.
        for (int y = -2; y < 6; y++) {
            class_2487 section = new class_2487();
            section.method_10566("Y", (byte) y);
            section.method_10566("block_states", SeamWrites.BLOCK_STATE_CODEC.encodeStart(class_2509.field_11560,
                    filled(y < -2 + stone ? STONE : AIR)).result().orElseThrow());
            sections.add(section);
        }
        chunk.method_10566("sections", sections);
        class_2487 heightmaps = new class_2487();
        // Both heightmaps are zero-filled; the edit test checks which one survives.
        heightmaps.method_10566("SURFACE", new class_2501(new long[64]));
        heightmaps.method_10566("SURFACE_WG", new class_2501(new long[64]));
        chunk.method_10566("Heightmaps", heightmaps);
        return chunk;
    }

    static int version() {
        return class_155.method_16673().method_37912().method_38494();
    }

    static class_2680 at(class_2487 chunk, int x, int y, int z) {
        class_2499 sections = chunk.method_10554("sections", 10);
        // For y 50, 50 >> 4 is 3 and the list index is 5; y -32 gives index 0.
        class_2487 section = sections.method_10602((y >> 4) + 2);
        return SeamWrites.BLOCK_STATE_CODEC.parse(class_2509.field_11560, section.method_10562("block_states"))
                .result().orElseThrow().method_12321(x & 15, y & 15, z & 15);
    }

    @Test
    void routeQueuesReturnsOrDropsEachChunksWrites() {
        SeamWrites seams = new SeamWrites();
        ChunkBatchPlan plan = new ChunkBatchPlan(1000, 512);
        // Five chunks, one for each routing case: marked existing, held by the server, handled
        // inside the plan, handled outside it, and untouched. The plan spans chunks -32 to 31.
        long saved = class_1923.method_8331(40, 0);
        long held = class_1923.method_8331(-40, 5);
        long handledInside = class_1923.method_8331(3, 3);
        long handledOutside = class_1923.method_8331(-50, 0);
        long fresh = class_1923.method_8331(10, 10);
        seams.markExisting(saved);
        seams.markHandled(handledInside, false);
        seams.markHandled(handledOutside, false);
        SeamWrites.Write write = new SeamWrites.Write(1, 50, 2, AIR, LEAVES, null);
        Map<Long, List<SeamWrites.Write>> routed = Map.of(saved, List.of(write), held, List.of(write),
                handledInside, List.of(write), handledOutside, List.of(write), fresh, List.of(write));

        // Only the chunk marked existing comes back, as edits to apply to its stored tag.
        Map<Long, List<SeamWrites.Write>> edits = seams.route(routed, plan, key -> key == held);
        assertEquals(Set.of(saved), edits.keySet());
        // Writes for the untouched chunk and for the handled chunk outside the plan are queued.
        // Those for the held chunk and for the handled chunk inside the plan are dropped.
        assertTrue(seams.hasPending(fresh) && seams.hasPending(handledOutside));
        assertFalse(seams.hasPending(held) || seams.hasPending(handledInside) || seams.hasPending(saved));
        // take returns the queue and clears it.
        assertEquals(List.of(write), seams.take(fresh));
        assertEquals(List.of(), seams.take(fresh), "each write is handed out once");
    }

    @Test
    void editsOfASavedChunkApplyOnlyWhereItStillHoldsTheExpectedBlock() {
        // Three stone sections from Y -2 fill y -32 to 15 with stone; y 50 and 51 are air.
        class_2487 chunk = stored("minecraft:full", version(), 3);
        class_2487 oldEntity = new class_2487();
        oldEntity.method_10569("x", 1);
        oldEntity.method_10569("y", 50);
        oldEntity.method_10569("z", 2);
        class_2499 entities = new class_2499();
        entities.add(oldEntity);
        chunk.method_10566("block_entities", entities);
        String before = chunk.toString();
        // Neither write matches: y 51 holds air, not the expected stone, and y 500 lies above the
        // eight sections.
        assertFalse(SeamWrites.applyToSaved(chunk, List.of(new SeamWrites.Write(1, 51, 2, STONE, LOG, null),
                new SeamWrites.Write(1, 500, 2, AIR, LOG, null))));
        // An apply that matches nothing must leave the tag unchanged, compared by its text form.
        assertEquals(before, chunk.toString(), "nothing matched, nothing changed");

        class_2487 newEntity = oldEntity.method_10553();
        newEntity.method_10566("id", "new");
        // The first write finds air at 1, 50, 2 and places leaves with a new block entity, while
        // the second still fails; the result is true even though only one applied.
        assertTrue(SeamWrites.applyToSaved(chunk, List.of(new SeamWrites.Write(1, 50, 2, AIR, LEAVES, newEntity),
                new SeamWrites.Write(1, 51, 2, STONE, LOG, null))));
        assertSame(LEAVES, at(chunk, 1, 50, 2));
        assertSame(AIR, at(chunk, 1, 51, 2));
        assertSame(STONE, at(chunk, 1, 0, 2));
        // The new block entity replaces the old one at the same position rather than being added.
        assertEquals(1, chunk.method_10554("block_entities", 10).size());
        assertEquals("new", chunk.method_10554("block_entities", 10).method_10602(0).method_10558("id"));
        // After an edit, SURFACE is removed, SURFACE_WG stays, and isLightOn is written as false.
        assertFalse(chunk.method_10562("Heightmaps").method_10573("SURFACE", 12), "saved heightmaps are stale");
        assertTrue(chunk.method_10562("Heightmaps").method_10573("SURFACE_WG", 12));
        assertTrue(chunk.method_10573("isLightOn", 1) && !chunk.method_10577("isLightOn"));
    }

    @Test
    void onlyAFullChunkOfThisVersionIsKeptAsFinal() {
        // Ten sections are asked for although the tag holds eight, so the last two come back as
        // air.
        SeamWrites.Final kept = SeamWrites.finalFromStored(stored("minecraft:full", version(), 3), -2, 10);
        // Index 2 is section Y 0, the last stone one; index 3 is the first air one.
        assertSame(STONE, kept.states()[2].method_12321(0, 15, 0));
        assertSame(AIR, kept.states()[3].method_12321(0, 0, 0));
        assertSame(AIR, kept.states()[9].method_12321(0, 0, 0), "a section the tag lacks is air");
        // The two stored heightmaps come back keyed as SURFACE and field_13194.
        assertEquals(Set.of(class_2902.class_2903.SURFACE, class_2902.class_2903.field_13194), kept.heightmaps().keySet());
        // A status other than minecraft:full, or a DataVersion one below the current one, yields
        // null.
        assertNull(SeamWrites.finalFromStored(stored("minecraft:carvers", version(), 3), -2, 8));
        assertNull(SeamWrites.finalFromStored(stored("minecraft:full", version() - 1, 3), -2, 8));
        class_2487 damaged = stored("minecraft:full", version(), 3);
        class_2487 states = damaged.method_10554("sections", 10).method_10602(1).method_10562("block_states");
        ((class_2499) states.get("palette")).set(0, "minecraft:nothing");
        assertNull(SeamWrites.finalFromStored(damaged, -2, 8));
    }
}
