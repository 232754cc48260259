/*
 * Checks the comparison operators. Each returns a BIT cube marking where a voxel compares true:
 * against another cube at the same position, against a number, or inside a range that includes its
 * lower bound and excludes its upper bound, where either bound may be null. Sentinel voxels always
 * compare false. Bad operators, mismatched positions, Long operands, equal range bounds and NaN
 * voxels are refused.
 */
package com.belriza.operator;

import static com.belriza.operator.TestCubes.count;
import static com.belriza.operator.TestCubes.cube;
import static com.belriza.operator.VoxelOpComparison.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belriza.operator.BasicDataCube.DataType;
import com.belriza.operator.BasicDataCube.Resolution;
import org.junit.jupiter.api.Test;

class VoxelOpComparisonTest {

    @Test
    void comparesTwoCubesWithEachOperator() {
        BasicDataCube ints = cube(DataType.INT, -1, 3);
        ints.setInt(0, 0, 1, 5);
        ints.setInt(0, 0, 2, -1);
        BasicDataCube doubles = cube(DataType.DOUBLE, null, 4.0);
        doubles.setDouble(0, 0, 0, 3.0);
        // Voxel (0, 0, 0): 3 vs 3; (0, 0, 1): 5 vs 4; (0, 0, 2): sentinel; the rest 3 vs 4.
        int[][] expected = {
                {COMPARE_OP_EQUAL, 1, 0, 0, 0}, {COMPARE_OP_NOT_EQUAL, 0, 1, 0, 1},
                {COMPARE_OP_GREATER_THAN, 0, 1, 0, 0}, {COMPARE_OP_LESS_THAN, 0, 0, 0, 1},
                {COMPARE_OP_GREATER_THAN_EQUAL, 1, 1, 0, 0}, {COMPARE_OP_LESS_THAN_EQUAL, 1, 0, 0, 1}};
        for (int[] row : expected) {
            // The sentinel voxel at z 2 is false even for NOT_EQUAL, so sentinels are left out
            // rather than compared.
            BasicDataCube r = compare(ints, doubles, row[0]);
            assertEquals(DataType.BIT, r.datatype());
            for (int z = 0; z < 4; z++) {
                assertEquals(row[z + 1] == 1, r.getBit(0, 0, z), "op " + row[0] + " z " + z);
            }
        }
        // Operator 6 is outside the six defined operators and is refused.
        assertThrows(IllegalArgumentException.class, () -> compare(ints, doubles, 6));
        BasicDataCube elsewhere = new BasicDataCube((byte) 0, 1, 0, 0, DataType.INT, Resolution.R64, null, null);
        // The second cube is at col 1, so the two cubes do not cover the same voxels and the call
        // is refused.
        assertThrows(IllegalArgumentException.class, () -> compare(ints, elsewhere, COMPARE_OP_EQUAL));
    }

    @Test
    void comparesACubeWithANumber() {
        BasicDataCube bytes = cube(DataType.BYTE, (byte) 0, null);
        bytes.setByte(1, 1, 1, (byte) 7);
        bytes.setByte(1, 1, 2, (byte) 2);
        // Only the 7 exceeds 5; the 2 does not, and the sentinel voxels are always false.
        assertEquals(1, count(compare(bytes, 5, COMPARE_OP_GREATER_THAN)));
        // Every voxel but the two set ones is the sentinel 0, so false.
        assertEquals(2, count(compare(bytes, 100.5, COMPARE_OP_LESS_THAN)));
        BasicDataCube bits = TestCubes.bit(0, 0, 3, 3, 3);
        assertTrue(compare(bits, true, COMPARE_OP_EQUAL).getBit(3, 3, 3));
        // A Long operand is refused, as it is in the arithmetic operators.
        assertThrows(IllegalArgumentException.class, () -> compare(bytes, 5L, COMPARE_OP_EQUAL));
    }

    @Test
    void rangeIsHalfOpenAndMayBeOpenOnOneSide() {
        BasicDataCube floats = cube(DataType.FLOAT, null, 0f);
        floats.setFloat(0, 0, 1, 10f);
        floats.setFloat(0, 0, 2, 9.5f);
        floats.setFloat(0, 0, 3, -1f);
        // Values 0, 10, 9.5, -1: 0 and 9.5 lie in [0, 10), while 10 (upper bound excluded) and -1
        // do not.
        BasicDataCube r = compareRange(floats, 0, 10);
        assertTrue(r.getBit(0, 0, 0) && r.getBit(0, 0, 2));
        assertFalse(r.getBit(0, 0, 1) || r.getBit(0, 0, 3));
        // A null lower bound leaves only the upper: -1 < 0 is the one match. With [9.5, null), 9.5
        // and 10 match.
        assertEquals(1, count(compareRange(floats, null, 0)));
        assertEquals(2, count(compareRange(floats, 9.5f, null)));
        assertThrows(IllegalArgumentException.class, () -> compareRange(floats, 10, 10));
        floats.setFloat(0, 0, 4, Float.NaN);
        // The cube has no sentinel, so a NaN voxel cannot be placed in the range and makes the
        // call throw.
        assertThrows(ArithmeticException.class, () -> compareRange(floats, 0, 10));
    }
}
