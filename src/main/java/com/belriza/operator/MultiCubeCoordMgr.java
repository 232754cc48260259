package com.belriza.operator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Coordinate-translation hub for a set of cubes of a single volume that share
 * level, resolution and datatype.
 *
 * <p>The lookup index keys every cube by {@code (col, row, floor)}, so callers
 * can resolve a voxel reference on a cube to a linear index on one of the
 * other cubes of the set — across cube boundaries — without recomputing
 * global coordinates themselves.
 */
final class MultiCubeCoordMgr {

    private final byte level;
    private final byte resolution;
    private final int tickCount;

    /** Cubes of the set, keyed by their global position. */
    private final Map<CubeKey, BasicDataCube> cubes;

    private final int minCol, maxCol;
    private final int minRow, maxRow;
    private final int minFloor, maxFloor;

    /** Builds the index from a non-empty array without null entries. */
    MultiCubeCoordMgr(BasicDataCube[] cubes) {
        // Java evaluates arguments left to right, so requireFirst rejects a null or empty array
        // before buildIndex reads cubes[0].
        this(requireFirst(cubes), buildIndex(cubes));
    }

    /**
     * center is cubes[0]. buildIndex has already checked every cube against its level and
     * resolution, so the values copied here hold for the whole set.
     */
    private MultiCubeCoordMgr(BasicDataCube center, Map<CubeKey, BasicDataCube> index) {
        this.level = center.level();
        this.resolution = center.resolutionByte();
        this.tickCount = center.tickCount();
        this.cubes = index;

        // The index is never empty, so each MAX_VALUE/MIN_VALUE start value is always replaced by
        // a real cube position.
        int mnCol = Integer.MAX_VALUE, mxCol = Integer.MIN_VALUE;
        int mnRow = Integer.MAX_VALUE, mxRow = Integer.MIN_VALUE;
        int mnFloor = Integer.MAX_VALUE, mxFloor = Integer.MIN_VALUE;
        for (CubeKey k : index.keySet()) {
            if (k.col() < mnCol) mnCol = k.col();
            if (k.col() > mxCol) mxCol = k.col();
            if (k.row() < mnRow) mnRow = k.row();
            if (k.row() > mxRow) mxRow = k.row();
            if (k.floor() < mnFloor) mnFloor = k.floor();
            if (k.floor() > mxFloor) mxFloor = k.floor();
        }
        this.minCol = mnCol; this.maxCol = mxCol;
        this.minRow = mnRow; this.maxRow = mxRow;
        this.minFloor = mnFloor; this.maxFloor = mxFloor;
    }

    private static BasicDataCube requireFirst(BasicDataCube[] cubes) {
        if (cubes == null || cubes.length == 0) {
            throw new IllegalArgumentException("cube array must not be null or empty");
        }
        BasicDataCube center = cubes[0];
        if (center == null) {
            throw new IllegalArgumentException("cubes[0] must not be null");
        }
        return center;
    }

    private static Map<CubeKey, BasicDataCube> buildIndex(BasicDataCube[] cubes) {
        BasicDataCube center = cubes[0];
        byte lv = center.level();
        byte res = center.resolutionByte();
        byte dt = center.datatypeByte();
        // Twice the cube count keeps the map under the default 0.75 load factor, so it never
        // rehashes while filling.
        Map<CubeKey, BasicDataCube> map = new HashMap<>(cubes.length * 2);
        for (int i = 0; i < cubes.length; i++) {
            BasicDataCube c = cubes[i];
            if (c == null) {
                throw new IllegalArgumentException("cubes[" + i + "] must not be null");
            }
            if (c.level() != lv) {
                throw new IllegalArgumentException(
                        "all cubes must share the same level: found " + lv + " and " + c.level());
            }
            if (c.resolutionByte() != res) {
                throw new IllegalArgumentException(
                        "all cubes must share the same resolution: found " + center.resolution() + " and " + c.resolution());
            }
            if (c.datatypeByte() != dt) {
                throw new IllegalArgumentException(
                        "all cubes must share the same datatype: found " + center.datatype() + " and " + c.datatype());
            }
            CubeKey key = new CubeKey(c.col(), c.row(), c.floor());
            // put returns the earlier cube at the same position. Two cubes at one (col, row,
            // floor) are rejected instead of one silently replacing the other.
            if (map.put(key, c) != null) {
                throw new IllegalArgumentException("duplicate cube at " + key);
            }
        }
        // The map is unmodifiable, so keys() can hand out its key set directly.
        return Collections.unmodifiableMap(map);
    }

