// Stand-in for the host (Minecraft): noise parameters.
package net.minecraft;

public final class class_5216 {
    private class_5216() {
    }

    /** The first octave and the amplitudes of a noise; sampled here as a plain sum of waves. */
    public record class_5487(int firstOctave, double[] amplitudes) {
        public class_5487(int firstOctave, double amplitude, double... more) {
            this(firstOctave, join(amplitude, more));
        }

        private static double[] join(double first, double[] more) {
            double[] all = new double[more.length + 1];
            all[0] = first;
            System.arraycopy(more, 0, all, 1, more.length);
            return all;
        }

        double sample(double x, double y, double z) {
            double value = 0;
            double frequency = Math.pow(2, firstOctave) * 0.05;
            for (double amplitude : amplitudes) {
                value += amplitude * (Math.sin(x * frequency) + Math.cos(z * frequency) + Math.sin(y * frequency)) / 3.0;
                frequency *= 2;
            }
            return value;
        }

        double maxValue() {
            double max = 0;
            for (double amplitude : amplitudes) max += Math.abs(amplitude);
            return max;
        }
    }
}
