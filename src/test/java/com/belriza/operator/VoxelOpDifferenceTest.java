package com.belriza.operator;

import static com.belriza.operator.TestCubes.bit;
import static com.belriza.operator.TestCubes.count;
import static org.junit.jupiter.api.Assertions.*;

import com.belriza.operator.BasicDataCube.DataType;
import com.belriza.operator.BasicDataCube.Resolution;
import org.junit.jupiter.api.Test;

class VoxelOpDifferenceTest {

    private final BasicDataCube a0 = bit(0, 0, 1, 1, 1, 2, 2, 2);
    private final BasicDataCube a1 = bit(1, 0, 5, 5, 5);
    private final BasicDataCube b0 = bit(0, 0, 2, 2, 2, 3, 3, 3);
    private final BasicDataCube b2 = bit(2, 0, 7, 7, 7);

    /** A bit cube with a sentinel at (0, 0, 0) holding the voxel (9, 9, 9). */
    private static BasicDataCube sentinelCube(boolean sentinel) {
        BasicDataCube cube = new BasicDataCube((byte) 0, 0, 0, 0, DataType.BIT, Resolution.R64, sentinel, null);
        cube.setBit(9, 9, 9, true);
        return cube;
    }

    @Test
    void differenceRemovesTheMaskedVoxels() {
        BasicDataCube[] r = VoxelOpDifference.difference(new BasicDataCube[]{a0, a1}, new BasicDataCube[]{b0, b2});
        assertEquals(2, r.length);
        assertEquals(1, count(r[0]));
        assertTrue(r[0].getBit(1, 1, 1));
        assertSame(a1, r[1]);
    }

    @Test
    void sentinelCubesAreReplacedBeforeSubtracting() {
        assertEquals(2, count(VoxelOpDifference.difference(new BasicDataCube[]{a0}, new BasicDataCube[]{sentinelCube(true)})));
        BasicDataCube[] r = VoxelOpDifference.difference(new BasicDataCube[]{sentinelCube(false)}, new BasicDataCube[]{a0});
        assertTrue(r[0].getBit(9, 9, 9));
        assertEquals('V', r[0].dataBlockCode());
    }
}
