package com.example.pregen.terrain;

/** Exposes a shared fast noise instance. */
public interface FastNoiseSource {
    FastImprovedNoise pregen$getFastNoise();
}
