package com.example.pregen.terrain;

/** Contract for proving that an aquifer fill yields air. */
public interface AquiferAirProof {

    /** Whether the position yields air at non-positive density. */
    boolean pregen$airAtNonPositiveDensity(int x, int y, int z, int width, int height);

    /** Ends the fill the proof was used for. */
    void pregen$endFill();
}
