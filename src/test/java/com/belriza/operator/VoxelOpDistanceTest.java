/*
 * Checks the three distance measures between two selected objects, each returning the distance and
 * a path cube that joins the objects. Objects 1 and 2 are chosen by a value range and a pass
 * option. The distances are measured from (1, 2, 3), the bar's centre, to (4, 8, 5), and a bad
 * range or option is refused.
 */
package com.belriza.operator;

import static com.belriza.operator.TestCubes.bit;
import static com.belriza.operator.TestCubes.count;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VoxelOpDistanceTest {

    private static final int IN = VoxelOpDistance.DISTANCE_PASS_TRUE;
    // Object 1 is a 3x1x1 bar centred on (1, 2, 3); object 2 the voxel (4, 8, 5).
    private final BasicDataCube[] a = {bit(0, 0, 0, 2, 3, 1, 2, 3, 2, 2, 3)};
    private final BasicDataCube[] b = {bit(0, 0, 4, 8, 5)};

    private static BasicDataCube path(Object[] r) {
        BasicDataCube[] cubes = (BasicDataCube[]) r[1];
        assertEquals(1, cubes.length);
        // Every path must contain both end points, (1, 2, 3) and (4, 8, 5), and fit in one cube.
        assertTrue(cubes[0].getBit(1, 2, 3) && cubes[0].getBit(4, 8, 5));
        return cubes[0];
    }

    @Test
    void euclideanGivesTheStraightDistance() {
        Object[] r = VoxelOpDistance.distanceEuclidean(a, true, null, IN, b, true, null, IN);
        // The offsets are 3, 6 and 2, and sqrt(9 + 36 + 4) = sqrt(49) = 7.
        assertEquals(7.0, r[0]);
        // 3 + 6 + 2 boundary crossings, two of them (y with z) at the same point: 9 steps.
        assertEquals(10, count(path(r)));
    }

    @Test
    void manhattanGivesTheAxisDistanceAndAnLShapedPath() {
        Object[] r = VoxelOpDistance.distanceManhattan(a, true, null, IN, b, true, null, IN);
        // 3 + 6 + 2 = 11 steps, so the path holds 11 + 1 = 12 voxels.
        assertEquals(11, r[0]);
        assertEquals(12, count(path(r)));
    }

    @Test
    void chebyshevGivesTheLargestAxisDistance() {
        Object[] r = VoxelOpDistance.distanceChebyshev(a, true, null, IN, b, true, null, IN);
        // max(3, 6, 2) = 6 diagonal steps, so the path holds 7 voxels.
        assertEquals(6, r[0]);
        assertEquals(7, count(path(r)));
    }

    @Test
    void objectsAreSelectedByRangeAndOption() {
        // With PASS_FALSE on [true, ...), object 2 is every unset voxel: its box is the whole cube.
        Object[] r = VoxelOpDistance.distanceChebyshev(a, true, null, IN, b, true, null, VoxelOpDistance.DISTANCE_PASS_FALSE);
        // The expected value is max(30, 29, 28) = 30, the Chebyshev distance from (1, 2, 3) to
        // (31, 31, 31).
        assertEquals(Math.max(Math.abs(31 - 1), Math.max(Math.abs(31 - 2), Math.abs(31 - 3))), r[0]);
        assertThrows(IllegalArgumentException.class,
                () -> VoxelOpDistance.distanceEuclidean(a, 1, 1, IN, b, true, null, IN));
        assertThrows(IllegalArgumentException.class,
                () -> VoxelOpDistance.distanceEuclidean(a, true, null, 1, b, true, null, IN));
    }
}
