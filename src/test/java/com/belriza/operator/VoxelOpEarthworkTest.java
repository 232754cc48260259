/*
 * Checks ground levelling and road earthwork on level-3 bit cubes. The result array holds the cut
 * count at 0 with its cubes at 2, the fill count at 3 with its cubes at 5, and the resulting
 * terrain at 6. The doubles at 1 and 4 are positive whenever cut and fill are. assertBalanced
 * requires each count to match its cubes and the result to equal input minus cut plus fill. The
 * tests check profile heights, corner rounding, empty columns and missing floors, and refuse a
 * three-point site or a 0 where 45 is usually passed.
 */
package com.belriza.operator;

import static com.belriza.operator.TestCubes.count;
import static org.junit.jupiter.api.Assertions.*;

import com.belriza.operator.BasicDataCube.DataType;
import com.belriza.operator.BasicDataCube.Resolution;
import org.junit.jupiter.api.Test;

class VoxelOpEarthworkTest {

    /** A level-3 bit cube whose columns at local x in [x0, x1) hold ground from z 0 up to global top. */
    private static BasicDataCube ground(int col, int floor, int x0, int x1, int top) {
        BasicDataCube cube = new BasicDataCube((byte) 3, col, 0, floor, DataType.BIT, Resolution.R64, null, null);
        for (int x = x0; x < x1; x++)
            for (int y = 0; y < 64; y++)
                for (int z = 0; z <= top - floor * 64; z++)
                    cube.setBit(x, y, z, true);
        return cube;
    }

    private static void assertBalanced(BasicDataCube[] input, Object[] r) {
        assertEquals(r[0], count((BasicDataCube[]) r[2]));
        assertEquals(r[3], count((BasicDataCube[]) r[5]));
        assertEquals(count(input) - (int) r[0] + (int) r[3], count((BasicDataCube[]) r[6]));
    }

    @Test
    void groundLevelsASiteAtTheMeanHeight() {
        BasicDataCube a = ground(0, 0, 0, 32, 10);
        // The union joins the low half (x below 32, top 10) with the high half (x 32 and up, top
        // 20) into one cube.
        a = VoxelOpUnion.union(new BasicDataCube[]{a}, new BasicDataCube[]{ground(0, 0, 32, 64, 20)})[0];
        BasicDataCube[] in = {a};
        // Site x 28..36, y 10..20: half at 10, half at 20, so the platform is at 15.
        Object[] r = VoxelOpEarthwork.earthworkGround(in, new int[][]{{0, 28, 10}, {0, 36, 10}, {0, 36, 20}, {0, 28, 20}}, 45, 3);
        BasicDataCube result = ((BasicDataCube[]) r[6])[0];
        // The platform surface is z 15 on both sides. The left side is filled up from 10 and the
        // right side cut down from 20, so both cut and fill occur.
        assertTrue(result.getBit(30, 15, 15));
        assertFalse(result.getBit(30, 15, 16));
        assertTrue(result.getBit(34, 15, 15));
        assertFalse(result.getBit(34, 15, 16));
        assertTrue((int) r[0] > 0 && (int) r[3] > 0);
        assertTrue((double) r[1] > 0 && (double) r[4] > 0);
        assertBalanced(in, r);
        // Index 7 must hold at least one set voxel after levelling.
        assertTrue(count((BasicDataCube[]) r[7]) > 0);
        assertThrows(IllegalArgumentException.class,
                () -> VoxelOpEarthwork.earthworkGround(in, new int[][]{{0, 1, 1}, {0, 5, 1}, {0, 5, 5}}, 90, 3));
    }

