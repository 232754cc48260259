/*
 * Checks VoxelOpLogical. mask keeps or changes a cube's values according to a bit mask at the same
 * position, and and, or, xor and not turn range conditions on cubes into bit results. The ints
 * helper puts 1, 5, 1, 5 along z 0..3 at (0, 0). As the assertions show, the mask m is set at z 0
 * and z 1 and clear at z 2 and z 3.
 */
package com.belriza.operator;

import static com.belriza.operator.TestCubes.count;
import static com.belriza.operator.TestCubes.cube;
import static com.belriza.operator.VoxelOpLogical.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belriza.operator.BasicDataCube.DataType;
import com.belriza.operator.BasicDataCube.Resolution;
import org.junit.jupiter.api.Test;

class VoxelOpLogicalTest {

    private final BasicDataCube m = TestCubes.bit(0, 0, 0, 0, 0, 0, 0, 1);

    /** An INT cube whose voxels z = 0..3 along (0, 0) hold 1, 5, 1, 5 and the rest 0. */
    private static BasicDataCube ints(Object sentinel) {
        BasicDataCube cube = cube(DataType.INT, sentinel, null);
        for (int z = 0; z < 4; z++) {
            cube.setInt(0, 0, z, z % 2 == 0 ? 1 : 5);
        }
        return cube;
    }

    @Test
    void maskKeepsValuesWhereTheMaskMatches() {
        BasicDataCube c = ints(null);
        // Under MASK_PASS_TRUE a voxel keeps its value where the mask is set and takes the
        // replacement 9 elsewhere; MASK_PASS_FALSE swaps the two sides.
        BasicDataCube pass = mask(c, m, MASK_PASS_TRUE, 9);
        assertEquals(1, pass.getInt(0, 0, 0));
        assertEquals(5, pass.getInt(0, 0, 1));
        assertEquals(9, pass.getInt(0, 0, 2));
        BasicDataCube fail = mask(c, m, MASK_PASS_FALSE, 9);
        assertEquals(9, fail.getInt(0, 0, 1));
        assertEquals(1, fail.getInt(0, 0, 2));
        // With a sentinel and a null replacement, failing voxels get the sentinel -1.
        assertEquals(-1, mask(ints(-1), m, MASK_PASS_TRUE, null).getInt(5, 5, 5));
        // Without a sentinel a null replacement is rejected, and so are a DOUBLE replacement for
        // an INT cube and a change option in this four-argument form.
        assertThrows(IllegalArgumentException.class, () -> mask(c, m, MASK_PASS_TRUE, null));
        assertThrows(IllegalArgumentException.class, () -> mask(c, m, MASK_PASS_TRUE, 9.0));
        assertThrows(IllegalArgumentException.class, () -> mask(c, m, MASK_CHANGE_TRUE, 9));
    }

    @Test
    void maskWithAConditionChangesOnlyPassingVoxels() {
        BasicDataCube c = ints(null);
        // A voxel changes to 7 only where the mask is set and its value lies in [0, 5): z 0 with 1
        // changes, z 1 with 5 stays, and z 2 is unmasked.
        BasicDataCube onTrue = mask(c, m, MASK_CHANGE_TRUE, 0, 5, 7);
        assertEquals(7, onTrue.getInt(0, 0, 0));
        assertEquals(5, onTrue.getInt(0, 0, 1));
        assertEquals(1, onTrue.getInt(0, 0, 2));
        // With low bound 5 and no high bound, only unmasked voxels of at least 5 change: z 3 does,
        // while z 2 with 1 and (9, 9, 9) with 0 do not.
        BasicDataCube onFalse = mask(c, m, MASK_CHANGE_FALSE, 5, null, 7);
        assertEquals(1, onFalse.getInt(0, 0, 0));
        assertEquals(1, onFalse.getInt(0, 0, 2));
        assertEquals(7, onFalse.getInt(0, 0, 3));
        assertEquals(0, onFalse.getInt(9, 9, 9));
        // The empty range [3, 3) is rejected.
        assertThrows(IllegalArgumentException.class, () -> mask(c, m, MASK_CHANGE_TRUE, 3, 3, 7));
    }

