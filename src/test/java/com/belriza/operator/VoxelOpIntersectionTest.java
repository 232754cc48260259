/*
 * Checks VoxelOpIntersection on bit grids: positions found in only one grid are dropped, and at
 * the shared position only voxels set in both grids remain.
 */
package com.belriza.operator;

import static com.belriza.operator.TestCubes.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VoxelOpIntersectionTest {

    private final BasicDataCube[] a = gridA();
    private final BasicDataCube[] b = gridB();

    @Test
    void intersectionKeepsOnlyPositionsInBoth() {
        BasicDataCube[] r = VoxelOpIntersection.intersection(a, b);
        assertEquals(1, r.length);
        // Of the shared cube's voxels, only (2, 2, 2) is set in both grids.
        assertEquals(1, count(r[0]));
        assertTrue(r[0].getBit(2, 2, 2));
        // A null second grid yields an empty result.
        assertEquals(0, VoxelOpIntersection.intersection(new BasicDataCube[]{a[0]}, null).length);
    }

    @Test
    void sentinelCubesAreReplacedBeforeIntersecting() {
        BasicDataCube[] kept = VoxelOpIntersection.intersection(new BasicDataCube[]{sentinelBit(false)}, new BasicDataCube[]{bit(0, 0, 9, 9, 9)});
        assertEquals(1, count(kept));
        assertEquals(0, VoxelOpIntersection.intersection(new BasicDataCube[]{sentinelBit(true)}, new BasicDataCube[]{a[0]}).length);
    }
}
