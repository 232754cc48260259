/*
 * Checks VoxelOpLocal, which combines a stack of cubes at one position voxel by voxel. Each input
 * value can first be scaled by a weight and shifted by a bias, then passed through a function, and
 * the values are then reduced to a statistic, a count or a class. The stack helper puts one value
 * per cube at the origin and 0 elsewhere, so origin results can be worked by hand, and other
 * voxels show how zeros and sentinels are handled.
 */
package com.belriza.operator;

import static com.belriza.operator.TestCubes.cube;
import static com.belriza.operator.TestCubes.value;
import static com.belriza.operator.VoxelOpLocal.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belriza.operator.BasicDataCube.DataType;
import com.belriza.operator.BasicDataCube.Resolution;
import org.junit.jupiter.api.Test;

class VoxelOpLocalTest {

    /** One INT cube per value, each holding its value at (0, 0, 0) and 0 elsewhere. */
    private static BasicDataCube[] stack(int... values) {
        BasicDataCube[] cubes = new BasicDataCube[values.length];
        for (int i = 0; i < values.length; i++) {
            cubes[i] = cube(DataType.INT, null, null);
            cubes[i].setInt(0, 0, 0, values[i]);
        }
        return cubes;
    }

    private static double at0(BasicDataCube cube) {
        return value(cube, 0, 0, 0);
    }

    @Test
    void computesStatisticsAcrossCubes() {
        BasicDataCube[] cs = stack(1, 2, 2);
        assertEquals(5.0 / 3, at0(mean(cs, null, null)), 1e-12);
        assertEquals(5, at0(sum(cs, null, null)));
        assertEquals(1, at0(min(cs, null, null)));
        assertEquals(2, at0(max(cs, null, null)));
        // This is the population variance: the squares of 1, 2, 2 sum to 9, so 9/3 - (5/3)^2 =
        // 27/9 - 25/9 = 2/9.
        assertEquals(2.0 / 9, at0(variance(cs, null, null)), 1e-12);
        assertEquals(Math.sqrt(2.0 / 9), at0(standardDeviation(cs, null, null)), 1e-7);
        assertEquals(2, at0(majority(cs, null, null)));
        assertEquals(2, at0(median(cs, null, null)));
        // With an even count the median is the mean of the middle two values, (1 + 2) / 2.
        assertEquals(1.5, at0(median(stack(1, 2), null, null)));
        // A tie between the most frequent values is averaged.
        assertEquals(2, at0(majority(stack(1, 1, 3, 3), null, null)));
        // A sum of INT cubes stays INT.
        assertEquals(DataType.INT, sum(cs, null, null).datatype());
    }

    @Test
    void appliesWeightsAndBiasesFirst() {
        BasicDataCube[] cs = stack(1, 2, 2);
        // A null weight or bias leaves that cube's value as it is: 1 * 2 + 1 = 3, plus 2 and 2,
        // gives 7.
        assertEquals(7, at0(sum(cs, new Object[]{2, null, null}, new Object[]{1, null, null})));
        // Fractional weights make the result DOUBLE: 0.5 + 1 + 1 = 2.5.
        BasicDataCube half = sum(cs, new Object[]{0.5, 0.5, 0.5}, null);
        assertEquals(DataType.DOUBLE, half.datatype());
        assertEquals(2.5, at0(half));
        // A bias reaches every voxel, also those that hold 0.
        assertEquals(3, value(sum(cs, null, new Object[]{1, 1, 1}), 9, 9, 9));
        // Two weights for three cubes are rejected, and so is a bias array that mixes Integer and
        // Long.
        assertThrows(IllegalArgumentException.class, () -> sum(cs, new Object[]{1, 1}, null));
        assertThrows(IllegalArgumentException.class, () -> sum(cs, null, new Object[]{1, 1, 1L}));
    }

    @Test
    void aVoxelThatEveryCubeLeavesEmptyIsTheSentinel() {
        // Both cubes are filled with the sentinel -1, so only the voxels set below hold values.
        BasicDataCube a = cube(DataType.SHORT, (short) -1, (short) -1);
        BasicDataCube b = cube(DataType.SHORT, (short) -1, (short) -1);
        a.setShort(0, 0, 0, (short) 4);
        b.setShort(0, 0, 0, (short) 6);
        b.setShort(0, 0, 1, (short) 8);
        BasicDataCube r = mean(new BasicDataCube[]{a, b}, null, null);
        // At (0, 0, 1) only b has a value, so the mean is 8 alone, since sentinels are skipped and
        // not averaged in.
        assertEquals(5, at0(r));
        assertEquals(8, value(r, 0, 0, 1));
        // (0, 0, 2) is a sentinel in every cube, so the result keeps the sentinel there.
        assertTrue(r.isSentinel(0, 0, 2));
        assertFalse(r.isSentinel(0, 0, 0));
        // A cube without sentinels gives a value at every voxel.
        BasicDataCube c = cube(DataType.SHORT, null, (short) 2);
        BasicDataCube open = mean(new BasicDataCube[]{a, c}, null, null);
        // At (0, 0, 2) a is skipped and c supplies the 2.
        assertEquals(2, value(open, 0, 0, 2));
        assertFalse(open.isSentinel(0, 0, 2));
        // countCompare gives 0, not the sentinel, where no cube has a value.
        assertEquals(0, value(countCompare(new BasicDataCube[]{a, b}, null, null, 0, LOCAL_OP_GREATER_THAN), 0, 0, 2));
    }

