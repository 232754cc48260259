/*
 * Checks the arithmetic operators: element-wise add, sub, mul, div and mod between two cubes or
 * between a cube and a number, and how the result's data type is chosen. It also covers division
 * by zero with and without sentinels, how sentinel voxels carry through, the per-cube mean,
 * variance, deviation, min and max, the per-voxel pow, sqrt and log, and trigonometry in degree
 * and radian mode.
 */
package com.belriza.operator;

import static com.belriza.operator.TestCubes.cube;
import static org.junit.jupiter.api.Assertions.*;

import com.belriza.operator.BasicDataCube.DataType;
import org.junit.jupiter.api.Test;

class VoxelOpArithmeticTest {

    private static final int DEG = VoxelOpArithmetic.TRIG_FUNC_DEGREE;

    @Test
    void combinesTwoCubesAndWidensTheType() {
        BasicDataCube a = cube(DataType.BYTE, null, (byte) 100);
        BasicDataCube b = cube(DataType.BYTE, null, (byte) 100);
        // The result type follows the values: 100 + 100 = 200 does not fit a byte, so the sum is
        // SHORT. Meanwhile 100 - 100 = 0 stays BYTE.
        BasicDataCube sum = VoxelOpArithmetic.add(a, b);
        assertEquals(DataType.SHORT, sum.datatype());
        assertEquals(200, sum.getShort(3, 4, 5));
        BasicDataCube small = VoxelOpArithmetic.sub(a, b);
        assertEquals(DataType.BYTE, small.datatype());
        assertEquals(0, small.getByte(0, 0, 0));
        BasicDataCube ints = cube(DataType.INT, null, 7);
        BasicDataCube threes = cube(DataType.FLOAT, null, 3f);
        // INT times FLOAT yields FLOAT, here 7 * 3 = 21.
        BasicDataCube product = VoxelOpArithmetic.mul(ints, threes);
        assertEquals(DataType.FLOAT, product.datatype());
        assertEquals(21f, product.getFloat(1, 1, 1));
        assertEquals(1, VoxelOpArithmetic.mod(ints, cube(DataType.INT, null, 3)).getInt(1, 1, 1));
        // 7 / 2 = 3.5 is not whole, so the quotient is DOUBLE. In the sentinel case below, 6 / 2 =
        // 3 stays INT, which shows the type depends on the quotients and not only on the operands.
        BasicDataCube quotient = VoxelOpArithmetic.div(ints, cube(DataType.INT, null, 2));
        assertEquals(DataType.DOUBLE, quotient.datatype());
        assertEquals(3.5, quotient.getDouble(0, 0, 0));
    }

    @Test
    void combinesACubeWithANumber() {
        BasicDataCube ints = cube(DataType.INT, null, 7);
        ints.setInt(0, 0, 0, 8);
        // One quotient is 3.5, so the whole cube becomes DOUBLE; the exact 8 / 2 is then read as
        // 4.0.
        BasicDataCube half = VoxelOpArithmetic.div(ints, Integer.valueOf(2));
        assertEquals(DataType.DOUBLE, half.datatype());
        assertEquals(3.5, half.getDouble(1, 1, 1));
        assertEquals(4.0, half.getDouble(0, 0, 0));
        BasicDataCube bytes = cube(DataType.BYTE, null, (byte) 100);
        assertEquals(DataType.SHORT, VoxelOpArithmetic.add(bytes, (byte) 100).datatype());
        assertEquals(-28, VoxelOpArithmetic.sub(bytes, (short) 128).getShort(0, 0, 0));
        // Multiplying by a double gives a DOUBLE cube: 100 * 2.5 = 250.0.
        assertEquals(250.0, VoxelOpArithmetic.mul(bytes, 2.5).getDouble(0, 0, 0));
        assertEquals(1, VoxelOpArithmetic.mod(ints, 2).getInt(1, 1, 1));
        // 7 mod 2 = 1, and the remainder of two ints stays INT.
        assertEquals(DataType.INT, VoxelOpArithmetic.mod(ints, 2).datatype());
        // Only number types the cube accepts may be used: a Long operand and a NaN operand are
        // both refused.
        assertThrows(IllegalArgumentException.class, () -> VoxelOpArithmetic.add(ints, 2L));
        assertThrows(IllegalArgumentException.class, () -> VoxelOpArithmetic.add(ints, Double.NaN));
    }

