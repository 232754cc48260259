/*
 * Checks the focal statistics of VoxelOpFocal, where each output voxel is a statistic over a
 * window of neighbours set by a Neighbor pattern and a step distance. The fixtures put a few
 * distinct values into a cube of 1s, so each expected number can be worked by hand. Further tests
 * cover windows that reach into an adjacent cube or a missing one, sentinels, counting values in a
 * range, and rejected input.
 */
package com.belriza.operator;

import static com.belriza.operator.TestCubes.cube;
import static com.belriza.operator.TestCubes.value;
import static com.belriza.operator.VoxelOpFocal.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belriza.operator.BasicDataCube.DataType;
import com.belriza.operator.BasicDataCube.Resolution;
import org.junit.jupiter.api.Test;

class VoxelOpFocalTest {

    /** An INT cube of 1s with 7 at (10, 10, 10) and 4 at (11, 10, 10). */
    private final BasicDataCube[] ones = {cube(DataType.INT, null, 1)};

    {
        // The two values sit side by side along x, so each lies in the other's N6 window.
        ones[0].setInt(10, 10, 10, 7);
        ones[0].setInt(11, 10, 10, 4);
    }

    @Test
    void computesWindowStatistics() {
        // The N6 window of (10, 10, 10) holds 7, 4 and five 1s.
        assertEquals(16.0 / 7, value(mean(ones, Neighbor.N6, 1)[0], 10, 10, 10), 1e-12);
        assertEquals(16, value(sum(ones, Neighbor.N6, 1)[0], 10, 10, 10));
        assertEquals(1, value(min(ones, Neighbor.N6, 1)[0], 10, 10, 10));
        assertEquals(7, value(max(ones, Neighbor.N6, 1)[0], 10, 10, 10));
        // This is the population variance: the squares sum to 49 + 16 + 5 = 70, so 70/7 - (16/7)^2
        // = 490/49 - 256/49 = 234/49.
        assertEquals(234.0 / 49, value(variance(ones, Neighbor.N6, 1)[0], 10, 10, 10), 1e-12);
        assertEquals(Math.sqrt(234.0 / 49), value(standardDeviation(ones, Neighbor.N6, 1)[0], 10, 10, 10), 1e-12);
        // Five of the seven values are 1, so the majority and the median are both 1.
        assertEquals(1, value(majority(ones, Neighbor.N6, 1)[0], 10, 10, 10));
        assertEquals(1, value(median(ones, Neighbor.N6, 1)[0], 10, 10, 10));
        // The mean turns an INT input into DOUBLE, while max keeps INT.
        assertEquals(DataType.DOUBLE, mean(ones, Neighbor.N6, 1)[0].datatype());
        assertEquals(DataType.INT, max(ones, Neighbor.N6, 1)[0].datatype());
        // The window grows with the neighbourhood and the distance.
        assertEquals(36, value(sum(ones, Neighbor.N26, 1)[0], 10, 10, 10));
        assertEquals(28, value(sum(ones, Neighbor.N18, 1)[0], 10, 10, 10));
        // Distance 2 under N6 gives 25 values, as many as the points within two N6 steps (1 + 6 +
        // 18), so the sum is 7 + 4 + 23 = 34.
        assertEquals(34, value(sum(ones, Neighbor.N6, 2)[0], 10, 10, 10));
        // Far from the two values, the window holds seven 1s.
        assertEquals(7, value(sum(ones, Neighbor.N6, 1)[0], 30, 30, 30));
    }

    @Test
    void aWindowCrossesIntoTheNeighbouringCubeOrSkipsAMissingOne() {
        BasicDataCube left = cube(DataType.DOUBLE, null, 0.0);
        left.setDouble(63, 5, 5, 14.0);
        BasicDataCube right = new BasicDataCube((byte) 0, 1, 0, 0, DataType.DOUBLE, Resolution.R64, null, 0.0);
        // Only (63, 5, 5) holds 14, and it lies in both windows checked, so each mean is 14 / 7 =
        // 2.
        BasicDataCube[] both = mean(new BasicDataCube[]{left, right}, Neighbor.N6, 1);
        assertEquals(2.0, both[0].getDouble(63, 5, 5));
        assertEquals(2.0, both[1].getDouble(0, 5, 5));
        // Without cube 1 the window of (63, 5, 5) holds six values.
        assertEquals(14.0 / 6, mean(new BasicDataCube[]{left}, Neighbor.N6, 1)[0].getDouble(63, 5, 5));
    }

    @Test
    void countsTheValuesInARange() {
        // The low bound counts as inside and the high bound as outside, with null meaning no
        // bound; at (10, 10, 10) only 7 and 4 reach 4, which gives 2.
        BasicDataCube[] r = count(ones, Neighbor.N6, 1, 4, null);
        assertEquals(DataType.INT, r[0].datatype());
        assertEquals(2, r[0].getInt(10, 10, 10));
        // The window of (11, 10, 10) holds 4, 7 and five 1s, and [1, 4) takes exactly the five 1s.
        assertEquals(5, count(ones, Neighbor.N6, 1, 1, 4)[0].getInt(11, 10, 10));
        // A window of sentinels only counts 0.
        BasicDataCube sparse = cube(DataType.BYTE, (byte) 0, null);
        sparse.setByte(1, 1, 1, (byte) 3);
        // With both bounds null every non-sentinel value counts, and the window of (1, 1, 2) holds
        // only the 3.
        BasicDataCube counted = count(new BasicDataCube[]{sparse}, Neighbor.N6, 1, null, null)[0];
        assertEquals(1, counted.getInt(1, 1, 2));
        assertEquals(0, counted.getInt(9, 9, 9));
        // The empty range [4, 4) is rejected.
        assertThrows(IllegalArgumentException.class, () -> count(ones, Neighbor.N6, 1, 4, 4));
    }

    @Test
    void anEmptyWindowIsTheSentinel() {
        BasicDataCube sparse = cube(DataType.SHORT, (short) 0, null);
        sparse.setShort(1, 1, 1, (short) 3);
        // The window of (1, 1, 2) holds the 3, while that of (9, 9, 9) holds only sentinels, so
        // the result there is the sentinel and not a value.
        BasicDataCube r = max(new BasicDataCube[]{sparse}, Neighbor.N6, 1)[0];
        assertEquals(3, r.getShort(1, 1, 2));
        assertTrue(r.isSentinel(9, 9, 9));
        assertTrue(mean(new BasicDataCube[]{sparse}, Neighbor.N6, 1)[0].isSentinel(9, 9, 9));
    }

    @Test
    void rejectsBitCubesAndAnEmptyWindow() {
        assertThrows(IllegalArgumentException.class, () -> sum(new BasicDataCube[]{TestCubes.bit(0, 0)}, Neighbor.N6, 1));
        // Distance 0 is rejected.
        assertThrows(IllegalArgumentException.class, () -> sum(ones, Neighbor.N6, 0));
    }
}