    @Test
    void appliesFunctionsThenReduces() {
        BasicDataCube[] cs = stack(1, 2, 2);
        // pow squares each value before the reduction: 1, 4, 4 has mean 3 and majority 4.
        assertEquals(3, at0(pow(cs, null, null, LOCAL_OPTION_MEAN)));
        assertEquals(4, at0(pow(cs, null, null, LOCAL_OPTION_MAJORITY)));
        BasicDataCube[] squares = stack(4, 9, 9);
        // sqrt of 4, 9, 9 gives 2, 3, 3, with mean 8/3 and majority 3.
        assertEquals(8.0 / 3, at0(sqrt(squares, null, null, LOCAL_OPTION_MEAN)), 1e-12);
        assertEquals(3.0, at0(sqrt(squares, null, null, LOCAL_OPTION_MAJORITY)));
        // The bias is added before the function: 4, 9, 9 become 5, 10, 10, and their majority 10
        // gives the natural log of 10.
        assertEquals(Math.log(10), at0(log(squares, null, new Object[]{1, 1, 1}, LOCAL_OPTION_MAJORITY)), 1e-12);
        // Without a bias, the 0s outside the origin reach log and it throws; with a bias of -3,
        // cube 0 turns negative under sqrt.
        assertThrows(ArithmeticException.class, () -> log(cs, null, null, LOCAL_OPTION_MEAN));
        assertThrows(ArithmeticException.class, () -> sqrt(cs, null, new Object[]{-3, 0, 0}, LOCAL_OPTION_MEAN));
        // A comparison constant in the reduction slot is rejected.
        assertThrows(IllegalArgumentException.class, () -> pow(cs, null, null, LOCAL_OP_EQUAL));
    }

    @Test
    void trigonometryReadsRadiansOrDegrees() {
        BasicDataCube[] angles = stack(90, 90, 30);
        // In degrees, 90, 90, 30 give the sines 1, 1, 0.5, so the majority is 1 and the mean 2.5 /
        // 3.
        assertEquals(1.0, at0(sin(angles, null, null, TRIG_FUNC_DEGREE, LOCAL_OPTION_MAJORITY)));
        assertEquals(2.5 / 3, at0(sin(angles, null, null, TRIG_FUNC_DEGREE, LOCAL_OPTION_MEAN)), 1e-15);
        // The mean of cos 90 and cos 270 is checked as exactly 0.0, with no tolerance.
        assertEquals(0.0, at0(cos(stack(90, 270), null, null, TRIG_FUNC_DEGREE, LOCAL_OPTION_MEAN)));
        assertEquals(1.0, at0(tan(stack(45), null, null, TRIG_FUNC_DEGREE, LOCAL_OPTION_MEAN)), 1e-15);
        assertEquals(Math.sin(2), at0(sin(stack(2), null, null, TRIG_FUNC_RADIAN, LOCAL_OPTION_MEAN)));
        // tan of 90 degrees has no value, so it throws.
        assertThrows(ArithmeticException.class, () -> tan(angles, null, null, TRIG_FUNC_DEGREE, LOCAL_OPTION_MEAN));
        // A reduction option in the angle-unit slot is rejected.
        assertThrows(IllegalArgumentException.class, () -> cos(angles, null, null, LOCAL_OPTION_MEAN, LOCAL_OPTION_MEAN));
    }

    @Test
    void countsTheCubesThatPassAComparison() {
        BasicDataCube[] cs = stack(1, 2, 2);
        // Against 2, the values 1, 2, 2 give equal 2, not equal 1, greater 0, less 1, at least 2
        // and at most 3.
        int[][] expected = {{LOCAL_OP_EQUAL, 2}, {LOCAL_OP_NOT_EQUAL, 1}, {LOCAL_OP_GREATER_THAN, 0},
                {LOCAL_OP_LESS_THAN, 1}, {LOCAL_OP_GREATER_THAN_EQUAL, 2}, {LOCAL_OP_LESS_THAN_EQUAL, 3}};
        for (int[] row : expected) {
            assertEquals(row[1], at0(countCompare(cs, null, null, 2, row[0])), "op " + row[0]);
        }
        // Away from the origin every cube holds 0, which is below 2 in all three.
        assertEquals(3, value(countCompare(cs, null, null, 2, LOCAL_OP_LESS_THAN), 5, 5, 5));
        assertThrows(IllegalArgumentException.class, () -> countCompare(cs, null, null, 2, LOCAL_OPTION_MEAN));
    }

