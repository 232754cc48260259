package com.belriza.operator;

import static com.belriza.operator.TestCubes.bit;
import static com.belriza.operator.TestCubes.count;
import static org.junit.jupiter.api.Assertions.*;

import com.belriza.operator.BasicDataCube.DataType;
import com.belriza.operator.BasicDataCube.Resolution;
import org.junit.jupiter.api.Test;

class VoxelOpUnionTest {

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
    void unionOrsSharedPositionsAndAppendsTheRest() {
        BasicDataCube[] r = VoxelOpUnion.union(new BasicDataCube[]{a0, a1}, new BasicDataCube[]{b0, b2});
        assertEquals(3, r.length);
        assertEquals(3, count(r[0]));
        assertTrue(r[0].getBit(1, 1, 1) && r[0].getBit(3, 3, 3));
        assertSame(a1, r[1]);
        assertSame(b2, r[2]);
        assertEquals(2, count(a0));
    }

    @Test
    void aSentinelFalseCubeKeepsItsVoxelsAndATrueOneIsCleared() {
        BasicDataCube[] kept = VoxelOpUnion.union(new BasicDataCube[]{a0}, new BasicDataCube[]{sentinelCube(false)});
        assertEquals(3, count(kept));
        BasicDataCube[] cleared = VoxelOpUnion.union(new BasicDataCube[]{sentinelCube(true)}, new BasicDataCube[]{b0});
        assertEquals(2, count(cleared));
        assertFalse(cleared[0].getBit(9, 9, 9));
        assertEquals('V', cleared[0].dataBlockCode());
    }

    @Test
    void gridsOfAnotherTypeOrLevelAreRejected() {
        BasicDataCube bytes = TestCubes.cube(DataType.BYTE, null, null);
        BasicDataCube level1 = new BasicDataCube((byte) 1, 0, 0, 0, DataType.BIT, Resolution.R64, null, null);
        assertThrows(IllegalArgumentException.class, () -> VoxelOpUnion.union(new BasicDataCube[]{bytes}, null));
        assertThrows(IllegalArgumentException.class,
                () -> VoxelOpUnion.union(new BasicDataCube[]{a0}, new BasicDataCube[]{level1}));
    }
}
