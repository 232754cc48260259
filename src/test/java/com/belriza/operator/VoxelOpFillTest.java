/*
 * Checks the fill operations of VoxelOpFill on a hollow bit shell of 5 x 5 x 5 voxels, whose 98
 * set voxels are the 125 of the block less its 3 x 3 x 3 interior. Flood, ray-casting and circle
 * fill are each expected to bring the shell to the full 125, while the DEM fill fills whole
 * columns from z 0 upward. The tests also pass invalid options and a cube set with one cube
 * missing.
 */
package com.belriza.operator;

import static com.belriza.operator.TestCubes.count;
import static com.belriza.operator.TestCubes.shell;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VoxelOpFillTest {

    private final BasicDataCube[] shell = {shell(0, 10, 10, 10, 5)};

    @Test
    void floodFillsAHollowShell() {
        BasicDataCube[] r = VoxelOpFill.fillNeighborFlood(shell, Neighbor.N6);
        assertEquals(125, count(r));
        assertTrue(r[0].getBit(12, 12, 12));
        // The input still holds its 98 voxels, so the fill does not write into the cubes it is
        // given.
        assertEquals(98, count(shell));
    }

    @Test
    void floodCrossesACubeBoundaryButNotIntoAMissingCube() {
        // A shell at x 61..65 lies in cubes 0 and 1.
        BasicDataCube left = shell(0, 61, 10, 10, 5);
        // Cube 1 starts at global x 64, so local x -3 there is global 61 and both calls describe
        // the same shell; the sum of 98 shows the two halves add up to it.
        BasicDataCube right = shell(1, -3, 10, 10, 5);
        int before = count(left, right);
        assertEquals(98, before);
        BasicDataCube[] both = VoxelOpFill.fillNeighborFlood(new BasicDataCube[]{left, right}, Neighbor.N6);
        assertEquals(125, count(both));
        // Local x 0 of cube 1 is global x 64, an interior voxel of the hollow x 62..64, so the
        // flood must have crossed the cube boundary.
        assertTrue(both[1].getBit(0, 12, 12));
        // Alone, cube 0 holds a shell open towards the position of cube 1.
        assertEquals(count(left), count(VoxelOpFill.fillNeighborFlood(new BasicDataCube[]{left}, Neighbor.N6)));
    }

    @Test
    void rayCastingFillsBetweenOddCrossings() {
        // One axis already gives the full block, and the three axes together give the same 125.
        assertEquals(125, count(VoxelOpFill.fillRayCasting(shell, new int[]{VoxelOpFill.RAY_X})));
        assertEquals(125, count(VoxelOpFill.fillRayCasting(shell, new int[]{VoxelOpFill.RAY_X, VoxelOpFill.RAY_Y, VoxelOpFill.RAY_Z})));
        // The same axis given twice is rejected, and so is the unlisted axis code 4.
        assertThrows(IllegalArgumentException.class,
                () -> VoxelOpFill.fillRayCasting(shell, new int[]{VoxelOpFill.RAY_Z, VoxelOpFill.RAY_Z}));
        assertThrows(IllegalArgumentException.class, () -> VoxelOpFill.fillRayCasting(shell, new int[]{4}));
    }

    @Test
    void demFillsEveryEmptyVoxelBelowAColumnTop() {
        BasicDataCube[] r = VoxelOpFill.fillDEM(shell);
        // 25 columns, each from z 0 up to its top at 14.
        assertEquals(25 * 15, count(r));
        // (10, 10, 0) lies under the shell's 5 x 5 footprint at x, y 10..14, while (9, 10, 0) lies
        // outside it, so only the columns under the shell are filled.
        assertTrue(r[0].getBit(10, 10, 0));
        assertFalse(r[0].getBit(9, 10, 0));
    }

    @Test
    void circleFillsClosedRingsPerSlice() {
        assertEquals(125, count(VoxelOpFill.fillCircle(shell, new int[]{VoxelOpFill.CIRCLE_XY})));
        // Two slice directions together also give the full block.
        assertEquals(125, count(VoxelOpFill.fillCircle(shell, new int[]{VoxelOpFill.CIRCLE_YZ, VoxelOpFill.CIRCLE_ZX})));
        // A shell open on its top face leaves no closed ring in the yz and zx slices, but the top
        // xy slice becomes one.
        BasicDataCube open = shell(0, 10, 10, 10, 5);
        // Clearing the 3 x 3 centre of the top face at z 14 leaves 98 - 9 = 89 voxels and opens
        // the interior.
        for (int x = 11; x < 14; x++)
            for (int y = 11; y < 14; y++)
                open.setBit(x, y, 14, false);
        BasicDataCube[] in = {open};
        // No yz or zx slice through the interior is closed any more, so nothing is added and the
        // count stays 89.
        assertEquals(89, count(VoxelOpFill.fillCircle(in, new int[]{VoxelOpFill.CIRCLE_YZ, VoxelOpFill.CIRCLE_ZX})));
        // Every xy slice from z 11 to z 14 is still a closed square ring, the top one being the
        // face's remaining border, so the block fills to 125.
        assertEquals(125, count(VoxelOpFill.fillCircle(in, new int[]{VoxelOpFill.CIRCLE_XY})));
        // An empty direction list is rejected.
        assertThrows(IllegalArgumentException.class, () -> VoxelOpFill.fillCircle(shell, new int[0]));
    }
}
