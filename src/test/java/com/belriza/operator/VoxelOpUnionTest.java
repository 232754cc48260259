/*
 * Checks VoxelOpUnion on bit grids. Cubes at a shared position are ORed into a new cube, and cubes
 * whose position occurs in only one grid are appended as the same objects, those of the first grid
 * before those of the second.
 */
package com.belriza.operator;

import static com.belriza.operator.TestCubes.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belriza.operator.BasicDataCube.DataType;
import com.belriza.operator.BasicDataCube.Resolution;
import org.junit.jupiter.api.Test;

class VoxelOpUnionTest {

    private final BasicDataCube[] a = gridA();
    private final BasicDataCube[] b = gridB();

    @Test
    void unionOrsSharedPositionsAndAppendsTheRest() {
        BasicDataCube[] r = VoxelOpUnion.union(a, b);
        assertEquals(3, r.length);
        // a[0] and b[0] each hold 2 voxels and share (2, 2, 2), so the union holds 2 + 2 - 1 = 3.
        assertEquals(3, count(r[0]));
        assertTrue(r[0].getBit(1, 1, 1) && r[0].getBit(3, 3, 3));
        assertSame(a[1], r[1]);
        assertSame(b[1], r[2]);
        // a[0] keeps its 2 voxels, so the union does not write into its inputs.
        assertEquals(2, count(a[0]));
    }

    @Test
    void aSentinelFalseCubeKeepsItsVoxelsAndATrueOneIsCleared() {
        BasicDataCube[] kept = VoxelOpUnion.union(new BasicDataCube[]{a[0]}, new BasicDataCube[]{sentinelBit(false)});
        assertEquals(3, count(kept));
        BasicDataCube[] cleared = VoxelOpUnion.union(new BasicDataCube[]{sentinelBit(true)}, new BasicDataCube[]{b[0]});
        // The sentinel-true cube adds nothing, so only b[0]'s 2 voxels remain and (9, 9, 9) stays
        // clear.
        assertEquals(2, count(cleared));
        assertFalse(cleared[0].getBit(9, 9, 9));
        assertEquals('V', cleared[0].dataBlockCode());
    }

    @Test
    void gridsOfAnotherTypeOrLevelAreRejected() {
        BasicDataCube bytes = TestCubes.cube(DataType.BYTE, null, null);
        BasicDataCube level1 = new BasicDataCube((byte) 1, 0, 0, 0, DataType.BIT, Resolution.R64, null, null);
        // A BYTE grid is rejected, and so is a cube built with 1 instead of 0 as its first
        // constructor argument.
        assertThrows(IllegalArgumentException.class, () -> VoxelOpUnion.union(new BasicDataCube[]{bytes}, null));
        assertThrows(IllegalArgumentException.class,
                () -> VoxelOpUnion.union(new BasicDataCube[]{a[0]}, new BasicDataCube[]{level1}));
    }
}