    @Test
    void divisionByZeroThrowsWithoutSentinelsAndGivesASentinelWithThem() {
        BasicDataCube ints = cube(DataType.INT, null, 6);
        BasicDataCube zeroAt = cube(DataType.INT, null, 2);
        zeroAt.setInt(1, 2, 3, 0);
        // Without sentinels, one zero divisor voxel, at (1, 2, 3), makes both div and mod throw.
        // The same happens when dividing by the number 0.
        assertThrows(ArithmeticException.class, () -> VoxelOpArithmetic.div(ints, zeroAt));
        assertThrows(ArithmeticException.class, () -> VoxelOpArithmetic.mod(ints, zeroAt));
        assertThrows(ArithmeticException.class, () -> VoxelOpArithmetic.div(ints, 0));
        BasicDataCube withSentinel = cube(DataType.INT, -1, 6);
        withSentinel.setInt(0, 0, 0, -1);
        // With a sentinel in the dividend, the zero-divisor voxel becomes the sentinel instead of
        // throwing. The voxel that was already -1 stays a sentinel, and the others give 6 / 2 = 3.
        BasicDataCube r = VoxelOpArithmetic.div(withSentinel, zeroAt);
        assertEquals(DataType.INT, r.datatype());
        assertTrue(r.isSentinel(1, 2, 3));
        assertTrue(r.isSentinel(0, 0, 0));
        assertEquals(3, r.getInt(5, 5, 5));
        // Even with sentinels, a plain number 0 as divisor still throws.
        assertThrows(ArithmeticException.class, () -> VoxelOpArithmetic.div(withSentinel, 0));
    }

    @Test
    void sentinelVoxelsStaySentinels() {
        BasicDataCube bytes = cube(DataType.BYTE, (byte) 0, (byte) 3);
        bytes.setByte(0, 0, 0, (byte) 0);
        // The sentinel voxel (0) is not incremented and remains a sentinel. Other voxels go from 3
        // to 4.
        BasicDataCube r = VoxelOpArithmetic.add(bytes, (byte) 1);
        assertTrue(r.isSentinel(0, 0, 0));
        assertEquals(4, r.getByte(1, 1, 1));
        // 126 fits a byte cube with sentinels, 127 is the sentinel itself and widens to SHORT.
        assertEquals(DataType.BYTE, VoxelOpArithmetic.add(bytes, (byte) 123).datatype());
        assertEquals(DataType.SHORT, VoxelOpArithmetic.add(bytes, (byte) 124).datatype());
        // Squaring also keeps the sentinel voxel, while 3 becomes 9.
        BasicDataCube[] squared = VoxelOpArithmetic.pow(new BasicDataCube[]{bytes});
        assertTrue(squared[0].isSentinel(0, 0, 0));
        assertEquals(9, squared[0].getByte(1, 1, 1));
    }

    @Test
    void summarisesEachCube() {
        // Sentinel 0 with a null init leaves every voxel a sentinel except the two written ones, 2
        // and 4. Mean 3 and variance 1 = ((2-3)^2 + (4-3)^2) / 2 show the variance divides by the
        // count and not by count - 1. The all-sentinel float cube yields NaN and null.
        BasicDataCube a = cube(DataType.SHORT, (short) 0, null);
        a.setShort(0, 0, 0, (short) 2);
        a.setShort(0, 0, 1, (short) 4);
        BasicDataCube empty = cube(DataType.FLOAT, 0f, null);
        BasicDataCube[] cubes = {a, empty};
        assertArrayEquals(new double[]{3, Double.NaN}, VoxelOpArithmetic.mean(cubes));
        assertArrayEquals(new double[]{1, Double.NaN}, VoxelOpArithmetic.variance(cubes));
        assertArrayEquals(new double[]{1, Double.NaN}, VoxelOpArithmetic.standardDeviation(cubes));
        assertArrayEquals(new Object[]{(short) 2, null}, VoxelOpArithmetic.min(cubes));
        assertArrayEquals(new Object[]{(short) 4, null}, VoxelOpArithmetic.max(cubes));
        BasicDataCube doubles = cube(DataType.DOUBLE, null, -1.5);
        // Without a sentinel every voxel counts; max returns the stored value boxed as its type,
        // here the Double -1.5.
        assertEquals(-1.5, VoxelOpArithmetic.max(new BasicDataCube[]{doubles})[0]);
    }

