// Stand-in for the host (Minecraft): the game's version.
package net.minecraft;

public final class class_155 {
    private static final GameVersion VERSION = new GameVersion(new DataVersion(3700));

    private class_155() {
    }

    public static GameVersion method_16673() {
        return VERSION;
    }

    /** Whether a chunk is left empty whatever generates in it; only a debug world does that, and this is none. */
    public static boolean method_37896(class_1923 pos) {
        return false;
    }

    public record GameVersion(DataVersion dataVersion) {
        public DataVersion method_37912() {
            return dataVersion;
        }
    }

    public record DataVersion(int version) {
        public int method_38494() {
            return version;
        }
    }
}
