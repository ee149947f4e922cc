// Stand-in for the host (Minecraft): a structure template.
package net.minecraft;

import java.util.List;

public class class_3499 {
    /** One block of a template. */
    public record class_3501(class_2338 pos, class_2680 state) {
    }

    /** A palette of template blocks. */
    public static final class class_5162 {
        public class_5162(List<class_3501> blocks) {
        }
    }
}