    @Test
    void andOrXorFollowTheirTruthTables() {
        BasicDataCube c1 = ints(null);
        BasicDataCube c2 = ints(null);
        c2.setInt(0, 0, 0, 5);
        c2.setInt(0, 0, 1, 1);
        // c1 in [5, ...) at z 1, 3; c2 at z 0, 3; z 2 in neither.
        int[][] expected = {{0, 0, 0, 1}, {1, 1, 0, 1}, {1, 1, 0, 0}};
        BasicDataCube[] results = {
                and(c1, 5, null, CONDITION_PASS_TRUE, c2, 5, null, CONDITION_PASS_TRUE),
                or(c1, 5, null, CONDITION_PASS_TRUE, c2, 5, null, CONDITION_PASS_TRUE),
                xor(c1, 5, null, CONDITION_PASS_TRUE, c2, 5, null, CONDITION_PASS_TRUE)};
        for (int k = 0; k < 3; k++) {
            assertEquals(DataType.BIT, results[k].datatype());
            for (int z = 0; z < 4; z++) {
                assertEquals(expected[k][z] == 1, results[k].getBit(0, 0, z), "op " + k + " z " + z);
            }
        }
        // PASS_FALSE selects the outside of [0, 5): c1 at z 1, 3; all 0s of c2 are inside.
        assertEquals(2, count(or(c1, 0, 5, CONDITION_PASS_FALSE, c2, null, 0, CONDITION_PASS_TRUE)));
        BasicDataCube bits = TestCubes.bit(0, 0, 0, 0, 1);
        assertEquals(1, count(and(bits, true, null, CONDITION_PASS_TRUE, c1, 5, null, CONDITION_PASS_TRUE)));
    }

    @Test
    void aSentinelInEitherCubeGivesFalse() {
        BasicDataCube c1 = ints(5);
        BasicDataCube c2 = ints(null);
        // ints(5) makes 5 the sentinel, so z 1 of c1 counts as empty and the result there is false
        // even though c2's value passes, in either argument order.
        assertFalse(or(c1, 5, null, CONDITION_PASS_TRUE, c2, 5, null, CONDITION_PASS_TRUE).getBit(0, 0, 1));
        assertFalse(or(c2, 5, null, CONDITION_PASS_TRUE, c1, 5, null, CONDITION_PASS_TRUE).getBit(0, 0, 1));
        // not also gives false at the sentinel, rather than negating.
        assertFalse(not(c1, 0, 1, CONDITION_PASS_TRUE).getBit(0, 0, 1));
    }

    @Test
    void notNegatesTheCondition() {
        BasicDataCube c = ints(null);
        // Negating [0, 5) leaves only the two 5s.
        BasicDataCube r = not(c, 0, 5, CONDITION_PASS_TRUE);
        assertEquals(2, count(r));
        assertTrue(r.getBit(0, 0, 1) && r.getBit(0, 0, 3));
        // Negating PASS_FALSE selects [0, 5), which holds every voxel except the two 5s.
        assertEquals(64 * 64 * 64 - 2, count(not(c, 0, 5, CONDITION_PASS_FALSE)));
        // Reversed bounds are rejected, as is a mask option passed as a condition.
        assertThrows(IllegalArgumentException.class, () -> not(c, 5, 0, CONDITION_PASS_TRUE));
        assertThrows(IllegalArgumentException.class, () -> not(c, 0, 5, MASK_PASS_TRUE));
    }

    @Test
    void cubesAtDifferentPositionsAreRejected() {
        BasicDataCube c = ints(null);
        BasicDataCube above = new BasicDataCube((byte) 0, 0, 0, 1, DataType.INT, Resolution.R64, null, null);
        BasicDataCube otherLevel = new BasicDataCube((byte) 1, 0, 0, 0, DataType.BIT, Resolution.R64, null, null);
        // A cube one step along z is rejected, and so is a mask whose first constructor argument
        // is 1 instead of 0.
        assertThrows(IllegalArgumentException.class,
                () -> and(c, 0, 1, CONDITION_PASS_TRUE, above, 0, 1, CONDITION_PASS_TRUE));
        assertThrows(IllegalArgumentException.class, () -> mask(c, otherLevel, MASK_PASS_TRUE, 0));
    }
}
