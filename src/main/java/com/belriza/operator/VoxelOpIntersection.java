package com.belriza.operator;

import java.util.ArrayList;
import java.util.List;

/**
 * The intersection of two grids of bit cubes: for each cell present in both grids, the voxel-wise AND
 * of the two cubes. A cell present in only one grid contributes nothing.
 *
 * <p>Both inputs must be {@code BIT} and share level and resolution. Bit cubes with sentinels are
 * replaced by sentinel-free cubes before intersecting.
 *
 * <p>Static and stateless; the inputs are never modified.
 */
public final class VoxelOpIntersection {

    private VoxelOpIntersection() {}

    /**
     * Returns the intersection of the {@code cubes1} grid with the {@code cubes2} grid.
     *
     * @param cubes1 the required first grid; must be {@code BIT}; {@code cubes1} and
     *               {@code cubes2} must share the same level and resolution
     * @param cubes2 the optional second grid, with the same requirements; {@code null} or empty
     *               intersects nothing, so the result is empty
     * @return one result cube per cell present in both inputs where neither cube is all zero, in the
     *         order of {@code cubes1}; never null
     * @throws IllegalArgumentException if {@code cubes1} is null or empty, an input is not bit, or the
     *         two inputs differ in level or resolution
     */
    public static BasicDataCube[] intersection(BasicDataCube[] cubes1, BasicDataCube[] cubes2) {
        if (cubes1 == null || cubes1.length == 0) {
            throw new IllegalArgumentException("cubes1 cube array must not be null or empty");
        }
        // Sentinel bit cubes are replaced first; null and empty cubes2 pass through untouched.
        cubes1 = sentinelsAsZero(cubes1);
        cubes2 = sentinelsAsZero(cubes2);
        // cubes1 is indexed and type-checked even when cubes2 is empty, so a non-bit cubes1 still
        // throws before the early return.
        MultiCubeCoordMgr leftMgr = indexBitCubes(cubes1, "cubes1");
        if (cubes2 == null || cubes2.length == 0) {
            return new BasicDataCube[0];
        }
        MultiCubeCoordMgr rightMgr = indexBitCubes(cubes2, "cubes2");
        // Cells are matched by col, row and floor only, which names the same space only at equal
        // level and resolution.
        requireSameGrid(leftMgr, rightMgr, "cubes1", "cubes2");
        // Keep each cubes1 cell that cubes2 also holds, unless either cube is all zero.
        List<BasicDataCube> intersected = new ArrayList<>(cubes1.length);
        for (BasicDataCube cube1 : cubes1) {
            // Iterating cubes1 fixes the result order; cubes2 cells absent from cubes1 are never
            // visited.
            BasicDataCube cube2 = rightMgr.cube(cube1.col(), cube1.row(), cube1.floor());
            if (cube2 != null && !isEmpty(cube1) && !isEmpty(cube2)) {
                intersected.add(and(cube1, cube2));
            }
        }
        return intersected.toArray(new BasicDataCube[0]);
    }

    /**
     * Indexes one input over its own grid and requires its first cube to be {@code BIT}.
     * {@code label} names the input ({@code cubes1} / {@code cubes2}) in messages.
     */
    private static MultiCubeCoordMgr indexBitCubes(BasicDataCube[] cubes, String label) {
        MultiCubeCoordMgr mgr = new MultiCubeCoordMgr(cubes);
        BasicDataCube first = cubes[0];
        if (first.datatype() != BasicDataCube.DataType.BIT) {
            throw new IllegalArgumentException(label + " must be bit (datatype "
                    + BasicDataCube.DataType.BIT + "), but was datatype " + first.datatype());
        }
        return mgr;
    }

    /** Requires the two inputs to share level and resolution, so their cells line up. */
    private static void requireSameGrid(MultiCubeCoordMgr leftMgr, MultiCubeCoordMgr rightMgr,
                                       String leftName, String rightName) {
        if (leftMgr.level() != rightMgr.level()) {
            throw new IllegalArgumentException(leftName + " and " + rightName
                    + " must share the same level: " + leftName + "=" + leftMgr.level()
                    + ", " + rightName + "=" + rightMgr.level());
        }
        if (leftMgr.resolution() != rightMgr.resolution()) {
            throw new IllegalArgumentException(leftName + " and " + rightName
                    + " must share the same resolution: " + leftName + "=" + leftMgr.resolution()
                    + ", " + rightName + "=" + rightMgr.resolution());
        }
    }

    /**
     * {@code true} when every voxel value of the cube is zero. AND with zero is zero, so such a cube
     * can never contribute a set bit and is left out of the result.
     */
    private static boolean isEmpty(BasicDataCube cube) {
        byte[] vals = cube.voxelValues();
        for (byte val : vals) {
            if (val != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The voxel-wise AND of two cubes, byte by byte, into a new cube shaped like {@code cube1}; it
     * shares no voxel data with either operand.
     */
    private static BasicDataCube and(BasicDataCube cube1, BasicDataCube cube2) {
        byte[] vals1 = cube1.voxelValues();
        byte[] vals2 = cube2.voxelValues();
        // AND pairs bytes one to one, so both voxel arrays must have the same length.
        if (vals1.length != vals2.length) {
            throw new IllegalArgumentException("voxel array length mismatch: "
                    + vals1.length + " vs " + vals2.length);
        }
        BasicDataCube result = emptyLike(cube1);
        byte[] out = result.voxelValues();
        for (int i = 0; i < out.length; i++) {
            // AND on whole bytes gives the same bits as AND voxel by voxel, since both cubes share
            // resolution and therefore layout.
            out[i] = (byte) (vals1[i] & vals2[i]);
        }
        return result;
    }

    /**
     * A new cube with {@code cube}'s level, position, datatype and resolution and no sentinel. The
     * caller fills the voxel array.
     */
    private static BasicDataCube emptyLike(BasicDataCube cube) {
        return new BasicDataCube(cube.level(), cube.col(), cube.row(), cube.floor(),
                cube.datatype(), cube.resolution(), null, null);
    }

    /**
     * Replaces every bit cube with data block code 'S' by a new cube without sentinel. Its voxel values
     * are copied only when the cube's sentinel object is {@code Boolean.FALSE}; otherwise the new cube
     * is left as created.
     *
     * <p>The input array is never modified; a copy is returned only when some cube was replaced, and
     * then the other cubes are shared, not copied.
     */
    private static BasicDataCube[] sentinelsAsZero(BasicDataCube[] cubes) {
        if (cubes == null) {
            return null;
        }
        BasicDataCube[] out = cubes;
        for (int i = 0; i < cubes.length; i++) {
            BasicDataCube cube = cubes[i];
            if (cube == null || cube.datatype() != BasicDataCube.DataType.BIT
                    || cube.dataBlockCode() != 'S') {
                continue;
            }
            // The array is cloned on the first replacement only, so an input without sentinel bit
            // cubes comes back as the same array.
            if (out == cubes) {
                out = cubes.clone();
            }
            // The replacement has no sentinel, so later steps treat every voxel as plain data.
            BasicDataCube flat = emptyLike(cube);
            if (Boolean.FALSE.equals(cube.sentinelObj())) {
                System.arraycopy(cube.voxelValues(), 0, flat.voxelValues(), 0, cube.voxelValuesSize());
            }
            out[i] = flat;
        }
        return out;
    }
}
