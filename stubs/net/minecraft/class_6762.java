// Stand-in for the host (Minecraft): the scheduled ticks of a loaded chunk, which take new ticks.
package net.minecraft;

public class class_6762 extends class_6755 {
    public void method_39363(Object tick) {
        ticks.add(tick);
    }
}
