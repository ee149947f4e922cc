/*
 * Sends /pregen settings commands to a fresh TestServer for each test and checks the printed
 * replies and the config file written under config/. Each test starts in an empty temporary
 * folder, and the server is closed afterwards. The tests cover set with and without a value and
 * its bounds, choosing the world and centre, status and stop while idle, reset removing save
 * files, resume refusing a run saved under another seed, and a source below permission level two.
 */
package com.example.pregen;

import static com.example.pregen.TestServer.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2561;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /pregen commands that change or show settings, run as the console example runs them. */
class PreGenCommandTest {
    @TempDir
    Path dir;
    TestServer server;

    /**
     * A new server for each test keeps config and save files from carrying over between tests.
     */
    @BeforeEach
    void start() {
        server = new TestServer(dir);
    }

    @AfterEach
    void stop() throws Exception {
        // JUnit runs this even when the test fails, so the server is always closed.
        server.close();
    }

    /**
     * Reads the config file as written on disk; the read throws if no command has created it yet.
     */
    private String config() throws Exception {
        return Files.readString(dir.resolve("config").resolve(PreGenConfig.FILE_NAME));
    }

    @Test
    void setShowsAndWritesEachSettingKeepingTheFile() throws Exception {
        // A leading slash is accepted. With no key, set prints every setting on one line, showing
        // threads as max followed by a number in brackets.
        assertTrue(contains(server.run("/pregen set"), "batch_size=1000 | threads=max ("));
        assertTrue(contains(server.run("pregen set batch_size 600"), "batch_size=600 saved in config/ultrafastpregen.conf"));
        server.run("pregen set threads 12");
        // The match needs a newline on both sides, so only a whole line counts and a longer value
        // starting the same way would not.
        assertTrue(config().contains("\nthreads=12\n"));
        server.run("pregen set threads max");
        server.run("pregen set skip_existing_chunks false");
        String text = config();
        assertTrue(text.contains("\nbatch_size=600\n") && text.contains("\nthreads=max\n")
                && text.contains("\nskip_existing_chunks=false\n"), text);
        // Writing a setting must keep the file's comment lines.
        assertTrue(text.contains("# batch_size: edge of one tile in blocks"), "comments are kept");
        // With threads at max, the number in brackets must equal availableProcessors.
        assertTrue(contains(server.run("pregen set skip_existing_chunks"),
                "batch_size=600 | threads=max (" + Runtime.getRuntime().availableProcessors() + ") | skip_existing_chunks=false"));
    }

    @Test
    void setRefusesValuesOutsideTheArgumentBounds() throws Exception {
        // Running set with no value first creates the file, which gives a baseline to compare
        // against.
        server.run("pregen set");
        String before = config();
        for (String line : List.of("pregen set batch_size 511", "pregen set batch_size 10001", "pregen set batch_size big",
                "pregen set threads 0", "pregen set threads 129", "pregen set skip_existing_chunks maybe")) {
            List<String> printed = server.run(line);
            assertFalse(contains(printed, "saved in"), line);
            // Exactly one printed line means a single refusal, with no saved message after it.
            assertEquals(1, printed.size(), line);
        }
        // After all the refusals, the file must be unchanged character for character.
        assertEquals(before, config());
    }

    @Test
    void worldShowsAndSelectsTheDimension() {
        assertTrue(contains(server.run("pregen world"), "Next start: world minecraft:overworld, center [0, 0]"));
        assertTrue(contains(server.run("pregen world minecraft:the_nether"), "Next /pregen start generates in minecraft:the_nether."));
        assertTrue(contains(server.run("pregen world"), "Next start: world minecraft:the_nether"));
        // An unknown id is refused, and the next line shows the earlier choice of the_nether still
        // in force.
        assertTrue(contains(server.run("pregen world minecraft:nowhere"), "Unknown dimension 'minecraft:nowhere'"));
        assertTrue(contains(server.run("pregen status"), "world minecraft:the_nether"));
    }

    @Test
    void centerShowsAndSetsTheCentre() {
        assertTrue(contains(server.run("pregen center"), "center [0, 0]"));
        assertTrue(contains(server.run("pregen center 5000 -3000"), "Next /pregen start is centered on block [5000, -3000]."));
        assertTrue(contains(server.run("pregen center"), "center [5000, -3000]"));
        // With only one coordinate the command is incomplete, so the centre stays at [5000,
        // -3000].
        server.run("pregen center 7");
        assertTrue(contains(server.run("pregen center"), "center [5000, -3000]"), "an incomplete position changes nothing");
    }

    @Test
    void statusAndStopWithNothingRunning() {
        assertTrue(contains(server.run("pregen status"), "Status: Idle (No active pre-generation task)."));
        assertTrue(contains(server.run("pregen stop"), "No active pre-generation task is running."));
    }

    @Test
    void resetDeletesTheSaveFileWhenThereIsOne() throws Exception {
        assertTrue(contains(server.run("pregen reset"), "minecraft:overworld has no Ultra Fast Pregen save file."));
        PreGenSaveFile saved = PreGenSaveFile.load(server.overworld());
        // A save file is written and a legacy file placed beside it, so reset has both to delete.
        saved.setLastRun(1, 0, 0, true);
        saved.save();
        Path legacy = saved.file().resolveSibling(PreGenSaveFile.LEGACY_FILE_NAME);
        Files.writeString(legacy, "old");
        assertTrue(contains(server.run("pregen reset"), "Forgot Ultra Fast Pregen's progress in minecraft:overworld"));
        assertFalse(Files.exists(saved.file()) || Files.exists(legacy));
    }

    @Test
    void resumeNeedsARunRecordedForThisSeed() throws Exception {
        assertTrue(contains(server.run("pregen resume"), "No earlier Ultra Fast Pregen run is recorded in minecraft:overworld."));
        // The record is saved under seed SEED + 1, so for this server it counts as no run, and
        // resume must not start generation.
        PreGenSaveFile other = PreGenSaveFile.load(PreGenSaveFile.fileFor(server.overworld()), TestServer.SEED + 1);
        other.setLastRun(1, 0, 0, false);
        other.save();
        assertTrue(contains(server.run("pregen resume"), "No earlier Ultra Fast Pregen run is recorded"));
        assertFalse(contains(server.out, "Starting generation"));
    }

    @Test
    void aSourceBelowPermissionLevelTwoCannotUseIt() throws Exception {
        List<class_2561> errors = new ArrayList<>();
        // A source at level 1 whose error messages are collected through the callback.
        class_2168 guest = new class_2168(server.console.server(), server.overworld(), null, 1, errors::add);
        server.run("pregen set batch_size 600", guest);
        server.run("pregen stop", guest);
        // Both commands fail. The first reports the command as unknown rather than as forbidden.
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).getString().contains("Unknown or incomplete command"), errors.toString());
        // This passes when the file was never written or does not hold the new value.
        assertFalse(Files.exists(dir.resolve("config").resolve(PreGenConfig.FILE_NAME))
                && config().contains("batch_size=600"));
    }
}
