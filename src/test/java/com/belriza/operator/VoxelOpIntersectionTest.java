package com.belriza.operator;

import static com.belriza.operator.TestCubes.bit;
import static com.belriza.operator.TestCubes.count;
import static org.junit.jupiter.api.Assertions.*;

import com.belriza.operator.BasicDataCube.DataType;
import com.belriza.operator.BasicDataCube.Resolution;
import org.junit.jupiter.api.Test;

class VoxelOpIntersectionTest {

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
    void intersectionKeepsOnlyPositionsInBoth() {
        BasicDataCube[] r = VoxelOpIntersection.intersection(new BasicDataCube[]{a0, a1}, new BasicDataCube[]{b0, b2});
        assertEquals(1, r.length);
        assertEquals(1, count(r[0]));
        assertTrue(r[0].getBit(2, 2, 2));
        assertEquals(0, VoxelOpIntersection.intersection(new BasicDataCube[]{a0}, null).length);
    }

    @Test
    void sentinelCubesAreReplacedBeforeIntersecting() {
        BasicDataCube[] kept = VoxelOpIntersection.intersection(new BasicDataCube[]{sentinelCube(false)}, new BasicDataCube[]{bit(0, 0, 9, 9, 9)});
        assertEquals(1, count(kept));
        assertEquals(0, VoxelOpIntersection.intersection(new BasicDataCube[]{sentinelCube(true)}, new BasicDataCube[]{a0}).length);
    }
}
