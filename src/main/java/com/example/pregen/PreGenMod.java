package com.example.pregen;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PreGenMod {
    public static final String MOD_ID = "ultrafastpregen";
    public static final String NAME = "Ultra Fast Pregen";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Server {@code config/} directory, set by {@link #init(Path)}; the pregen
     * settings file is read from here.
     */
    static volatile Path configDirectory = Path.of("config");

    private PreGenMod() {}

    public static void init(Path configDirectory) {
        PreGenMod.configDirectory = configDirectory;
        LOGGER.info("{} loaded.", NAME);
    }
}
