/*
 * Checks that difference removes the mask's set voxels from matching input cubes, passes through
 * cubes with no mask cube, and handles sentinel cubes on either side.
 */
package com.belriza.operator;

import static com.belriza.operator.TestCubes.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VoxelOpDifferenceTest {

    private final BasicDataCube[] a = gridA();
    private final BasicDataCube[] b = gridB();

    @Test
    void differenceRemovesTheMaskedVoxels() {
        // Col 0 loses (2, 2, 2). Col 1 has no mask cube (gridB has cols 0 and 2), so the same
        // instance is returned.
        BasicDataCube[] r = VoxelOpDifference.difference(a, b);
        assertEquals(2, r.length);
        assertEquals(1, count(r[0]));
        assertTrue(r[0].getBit(1, 1, 1));
        assertSame(a[1], r[1]);
    }

    @Test
    void sentinelCubesAreReplacedBeforeSubtracting() {
        // A mask with sentinel true holding (9, 9, 9) removes nothing from a[0], which keeps both
        // voxels.
        assertEquals(2, count(VoxelOpDifference.difference(new BasicDataCube[]{a[0]}, new BasicDataCube[]{sentinelBit(true)})));
        BasicDataCube[] r = VoxelOpDifference.difference(new BasicDataCube[]{sentinelBit(false)}, new BasicDataCube[]{a[0]});
        assertTrue(r[0].getBit(9, 9, 9));
        assertEquals('V', r[0].dataBlockCode());
    }
}