    @Test
    void classifiesTheReducedValueByAComparison() {
        BasicDataCube[] cs = stack(1, 2, 2);
        // The mean 5/3 exceeds 1.5, so the origin gets the true class 10, while elsewhere the mean
        // 0 gets 20.
        BasicDataCube byMean = classifyCompare(cs, null, null, LOCAL_OPTION_MEAN, 1.5, LOCAL_OP_GREATER_THAN, 10, 20);
        assertEquals(10, at0(byMean));
        assertEquals(20, value(byMean, 1, 1, 1));
        // The majority 2 equals 2, which gives 1, and mixing a short class value with an int one
        // still yields an INT cube.
        BasicDataCube byMajority = classifyCompare(cs, null, null, LOCAL_OPTION_MAJORITY, 2, LOCAL_OP_EQUAL, (short) 1, 0);
        assertEquals(DataType.INT, byMajority.datatype());
        assertEquals(1, at0(byMajority));
    }

    @Test
    void classifiesByTheFirstMatchingRange() {
        // Rows are low, high, class; the low bound is inside, the high bound outside, and the
        // first row that holds the value wins.
        Object[][] table = {{0, 10, 1}, {10, 20, 2}, {5, 25, 3}};
        // 10 misses [0, 10), so [10, 20) gives 2 ahead of [5, 25).
        assertEquals(2, at0(classifyRange(stack(10), null, null, LOCAL_OPTION_MEAN, table, 9)));
        assertEquals(1, at0(classifyRange(stack(7), null, null, LOCAL_OPTION_MEAN, table, 9)));
        // 25 lies in no row, so the default 9 applies.
        assertEquals(9, at0(classifyRange(stack(25), null, null, LOCAL_OPTION_MEAN, table, 9)));
        // Weights of 11 give 11, 22, 22, and the majority 22 lies only in [5, 25).
        assertEquals(3, at0(classifyRange(stack(1, 2, 2), new Object[]{11, 11, 11}, null, LOCAL_OPTION_MAJORITY, table, 9)));
        // A row of two entries is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> classifyRange(stack(1), null, null, LOCAL_OPTION_MEAN, new Object[][]{{0, 10}}, 9));
    }

    @Test
    void classifiesTheSummedScore() {
        BasicDataCube[] cs = stack(150, 150, 150);
        cs[0].setInt(0, 0, 1, 250);
        cs[1].setInt(0, 0, 1, 150);
        cs[2].setInt(0, 0, 1, 150);
        // Each cube has its own list of low, high, score rows; the scores of the matching rows are
        // summed and the sum is classed by the levels, with 0 as the default.
        Object[][][] scores = {{{100, 200, 25}, {200, 300, 0}}, {{100, 300, 30}}, {{100, 300, 40}}};
        Object[][] levels = {{80, 100, 1}, {60, 80, 2}};
        BasicDataCube r = classifyScore(cs, scores, levels, 0);
        // 25 + 30 + 40 = 95 lies in [80, 100); 0 + 30 + 40 = 70 in [60, 80); elsewhere 0.
        assertEquals(1, at0(r));
        assertEquals(2, value(r, 0, 0, 1));
        // Every cube holds 0 at (0, 0, 2), which no score row covers, and the result is the
        // default 0.
        assertEquals(0, value(r, 0, 0, 2));
        // Scores for one cube out of three are rejected.
        assertThrows(IllegalArgumentException.class, () -> classifyScore(cs, new Object[][][]{scores[0]}, levels, 0));
    }

    @Test
    void rejectsCubesThatDoNotStack() {
        BasicDataCube a = cube(DataType.INT, null, null);
        // A cube one step along y sits at another position and cannot be stacked.
        BasicDataCube elsewhere = new BasicDataCube((byte) 0, 0, 1, 0, DataType.INT, Resolution.R64, null, null);
        assertThrows(IllegalArgumentException.class, () -> sum(new BasicDataCube[]{a, elsewhere}, null, null));
        // Bit cubes and an empty stack are rejected as well.
        assertThrows(IllegalArgumentException.class, () -> sum(new BasicDataCube[]{TestCubes.bit(0, 0)}, null, null));
        assertThrows(IllegalArgumentException.class, () -> sum(new BasicDataCube[0], null, null));
    }
}
