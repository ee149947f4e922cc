package com.example.pregen.terrain;

import java.util.EnumSet;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2826;
import net.minecraft.class_2839;
import net.minecraft.class_2902;

/**
 * Writes a block state straight into a proto chunk section before lighting,
 * keeping the status heightmaps up to date. Returns null when the fast path
 * does not apply.
 */
public final class FastBlockWrites {
	public static volatile boolean enabled = true;

	private FastBlockWrites() {
	}

	public static class_2680 setBeforeLight(class_2839 chunk, class_2338 pos, class_2680 state) {
		class_2806 status = chunk.method_12009();
		if (status.method_12165(class_2806.field_44633)) {
			return null;
		}

		int y = pos.method_10264();
		if (y < chunk.method_31607() || y >= chunk.method_31600()) {
			return null;
		}

		EnumSet<class_2902.class_2903> heightmaps = status.method_12160();
		for (var type : heightmaps) {
			if (!chunk.method_39295(type)) {
				return null;
			}
		}

		class_2826 section = chunk.method_38259(chunk.method_31602(y));
		if (section.method_38292() && state.method_27852(class_2246.field_10124)) {
			return state;
		}

		int x = pos.method_10263() & 15;
		int z = pos.method_10260() & 15;
		class_2680 previous = section.method_12256(x, y & 15, z, state, false);
		for (var type : heightmaps) {
			chunk.method_12032(type).method_12597(x, y, z, state);
		}
		return previous;
	}
}