    @Test
    void appliesFunctionsToEachVoxel() {
        BasicDataCube ints = cube(DataType.INT, null, 4);
        BasicDataCube[] in = {ints};
        // 4 squared stays INT (16), while sqrt gives DOUBLE 2.0 and log is the natural logarithm.
        assertEquals(16, VoxelOpArithmetic.pow(in)[0].getInt(0, 0, 0));
        assertEquals(2.0, VoxelOpArithmetic.sqrt(in)[0].getDouble(0, 0, 0));
        assertEquals(Math.log(4), VoxelOpArithmetic.log(in)[0].getDouble(0, 0, 0));
        ints.setInt(0, 0, 0, -4);
        // A negative voxel under sqrt, or a zero voxel under log, makes the whole operation throw
        // ArithmeticException.
        assertThrows(ArithmeticException.class, () -> VoxelOpArithmetic.sqrt(in));
        ints.setInt(0, 0, 0, 0);
        assertThrows(ArithmeticException.class, () -> VoxelOpArithmetic.log(in));
    }

    @Test
    void trigonometryInDegreesIsExactAtRightAngles() {
        BasicDataCube angles = cube(DataType.INT, null, 0);
        // The angles include 450 and -90 to show that values outside 0..360 wrap: 450 acts as 90.
        int[] degrees = {90, 180, 270, 450, -90, 30, 135};
        for (int z = 0; z < degrees.length; z++) {
            angles.setInt(0, 0, z, degrees[z]);
        }
        BasicDataCube[] in = {angles};
        BasicDataCube sin = VoxelOpArithmetic.sin(in, DEG)[0];
        BasicDataCube cos = VoxelOpArithmetic.cos(in, DEG)[0];
        double[] sines = {1, 0, -1, 1, -1, 0.5, Math.sqrt(0.5)};
        double[] cosines = {0, -1, 0, 0, 0, Math.sqrt(0.75), -Math.sqrt(0.5)};
        for (int z = 0; z < degrees.length; z++) {
            assertEquals(sines[z], sin.getDouble(0, 0, z), 1e-15, "sin " + degrees[z]);
            assertEquals(cosines[z], cos.getDouble(0, 0, z), 1e-15, "cos " + degrees[z]);
        }
        // These zeros must be exact, not merely within tolerance. Math.sin(Math.PI) is about
        // 1.2e-16, so the degree path has to land on exact values at right angles.
        assertEquals(0.0, sin.getDouble(0, 0, 1));
        assertEquals(0.0, cos.getDouble(0, 0, 0));
        assertEquals(DataType.DOUBLE, sin.datatype());
        // The angles include 90 and 270, where tan is undefined, so tan throws.
        assertThrows(ArithmeticException.class, () -> VoxelOpArithmetic.tan(in, DEG));
        BasicDataCube[] flat = {cube(DataType.DOUBLE, null, 45.0)};
        assertEquals(1.0, VoxelOpArithmetic.tan(flat, DEG)[0].getDouble(0, 0, 0), 1e-15);
        BasicDataCube[] pi = {cube(DataType.DOUBLE, null, Math.PI / 2)};
        // In radian mode, sin(PI / 2) is exactly 1.0.
        assertEquals(1.0, VoxelOpArithmetic.sin(pi, VoxelOpArithmetic.TRIG_FUNC_RADIAN)[0].getDouble(0, 0, 0));
        // A mode value of 3 is neither degree nor radian mode and is refused.
        assertThrows(IllegalArgumentException.class, () -> VoxelOpArithmetic.cos(pi, 3));
    }
}