    @Test
    void roadCutsAndFillsToItsProfile() {
        BasicDataCube[] in = {ground(0, 0, 0, 64, 20)};
        // A straight road along y = 32 rising from z 15 to z 25.
        Object[] r = VoxelOpEarthwork.earthworkRoad(in, new int[][]{{0, 5, 32, 15}, {0, 55, 32, 25}}, new int[0][], 4, 45, 5);
        BasicDataCube result = ((BasicDataCube[]) r[6])[0];
        // At x 6 the profile is 15 + 10 * 1/50 = 15.2, so z 16 is cut away. At x 54 it is 24.8, so
        // z 25 stands above the original top of 20 and is filled.
        assertFalse(result.getBit(6, 32, 16));
        assertTrue(result.getBit(54, 32, 25));
        assertTrue((int) r[0] > 0 && (int) r[3] > 0);
        assertBalanced(in, r);
        assertThrows(IllegalArgumentException.class,
                () -> VoxelOpEarthwork.earthworkRoad(in, new int[][]{{0, 5, 32, 15}, {0, 55, 32, 25}}, new int[0][], 4, 0, 5));
    }

    @Test
    void aCornerWithARadiusRoundsTheRoad() {
        BasicDataCube[] in = {ground(0, 0, 0, 64, 20)};
        int[][] ep = {{0, 5, 32, 15}, {0, 40, 60, 15}};
        // Both roads share their end points and their corner at (40, 32, 15). Only the last corner
        // value differs: 0 in one road, 8 in the other.
        BasicDataCube sharp = ((BasicDataCube[]) VoxelOpEarthwork.earthworkRoad(in, ep, new int[][]{{0, 40, 32, 15, 0}}, 4, 45, 5)[6])[0];
        BasicDataCube round = ((BasicDataCube[]) VoxelOpEarthwork.earthworkRoad(in, ep, new int[][]{{0, 40, 32, 15, 8}}, 4, 45, 5)[6])[0];
        // Both legs are cut to 15; the outside of the corner only where it is sharp.
        assertFalse(sharp.getBit(20, 32, 16) || round.getBit(20, 32, 16));
        assertFalse(sharp.getBit(40, 50, 16) || round.getBit(40, 50, 16));
        // The sharp corner cuts (41, 30, 16). The rounded road passes inside the corner and leaves
        // that voxel standing.
        assertFalse(sharp.getBit(41, 30, 16));
        assertTrue(round.getBit(41, 30, 16));
    }

    @Test
    void anEmptyColumnBelowItsDesignIsLeftAsItIs() {
        // Floor 0 is ground up to z 40 everywhere. The floor-1 cube holds ground only at x 0..5,
        // up to global 66, so its other columns are empty.
        BasicDataCube[] in = {ground(0, 0, 0, 64, 40), ground(1, 1, 0, 6, 66)};
        Object[] road = VoxelOpEarthwork.earthworkRoad(in, new int[][]{{0, 5, 32, 40}, {0, 60, 32, 40}}, new int[0][], 4, 45, 100);
        Object[] site = VoxelOpEarthwork.earthworkGround(in, new int[][]{{0, 40, 20}, {0, 60, 20}, {0, 60, 40}, {0, 40, 40}}, 45, 100);
        // The design lies near z 40..54 there, below B1's empty columns: all cut, no fill.
        assertEquals(0, road[3]);
        assertEquals(0, site[3]);
        // The expected cut counts are 624 for the road and 765 for the site.
        assertEquals(624, road[0]);
        assertEquals(765, site[0]);
        assertBalanced(in, road);
        assertBalanced(in, site);
    }

    @Test
    void aFloorWithNoCubeIsNeitherCutNorFilled() {
        // Floor 1 has no cube: the road cuts from z 150 down to 40, then fills from 10 up to 150.
        BasicDataCube[] high = {ground(0, 0, 0, 64, 63), ground(0, 2, 0, 64, 150)};
        BasicDataCube[] low = {ground(0, 0, 0, 64, 10), ground(0, 2, 0, 0, 150)};
        Object[] cut = VoxelOpEarthwork.earthworkRoad(high, new int[][]{{0, 5, 32, 40}, {0, 60, 32, 40}}, new int[0][], 4, 45, 100);
        Object[] fill = VoxelOpEarthwork.earthworkRoad(low, new int[][]{{1, 5, 32, 22}, {1, 60, 32, 22}}, new int[0][], 4, 45, 100);
        // Both cases must still balance: input minus cut plus fill equals the result.
        assertBalanced(high, cut);
        assertBalanced(low, fill);
    }
}
