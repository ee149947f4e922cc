package com.example.pregen;

import java.nio.file.Path;

import jdk.jfr.Recording;

/**
 * Optional JDK Flight Recorder capture: records the run with the JDK's
 * {@code profile} configuration and dumps
 * {@code pregen-profile-<timestamp>.jfr} into the given directory when the run
 * ends. JFR is not guaranteed in every runtime, so its use is isolated to this
 * one class and every failure falls back to an unprofiled run with a clear
 * message.
 */
final class PreGenProfiler {
    private final Recording recording;
    private final Path output;

    private PreGenProfiler(Recording recording, Path output) {
        this.recording = recording;
        this.output = output;
    }

    static PreGenProfiler start(Path serverRoot, java.util.function.Consumer<String> log) {
        try {
            String stamp = java.time.LocalDateTime.now().format(
                java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            Path output = serverRoot.resolve("pregen-profile-" + stamp + ".jfr").toAbsolutePath();
            Recording recording = new Recording(jdk.jfr.Configuration.getConfiguration("profile"));
            recording.setName("PreGen");
            recording.setToDisk(true);
            recording.start();
            log.accept("[PreGen] Profiling enabled (JFR). Output: " + output);
            return new PreGenProfiler(recording, output);
        } catch (Throwable failure) {
            // Not just Exception: a missing JFR implementation can surface as an Error.
            // Profiling is optional, so any failure falls back to an unprofiled run.
            log.accept("[PreGen] Profiling unavailable on this Java runtime: " + failure);
            return null;
        }
    }

    void finish(java.util.function.Consumer<String> log) {
        try {
            recording.stop();
            recording.dump(output);
            log.accept("[PreGen] Profile saved: " + output);
        } catch (Throwable failure) {
            log.accept("[PreGen] Failed to save profile: " + failure);
        } finally {
            recording.close();
        }
    }
}
