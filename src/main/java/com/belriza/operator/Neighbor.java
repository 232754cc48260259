package com.belriza.operator;

/**
 * Public selector for a voxel neighborhood template.
 *
 * <p>The integer codes start with the standard face-connected N6
 * neighborhood.
 */
public enum Neighbor {
	/** 6-neighborhood (one-ring value 6). */
	N6(6),
	/** 18-neighborhood (one-ring value 18). */
	N18(18),
	/** 26-neighborhood (one-ring value 26). */
	N26(26);

	private final int code;

	Neighbor(int code) {
		this.code = code;
	}

	/** Returns the compact template code (6, 18, or 26). */
	public int code() {
		return code;
	}

	/** Resolves a public template code to a {@link Neighbor}. */
	public static Neighbor fromCode(int code) {
		// This is a linear scan over the three constants. Any code other than 6, 18 or 26 throws
		// instead of returning null.
		for (Neighbor neighbor : values()) {
			if (neighbor.code == code) {
				return neighbor;
			}
		}
		throw new IllegalArgumentException("Invalid neighbor code: " + code);
	}
}
