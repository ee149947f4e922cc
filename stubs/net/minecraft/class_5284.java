// Stand-in for the host (Minecraft): the settings of a noise generator.
package net.minecraft;

public record class_5284(class_5309 comp_474, class_2680 comp_475) {
}
