package com.belriza.operator;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe cache of voxel-neighborhood offset tables.
 *
 * <p>Offsets are built once per {@code (neighborhood type, iteration count)}
 * combination and served to all calling threads as read-only buffers.
 */
final class NeighborOffsetTable {

	private record TableKey(Neighbor neighbor, int iterations) {
	}

	/**
	 * The holder class creates the instance lazily, on first getInstance. Class initialization
	 * makes that creation thread-safe without locking.
	 */
	private static class Holder {
		private static final NeighborOffsetTable INSTANCE = new NeighborOffsetTable();
	}

	private final ConcurrentHashMap<TableKey, IntBuffer> table = new ConcurrentHashMap<>();

	private NeighborOffsetTable() {
	}

	static NeighborOffsetTable getInstance() {
		return Holder.INSTANCE;
	}

	/**
	 * Returns the interleaved offset buffer (dx0, dy0, dz0, dx1, ...) for
	 * the given neighborhood at {@code iterations} steps. The buffer is
	 * position-independent, so it can be applied to any voxel coordinate.
	 *
	 * @param neighbor    neighborhood type (N6, N18, or N26)
	 * @param iterations  number of neighbor-hops from the center
	 */
	IntBuffer get(Neighbor neighbor, int iterations) {
		Objects.requireNonNull(neighbor, "Neighbor must not be null");
		TableKey key = new TableKey(neighbor, iterations);
		// computeIfAbsent builds each table once. duplicate() gives every caller its own position
		// and limit over the shared read-only contents. If iterations < 1, the build throws and
		// nothing is cached.
		return table.computeIfAbsent(key, k -> buildOffsets(k.neighbor(), k.iterations())).duplicate();
	}

	/**
	 * Builds offsets for one neighborhood type within the Chebyshev cube of
	 * radius {@code iterations}:
	 *
	 * <ul>
	 *   <li>N6: Manhattan distance ≤ iterations — the voxels reachable by
	 *       {@code iterations} face-adjacency hops (taxicab ball)</li>
	 *   <li>N18: Manhattan distance ≤ 2 × iterations — exactly the voxels
	 *       whose minimal face/edge-hop distance is ≤ iterations</li>
	 *   <li>N26: the full Chebyshev ball — adjacency is already omnidirectional</li>
	 * </ul>
	 */
	private IntBuffer buildOffsets(Neighbor neighbor, int iterations) {
		// VoxelOpBuffer passes |distance| and handles distance 0 itself. So 0 and negative counts
		// never reach a valid table.
		if (iterations < 1) {
			throw new IllegalArgumentException("Invalid distance: " + iterations);
		}
		List<Integer> list = new ArrayList<>();

		// Order is z outer, x inner, with the center skipped. At iterations 1 this yields 6, 18 or
		// 26 offsets, stored as 3 ints each.
		for (int dz = -iterations; dz <= iterations; dz++) {
			int az = Math.abs(dz);
			for (int dy = -iterations; dy <= iterations; dy++) {
				int ay = Math.abs(dy);
				for (int dx = -iterations; dx <= iterations; dx++) {
					if (dx == 0 && dy == 0 && dz == 0) {
						continue;
					}
					int ax = Math.abs(dx);
					switch (neighbor) {
						case N6 -> {
							if (ax + ay + az <= iterations) {
								list.add(dx);
								list.add(dy);
								list.add(dz);
							}
						}
						case N18 -> {
							if (ax + ay + az <= 2 * iterations) {
								list.add(dx);
								list.add(dy);
								list.add(dz);
							}
						}
						case N26 -> {
							list.add(dx);
							list.add(dy);
							list.add(dz);
						}
					}
				}
			}
		}

		int[] offsets = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			offsets[i] = list.get(i);
		}
		return IntBuffer.wrap(offsets).asReadOnlyBuffer();
	}
}
