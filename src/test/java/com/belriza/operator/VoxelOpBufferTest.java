/*
 * Checks buffering of bit cubes: a positive distance dilates, a negative distance erodes, and 0
 * returns the input cubes.
 */
package com.belriza.operator;

import static com.belriza.operator.TestCubes.bit;
import static com.belriza.operator.TestCubes.block;
import static com.belriza.operator.TestCubes.count;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VoxelOpBufferTest {

    @Test
    void dilationGrowsANewCubeAcrossTheBoundary() {
        BasicDataCube[] in = {bit(0, 0, 63, 10, 10)};
        BasicDataCube[] n6 = VoxelOpBuffer.buffer(in, Neighbor.N6, 1);
        assertEquals(2, n6.length);
        // N6 dilation by 1 gives the voxel plus its 6 face neighbours, 7 voxels in all. The one at
        // x 64 lands in a new col-1 cube at local x 0.
        assertEquals(7, count(n6));
        BasicDataCube grown = n6[0].col() == 1 ? n6[0] : n6[1];
        assertEquals(1, grown.col());
        assertTrue(grown.getBit(0, 10, 10));
        // N26 by 1 fills the 3x3x3 box (27). N6 by 2 gives the octahedron 1 + 6 + 18 = 25.
        assertEquals(27, count(VoxelOpBuffer.buffer(in, Neighbor.N26, 1)));
        assertEquals(25, count(VoxelOpBuffer.buffer(in, Neighbor.N6, 2)));
    }

    @Test
    void erosionTreatsAMissingCubeAsUnset() {
        // Eroding the 5x5x5 block by 1 leaves 3x3x3 = 27. Without cube 1, the x 64 slice counts as
        // unset, so only x 61..62 survive: 2 * 3 * 3 = 18.
        assertEquals(27, count(VoxelOpBuffer.buffer(block(true), Neighbor.N6, -1)));
        assertEquals(18, count(VoxelOpBuffer.buffer(block(false), Neighbor.N6, -1)));
        assertEquals(1, count(VoxelOpBuffer.buffer(block(true), Neighbor.N26, -2)));
    }

    @Test
    void distanceZeroReturnsTheInputCubes() {
        BasicDataCube[] in = block(true);
        BasicDataCube[] out = VoxelOpBuffer.buffer(in, Neighbor.N6, 0);
        assertNotSame(in, out);
        assertSame(in[0], out[0]);
        assertSame(in[1], out[1]);
    }
}
