/*
 * Passes the cube and modifier arrays unchanged to either VoxelOpIntersection.intersection or
 * VoxelOpDifference.difference, chosen by an integer option code, and throws
 * IllegalArgumentException for any other code.
 */
package com.belriza.operator;

public final class VoxelOpClipping {
	/**
	 * The two option codes clipping accepts; any other value, including 0, is rejected.
	 */
	public static final int CLIPPING_INTERSECTION = 1;
	public static final int CLIPPING_DIFFERENCE = 2;

	private VoxelOpClipping() {
	}

	/**
	 * @param option may be CLIPPING_INTERSECTION or CLIPPING_DIFFERENCE
	 */
	public static BasicDataCube[] clipping(BasicDataCube[] cubes, BasicDataCube[] modifiers, int option) {
		BasicDataCube[] result;

		if (option == CLIPPING_INTERSECTION) {
			result = VoxelOpIntersection.intersection(cubes, modifiers);
		} else if (option == CLIPPING_DIFFERENCE) {
			result = VoxelOpDifference.difference(cubes, modifiers);
		} else {
			throw new IllegalArgumentException("option must be CLIPPING_INTERSECTION(" + CLIPPING_INTERSECTION
					+ ") or CLIPPING_DIFFERENCE(" + CLIPPING_DIFFERENCE + "), but was: " + option);
		}
		return result;
	}
}