    // --- uniform conditions ---------------------------------------------

    byte level() {
        return level;
    }

    byte resolution() {
        return resolution;
    }

    int tickCount() {
        return tickCount;
    }

    /** Global keys of all cubes in the set (unmodifiable). */
    Set<CubeKey> keys() {
        return cubes.keySet();
    }

    /** Cube at the given global position, or null. */
    BasicDataCube cube(int col, int row, int floor) {
        return cubes.get(new CubeKey(col, row, floor));
    }

    boolean hasCube(int col, int row, int floor) {
        return cubes.containsKey(new CubeKey(col, row, floor));
    }

    static CubeKey keyOf(BasicDataCube cube) {
        return new CubeKey(cube.col(), cube.row(), cube.floor());
    }

    int minCol() { return minCol; }
    int maxCol() { return maxCol; }
    int minRow() { return minRow; }
    int maxRow() { return maxRow; }
    int minFloor() { return minFloor; }
    int maxFloor() { return maxFloor; }

    /**
     * Neighbor cube of {@code cube} at a relative cube offset, or null when
     * that neighbor is absent from the set.
     */
    BasicDataCube neighborCube(BasicDataCube cube, int dCol, int dRow, int dFloor) {
        return cube(cube.col() + dCol,
                cube.row() + dRow,
                cube.floor() + dFloor);
    }

    // --- coordinate translators -----------------------------------------

    /** A resolved voxel in the set: which cube it lives on and where. */
    record VoxelRef(BasicDataCube cube, int x, int y, int z, int index) {
    }

    /** Position-unique key of a cube (level is uniform within the set). */
    record CubeKey(int col, int row, int floor) {
    }

    /**
     * Local voxel coordinate on {@code cube} → (cube, local x, y, z, local
     * linear index). Throws {@link IllegalArgumentException} if the cube is not
     * part of the set, and {@link IndexOutOfBoundsException} if a coordinate
     * lies outside {@code 0..tickCount-1}.
     */
    VoxelRef refOf(BasicDataCube cube, int x, int y, int z) {
        // This is an identity check, not equals. It also rejects a different object at an indexed
        // position, including a cube of another level, because CubeKey ignores level.
        if (cubes.get(keyOf(cube)) != cube) {
            throw new IllegalArgumentException("cube does not belong to this coordinate system: "
                    + "L" + cube.level() + " C" + cube.col() + " R" + cube.row() + " F" + cube.floor()
                    + " (system level=" + level + ")");
        }
        if (x < 0 || x >= tickCount || y < 0 || y >= tickCount || z < 0 || z >= tickCount) {
            throw new IndexOutOfBoundsException("voxel coordinate out of range: (" + x + ", " + y + ", " + z
                    + "), must be 0.." + (tickCount - 1));
        }
        int idx = cube.index(x, y, z);
        return new VoxelRef(cube, x, y, z, idx);
    }

    /**
     * Voxel at {@code ref} displaced by ({dx, dy, dz}) — possibly crossing
     * cube boundaries — then resolved onto the set. Returns null when the
     * displacement lands on a cube position that is not in the set.
     */
    VoxelRef neighbor(VoxelRef ref, int dx, int dy, int dz) {
        return stepFrom(ref.cube(), ref.x() + dx, ref.y() + dy, ref.z() + dz);
    }

    private VoxelRef stepFrom(BasicDataCube cube, int x, int y, int z) {
        // floorDiv and floorMod step into the right cube for negative coordinates. With tickCount
        // 16: x = -1 gives dCol -1 and lx 15, and x = 16 gives dCol 1 and lx 0.
        int dCol = Math.floorDiv(x, tickCount);
        int dRow = Math.floorDiv(y, tickCount);
        int dFloor = Math.floorDiv(z, tickCount);

        // A step that stays inside the cube reuses it and skips the map lookup.
        BasicDataCube target = (dCol == 0 && dRow == 0 && dFloor == 0)
                ? cube
                : neighborCube(cube, dCol, dRow, dFloor);
        if (target == null) {
            return null; // cube not in the set
        }

        int lx = Math.floorMod(x, tickCount);
        int ly = Math.floorMod(y, tickCount);
        int lz = Math.floorMod(z, tickCount);
        return new VoxelRef(target, lx, ly, lz, target.index(lx, ly, lz));
    }
}
