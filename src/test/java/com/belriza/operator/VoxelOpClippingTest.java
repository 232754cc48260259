/*
 * Checks that clipping with gridB keeps the common voxels (intersection) or removes them
 * (difference), and that an unknown mode is refused.
 */
package com.belriza.operator;

import static com.belriza.operator.TestCubes.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VoxelOpClippingTest {

    private final BasicDataCube[] a = gridA();
    private final BasicDataCube[] b = gridB();

    @Test
    void clippingIntersectsOrSubtracts() {
        // Only col 0 exists in both grids, and (2, 2, 2) is their one common voxel, so the
        // intersection holds one cube.
        BasicDataCube[] in = VoxelOpClipping.clipping(a, b, VoxelOpClipping.CLIPPING_INTERSECTION);
        assertEquals(1, in.length);
        assertTrue(in[0].getBit(2, 2, 2));
        // The difference keeps both of a's cubes; col 0 loses (2, 2, 2) and keeps (1, 1, 1).
        BasicDataCube[] out = VoxelOpClipping.clipping(a, b, VoxelOpClipping.CLIPPING_DIFFERENCE);
        assertEquals(2, out.length);
        assertEquals(1, count(out[0]));
        assertThrows(IllegalArgumentException.class, () -> VoxelOpClipping.clipping(a, b, 3));
    }
}
