package com.belriza.operator;

import static com.belriza.operator.TestCubes.block;
import static com.belriza.operator.TestCubes.count;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VoxelOpSurfaceTest {

    @Test
    void surfaceKeepsTheVoxelsThatTouchEmptySpace() {
        BasicDataCube[] both = VoxelOpSurface.surface(block(true), Neighbor.N6);
        assertEquals(98, count(both));
        assertFalse(both[0].getBit(62, 12, 12));
        assertFalse(both[0].getBit(63, 12, 12));
        // Without cube 1, the face at x 63 borders a position without a cube.
        BasicDataCube[] one = VoxelOpSurface.surface(block(false), Neighbor.N6);
        assertEquals(100 - 18, count(one));
        assertTrue(one[0].getBit(63, 12, 12));
        // An edge voxel with only a diagonal hole counts under N26 alone.
        BasicDataCube notch = block(true)[0];
        notch.setBit(61, 11, 11, false);
        BasicDataCube[] in = {notch};
        assertFalse(VoxelOpSurface.surface(in, Neighbor.N6)[0].getBit(62, 12, 12));
        assertTrue(VoxelOpSurface.surface(in, Neighbor.N26)[0].getBit(62, 12, 12));
    }
}
