// Stand-in for the host (Minecraft): improved noise with a shuffled permutation table and random offsets.
package net.minecraft;

import com.example.pregen.terrain.FastImprovedNoise;
import com.example.pregen.terrain.FastNoiseSource;

public class class_3756 implements FastNoiseSource {
    private final byte[] field_16590 = new byte[256];
    public final double field_16591;
    public final double field_16589;
    public final double field_16588;
    private FastImprovedNoise fast;

    public class_3756(class_5819 random) {
        // Offsets are whole draws in steps of 1/4096 below 256; Minecraft's draw a double times
        // 256.
        field_16591 = random.method_43048(1 << 20) / (double) (1 << 12);
        field_16589 = random.method_43048(1 << 20) / (double) (1 << 12);
        field_16588 = random.method_43048(1 << 20) / (double) (1 << 12);
        for (int i = 0; i < 256; i++) field_16590[i] = (byte) i;
        for (int i = 0; i < 256; i++) {
            int j = i + random.method_43048(256 - i);
            byte swap = field_16590[i];
            field_16590[i] = field_16590[j];
            field_16590[j] = swap;
        }
    }

    @Override
    public synchronized FastImprovedNoise pregen$getFastNoise() {
        if (fast == null) fast = new FastImprovedNoise(field_16590, field_16591, field_16589, field_16588);
        return fast;
    }
}
