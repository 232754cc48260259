package com.belriza.operator;

import static com.belriza.operator.TestCubes.bit;
import static com.belriza.operator.TestCubes.count;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VoxelOpClippingTest {

    private final BasicDataCube a0 = bit(0, 0, 1, 1, 1, 2, 2, 2);
    private final BasicDataCube a1 = bit(1, 0, 5, 5, 5);
    private final BasicDataCube b0 = bit(0, 0, 2, 2, 2, 3, 3, 3);
    private final BasicDataCube b2 = bit(2, 0, 7, 7, 7);

    @Test
    void clippingIntersectsOrSubtracts() {
        BasicDataCube[] cubes = {a0, a1};
        BasicDataCube[] mods = {b0, b2};
        BasicDataCube[] in = VoxelOpClipping.clipping(cubes, mods, VoxelOpClipping.CLIPPING_INTERSECTION);
        assertEquals(1, in.length);
        assertTrue(in[0].getBit(2, 2, 2));
        BasicDataCube[] out = VoxelOpClipping.clipping(cubes, mods, VoxelOpClipping.CLIPPING_DIFFERENCE);
        assertEquals(2, out.length);
        assertEquals(1, count(out[0]));
        assertThrows(IllegalArgumentException.class, () -> VoxelOpClipping.clipping(cubes, mods, 3));
    }
}
