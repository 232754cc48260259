package com.belriza.operator;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Hole-filling operators on bit cubes, working seamlessly across cube
 * boundaries:
 * <ul>
 *   <li>{@link #fillNeighborFlood(BasicDataCube[], Neighbor)} -- flood from
 *   empty voxels that touch a position without a cube; every empty voxel the
 *   flood does not reach is filled.</li>
 *   <li>{@link #fillRayCasting(BasicDataCube[], int[])} -- crossing-number
 *   (parity) ray cast along the chosen axes.</li>
 *   <li>{@link #fillDEM(BasicDataCube[])} -- every empty voxel below the
 *   topmost set voxel of its vertical column is filled.</li>
 *   <li>{@link #fillCircle(BasicDataCube[], int[])} -- per 2D slice, every
 *   empty cell not connected to the slice border is filled.</li>
 * </ul>
 * Only cubes of datatype {@code BIT} are supported. Unchanged cubes are
 * returned by reference, changed ones as copies.
 */
public final class VoxelOpFill {

    private VoxelOpFill() {
    }

    /**
     * Fills every enclosed hole: a multi-source flood starts at the empty
     * voxels that have a neighbor (per {@code neighbor}) at a position without
     * a cube, and spreads through empty voxels across cube boundaries. Every
     * empty voxel it does not reach is filled.
     *
     * @param cubes    input bit cubes
     * @param neighbor connectivity used for the flood
     * @return one result cube per input, in input order
     */
    public static BasicDataCube[] fillNeighborFlood(BasicDataCube[] cubes,
                                                    Neighbor neighbor) {
        requireBitCubes(cubes);
        cubes = sentinelsAsZero(cubes);
        Objects.requireNonNull(neighbor, "neighbor must not be null");
        MultiCubeCoordMgr mgr = indexBitCubes(cubes);
        IntBuffer offsets = NeighborOffsetTable.getInstance()
                .get(neighbor, 1);
        int ts = mgr.tickCount();
        // The index arithmetic below relies on ts being a power of two, so that coordinates are
        // bit fields. For example, ts = 16 gives mask = 15 and tickShift = 4, and voxel (x, y, z)
        // sits at x << 8 | y << 4 | z.
        int mask = ts - 1;
        int tickShift = Integer.numberOfTrailingZeros(ts);
        int offsetLimit = offsets.limit();
        // Every cube is sized from the first one; the marked and values arrays assume all cubes
        // share this voxel count.
        int voxelCount = cubes[0].voxelCount();
        Map<MultiCubeCoordMgr.CubeKey, Integer> cubeByKey = new HashMap<>(cubes.length * 2);
        for (int ci = 0; ci < cubes.length; ci++) {
            cubeByKey.put(MultiCubeCoordMgr.keyOf(cubes[ci]), ci);
        }
        // One visited bit per voxel per cube, rounded up to whole longs. For example, 4096 voxels
        // take 64 longs.
        long[][] marked = new long[cubes.length][(voxelCount + 63) >>> 6];
        byte[][] values = new byte[cubes.length][];
        for (int ci = 0; ci < cubes.length; ci++) {
            values[ci] = cubes[ci].voxelValues();
        }
        // Used as a LIFO stack, so the flood is depth-first. Only reachability matters, so the
        // visiting order does not change the result.
        long[] queue = new long[1024];
        int queueSize = 0;
        // Exterior seed scan over all six outer faces of all cubes.
        for (int ci = 0; ci < cubes.length; ci++) {
            BasicDataCube cube = cubes[ci];
            byte[] vv = values[ci];
            for (int x = 0; x < ts; x++) {
                final boolean faceX = (x == 0) || (x == mask);
                for (int y = 0; y < ts; y++) {
                    final boolean faceXy = faceX || (y == 0) || (y == mask);
                    // On the x/y-face, every z is on some face; otherwise
                    // only the two z-ends are, so the rest of the row can
                    // be skipped wholesale instead of being tested one by one.
                    final int step = faceXy ? 1 : mask;
                    for (int z = 0; z < ts; z += step) {
                        int i = (x << (tickShift << 1)) | (y << tickShift) | z;
                        // Set voxels block the flood. A voxel is marked before it is pushed, so
                        // each voxel enters the stack at most once.
                        if (bitAt(vv, i) || isMarked(marked[ci], i)) {
                            continue;
                        }
                        // Only voxels open to a position without a cube are seeds. An empty face
                        // voxel that borders another cube is reached later through the flood
                        // instead.
                        if (touchesOutside(cubeByKey, cube, x, y, z, offsets, offsetLimit, ts)) {
                            mark(marked[ci], i);
                            queue = push(queue, queueSize++, pack(ci, i));
                        }
                    }
                }
            }
        }
        // Flood through empty voxels.
        while (queueSize > 0) {
            // Reverses pack: the high word is the cube index and the low word is the voxel index.
            long p = queue[--queueSize];
            int ci = (int) (p >>> 32);
            int i = (int) p;
            BasicDataCube cube = cubes[ci];
            int cx = i >>> (tickShift << 1);
            int cy = (i >>> tickShift) & mask;
            int cz = i & mask;
            for (int o = 0; o < offsetLimit; o += 3) {
                int nx = cx + offsets.get(o);
                int ny = cy + offsets.get(o + 1);
                int nz = cz + offsets.get(o + 2);
                int tci;
                int ti;
                if (inSameCube(nx, ny, nz, ts)) {
                    // Fast path: neighbor stays inside the current cube, so
                    // its index is a pure bit-field transform of neighbor's.
                    tci = ci;
                    ti = (nx << (tickShift << 1)) | (ny << tickShift) | nz;
                } else {
                    // Neighbors with negative or >= ts coordinates belong to an adjacent cube. A
                    // position without a cube is already outside, so it is not followed.
                    tci = cubeIdAt(cubeByKey, cube, nx, ny, nz, ts);
                    if (tci < 0) {
                        continue;
                    }
                    ti = localIndex(nx, ny, nz, ts, tickShift);
                }
                // Checks the target cube's own values and marks, which is what lets the flood
                // cross cube boundaries.
                if (bitAt(values[tci], ti) || isMarked(marked[tci], ti)) {
                    continue;
                }
                mark(marked[tci], ti);
                queue = push(queue, queueSize++, pack(tci, ti));
            }
        }
        // Rebuild results: every blank-but-unmarked voxel is an enclosed
        // hole (could not be reached from exterior).
        List<BasicDataCube> out = new ArrayList<>(cubes.length);
        for (int ci = 0; ci < cubes.length; ci++) {
            BasicDataCube cube = cubes[ci];
            byte[] vv = values[ci];
            BasicDataCube result = null;
            // The copy is made lazily on the first fill, so a cube with no enclosed hole is
            // returned by reference.
            for (int i = 0; i < voxelCount; i++) {
                if (bitAt(vv, i) || isMarked(marked[ci], i)) {
                    continue;
                }
                if (result == null) {
                    result = copyOf(cube);
                }
                result.setBit(i, true);
            }
            out.add(result == null ? cube : result);
        }
        return out.toArray(new BasicDataCube[0]);
    }

    /** Whether any neighbor of the voxel lies at a position without a cube. */
    private static boolean touchesOutside(Map<MultiCubeCoordMgr.CubeKey, Integer> cubeByKey,
                                          BasicDataCube cube, int x, int y, int z,
                                          IntBuffer offsets, int offsetLimit, int ts) {
        // Offsets that stay inside the cube can never lead outside and are skipped; only crossing
        // offsets need a cube lookup.
        for (int o = 0; o < offsetLimit; o += 3) {
            int nx = x + offsets.get(o);
            int ny = y + offsets.get(o + 1);
            int nz = z + offsets.get(o + 2);
            if (inSameCube(nx, ny, nz, ts)) {
                continue;
            }
            if (cubeIdAt(cubeByKey, cube, nx, ny, nz, ts) < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills holes by crossing-number parity: along each requested axis, every
     * line of voxels is walked from its start up to its last set voxel, and
     * empty voxels after an odd number of set runs are filled.
     *
     * @param cubes        input bit cubes
     * @param rayDirection 1 to 3 distinct axes ({@link #RAY_X}/{@link #RAY_Y}/
     *                     {@link #RAY_Z}), applied in array order; each axis
     *                     sees the fills of the earlier ones
     * @return one result cube per input, in input order
     */
    public static BasicDataCube[] fillRayCasting(BasicDataCube[] cubes,
                                                 int[] rayDirection) {
        requireBitCubes(cubes);
        cubes = sentinelsAsZero(cubes);
        // Each entry must be RAY_X, RAY_Y or RAY_Z, with no repeats. The pairwise duplicate check
        // is cheap because there are at most three entries.
        if (rayDirection == null || rayDirection.length == 0
                || rayDirection.length > 3) {
            throw new IllegalArgumentException(
                    "rayDirection must have 1 to 3 of RAY_X(1), RAY_Y(2), RAY_Z(3),"
                            + " but length was "
                            + (rayDirection == null ? "null" : rayDirection.length));
        }
        for (int i = 0; i < rayDirection.length; i++) {
            int dir = rayDirection[i];
            if (dir != RAY_X && dir != RAY_Y && dir != RAY_Z) {
                throw new IllegalArgumentException(
                        "rayDirection must contain only RAY_X(1), RAY_Y(2) or RAY_Z(3), but was: " + dir);
            }
            for (int j = 0; j < i; j++) {
                if (rayDirection[j] == dir) {
                    throw new IllegalArgumentException(
                            "rayDirection must not repeat a direction, but " + dir
                                    + " appears at index " + j + " and " + i);
                }
            }
        }
        // This also rejects non-bit cubes; it runs after sentinel replacement.
        MultiCubeCoordMgr mgr = indexBitCubes(cubes);
        // All directions work on the same copies, so each one sees the fills
        // of the earlier ones; the input cubes are never modified.
        BasicDataCube[] current = new BasicDataCube[cubes.length];
        for (int ci = 0; ci < cubes.length; ci++) {
            current[ci] = copyOf(cubes[ci]);
        }
        for (int dir : rayDirection) {
            castAlong(current, mgr, dir);
        }
        return identityWhereUnchanged(cubes, current);
    }

    private static void castAlong(BasicDataCube[] cubes, MultiCubeCoordMgr mgr, int direction) {
        int ts = mgr.tickCount();
        Map<MultiCubeCoordMgr.CubeKey, BasicDataCube> cubeByKey = new HashMap<>(cubes.length * 2);
        for (BasicDataCube cube : cubes) {
            cubeByKey.put(MultiCubeCoordMgr.keyOf(cube), cube);
        }
        int minT;
        int maxT;
        if (direction == RAY_X) {
            minT = mgr.minCol();
            maxT = mgr.maxCol();
        } else if (direction == RAY_Y) {
            minT = mgr.minRow();
            maxT = mgr.maxRow();
        } else {
            minT = mgr.minFloor();
            maxT = mgr.maxFloor();
        }
        // Length of one full line through the cube span. For example, floors -1..2 with ts = 16
        // give 4 * 16 = 64 voxels.
        int runLength = (maxT - minT + 1) * ts;
        // These arrays are reused for every line. runIndex is left stale where runCube is null,
        // but it is only read where runCube is not null.
        BasicDataCube[] runCube = new BasicDataCube[runLength];
        int[] runIndex = new int[runLength];
        boolean[] runBit = new boolean[runLength];
        // One representative key per column of cubes along the axis; pa and pb then walk the two
        // perpendicular voxel coordinates.
        for (MultiCubeCoordMgr.CubeKey pk : perpendicularKeys(mgr, direction)) {
            for (int pa = 0; pa < ts; pa++) {
                for (int pb = 0; pb < ts; pb++) {
                    // Collect the line of voxels through all cubes along the
                    // axis; positions without a cube count as empty.
                    int n = 0;
                    int maxBlocker = -1;
                    for (int t = minT; t <= maxT; t++) {
                        MultiCubeCoordMgr.CubeKey key = keyAlong(pk, direction, t);
                        BasicDataCube cube = cubeByKey.get(key);
                        for (int tv = 0; tv < ts; tv++, n++) {
                            if (cube == null) {
                                runCube[n] = null;
                                runBit[n] = false;
                                continue;
                            }
                            int index = indexAlong(direction, tv, pa, pb, ts);
                            runCube[n] = cube;
                            runIndex[n] = index;
                            // runBit records the line before any fill. The fills made while
                            // walking the line therefore cannot change its own parity.
                            boolean on = cube.getBit(index);
                            runBit[n] = on;
                            if (on) {
                                maxBlocker = n;
                            }
                        }
                    }
                    if (maxBlocker < 0) {
                        // No set voxel on this line: nothing to fill.
                        continue;
                    }
                    int blockersSeen = 0;
                    boolean inBlocker = false;
                    // Stops before the last set voxel, so empty voxels beyond it are never filled,
                    // whatever the parity.
                    for (int i = 0; i < maxBlocker; i++) {
                        if (runBit[i]) {
                            inBlocker = true;
                            continue;
                        }
                        if (inBlocker) {
                            blockersSeen++;
                            inBlocker = false;
                        }
                        // Cells without a cube are never written, whatever the parity.
                        if ((blockersSeen & 1) == 1 && runCube[i] != null) {
                            runCube[i].setBit(runIndex[i], true);
                        }
                    }
                }
            }
        }
    }

    /** One cube key per distinct coordinate pair on the two axes perpendicular to {@code direction}. */
    private static List<MultiCubeCoordMgr.CubeKey> perpendicularKeys(MultiCubeCoordMgr mgr, int direction) {
        Set<Long> seen = new HashSet<>();
        List<MultiCubeCoordMgr.CubeKey> keys = new ArrayList<>();
        for (MultiCubeCoordMgr.CubeKey key : mgr.keys()) {
            int a;
            int b;
            if (direction == RAY_X) {
                a = key.row();
                b = key.floor();
            } else if (direction == RAY_Y) {
                a = key.col();
                b = key.floor();
            } else {
                a = key.col();
                b = key.row();
            }
            // Packs the two coordinates into one long. Masking b keeps a negative b from
            // sign-extending over a; for example, a = 1, b = -1 gives 0x00000001FFFFFFFF.
            if (seen.add(((long) a << 32) | (b & 0xFFFFFFFFL))) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** {@code perKey} with the coordinate on the {@code direction} axis replaced by {@code t}. */
    private static MultiCubeCoordMgr.CubeKey keyAlong(MultiCubeCoordMgr.CubeKey perKey, int direction, int t) {
        if (direction == RAY_X) {
            return new MultiCubeCoordMgr.CubeKey(t, perKey.row(), perKey.floor());
        }
        if (direction == RAY_Y) {
            return new MultiCubeCoordMgr.CubeKey(perKey.col(), t, perKey.floor());
        }
        return new MultiCubeCoordMgr.CubeKey(perKey.col(), perKey.row(), t);
    }

    /**
     * Same x-major layout as x * ts * ts + y * ts + z. tv is the coordinate on the ray axis, and
     * pa and pb are the other two in x, y, z order.
     */
    private static int indexAlong(int direction, int tv, int pa, int pb, int ts) {
        if (direction == RAY_X) {
            return tv * ts * ts + pa * ts + pb;
        }
        if (direction == RAY_Y) {
            return pa * ts * ts + tv * ts + pb;
        }
        return pa * ts * ts + pb * ts + tv;
    }

    /**
     * Fills every vertical column downward: walking from the top floor to the
     * bottom, every empty voxel below the topmost set voxel is filled.
     *
     * @param cubes input bit cubes
     * @return one result cube per input, in input order
     */
    public static BasicDataCube[] fillDEM(BasicDataCube[] cubes) {
        requireBitCubes(cubes);
        cubes = sentinelsAsZero(cubes);
        MultiCubeCoordMgr mgr = indexBitCubes(cubes);
        int ts = mgr.tickCount();
        BasicDataCube[] current = new BasicDataCube[cubes.length];
        for (int ci = 0; ci < cubes.length; ci++) {
            current[ci] = copyOf(cubes[ci]);
        }
        Map<MultiCubeCoordMgr.CubeKey, BasicDataCube> cubeByKey = new HashMap<>(current.length * 2);
        for (BasicDataCube cube : current) {
            cubeByKey.put(MultiCubeCoordMgr.keyOf(cube), cube);
        }
        for (MultiCubeCoordMgr.CubeKey pk : perpendicularKeys(mgr, RAY_Z)) {
            for (int x = 0; x < ts; x++) {
                for (int y = 0; y < ts; y++) {
                    // covered carries over from higher floors. A set voxel in an upper cube
                    // therefore fills every empty voxel below it in lower cubes, and floors
                    // without a cube are skipped without resetting it.
                    boolean covered = false;
                    for (int floor = mgr.maxFloor(); floor >= mgr.minFloor(); floor--) {
                        BasicDataCube cube = cubeByKey.get(new MultiCubeCoordMgr.CubeKey(pk.col(), pk.row(),
                                floor));
                        if (cube == null) {
                            continue;
                        }
                        // Within a cube, z = ts - 1 is the top, so the walk runs downward.
                        for (int z = ts - 1; z >= 0; z--) {
                            int index = x * ts * ts + y * ts + z;
                            if (cube.getBit(index)) {
                                covered = true;
                            } else if (covered) {
                                cube.setBit(index, true);
                            }
                        }
                    }
                }
            }
        }
        return identityWhereUnchanged(cubes, current);
    }

    /**
     * Fills holes slice by slice: for each requested face, every 2D slice
     * through all cubes is flooded from its border and from positions without
     * a cube; empty cells not reached are filled.
     *
     * @param cubes      input bit cubes
     * @param circleFace 1 to 3 distinct faces ({@link #CIRCLE_XY}/
     *                   {@link #CIRCLE_YZ}/{@link #CIRCLE_ZX}), applied in
     *                   array order; each face sees the fills of the earlier ones
     * @return one result cube per input, in input order
     */
    public static BasicDataCube[] fillCircle(BasicDataCube[] cubes,
                                             int[] circleFace) {
        requireBitCubes(cubes);
        cubes = sentinelsAsZero(cubes);
        if (circleFace == null || circleFace.length == 0
                || circleFace.length > 3) {
            throw new IllegalArgumentException(
                    "circleFace must have 1 to 3 of CIRCLE_XY(1), CIRCLE_YZ(2), CIRCLE_ZX(3),"
                            + " but length was "
                            + (circleFace == null ? "null" : circleFace.length));
        }
        for (int i = 0; i < circleFace.length; i++) {
            int face = circleFace[i];
            if (face != CIRCLE_XY && face != CIRCLE_YZ && face != CIRCLE_ZX) {
                throw new IllegalArgumentException(
                        "circleFace must contain only CIRCLE_XY(1), CIRCLE_YZ(2) or CIRCLE_ZX(3), but was: " + face);
            }
            for (int j = 0; j < i; j++) {
                if (circleFace[j] == face) {
                    throw new IllegalArgumentException(
                            "circleFace must not repeat a face, but " + face
                                    + " appears at index " + j + " and " + i);
                }
            }
        }
        MultiCubeCoordMgr mgr = indexBitCubes(cubes);
        BasicDataCube[] current = new BasicDataCube[cubes.length];
        for (int ci = 0; ci < cubes.length; ci++) {
            current[ci] = copyOf(cubes[ci]);
        }
        for (int face : circleFace) {
            fillSlices(current, mgr, face);
        }
        return identityWhereUnchanged(cubes, current);
    }

    private static void fillSlices(BasicDataCube[] cubes, MultiCubeCoordMgr mgr, int face) {
        int ts = mgr.tickCount();
        Map<MultiCubeCoordMgr.CubeKey, BasicDataCube> cubeByKey = new HashMap<>(cubes.length * 2);
        for (BasicDataCube cube : cubes) {
            cubeByKey.put(MultiCubeCoordMgr.keyOf(cube), cube);
        }
        // Axes (0 = col, 1 = row, 2 = floor): u and v span the slice, w runs across slices.
        int u;
        int v;
        int w;
        if (face == CIRCLE_XY) {
            u = 0;
            v = 1;
            w = 2;
        } else if (face == CIRCLE_YZ) {
            u = 1;
            v = 2;
            w = 0;
        } else {
            u = 2;
            v = 0;
            w = 1;
        }
        int[] min = {mgr.minCol(), mgr.minRow(), mgr.minFloor()};
        int[] max = {mgr.maxCol(), mgr.maxRow(), mgr.maxFloor()};
        int cubesU = max[u] - min[u] + 1;
        int cubesV = max[v] - min[v] + 1;
        int width = cubesU * ts;
        int height = cubesV * ts;
        // One slice flattened with cell = a * height + b. Every cell is pushed at most once (as a
        // seed, or when switched from open to outside), so width * height bounds the stack.
        byte[] state = new byte[width * height];
        int[] stack = new int[width * height];
        BasicDataCube[] sliceCubes = new BasicDataCube[cubesU * cubesV];
        int[] cubeCoord = new int[3];
        int[] voxelCoord = new int[3];
        for (int cw = min[w]; cw <= max[w]; cw++) {
            boolean anyCube = false;
            for (int cu = 0; cu < cubesU; cu++) {
                for (int cv = 0; cv < cubesV; cv++) {
                    cubeCoord[u] = min[u] + cu;
                    cubeCoord[v] = min[v] + cv;
                    cubeCoord[w] = cw;
                    BasicDataCube cube = cubeByKey.get(
                            new MultiCubeCoordMgr.CubeKey(cubeCoord[0], cubeCoord[1], cubeCoord[2]));
                    sliceCubes[cu * cubesV + cv] = cube;
                    anyCube |= cube != null;
                }
            }
            // A layer of cubes with no cube at all has nothing to fill.
            if (!anyCube) {
                continue;
            }
            for (int tw = 0; tw < ts; tw++) {
                voxelCoord[w] = tw;
                // state needs no reset between slices, because the classification pass below
                // overwrites every cell.
                int top = 0;
                // Classify the slice; cells without a cube and empty border
                // cells are the flood seeds.
                for (int a = 0; a < width; a++) {
                    for (int b = 0; b < height; b++) {
                        int cell = a * height + b;
                        // Cube of this cell in the slice grid: a / ts and b / ts are the cube
                        // offsets from min[u] and min[v].
                        BasicDataCube cube = sliceCubes[a / ts * cubesV + b / ts];
                        if (cube == null) {
                            state[cell] = SLICE_OUTSIDE;
                            stack[top++] = cell;
                            continue;
                        }
                        voxelCoord[u] = a % ts;
                        voxelCoord[v] = b % ts;
                        if (cube.getBit(voxelCoord[0] * ts * ts + voxelCoord[1] * ts + voxelCoord[2])) {
                            state[cell] = SLICE_WALL;
                        } else if (a != 0 && b != 0 && a != width - 1 && b != height - 1) {
                            state[cell] = SLICE_OPEN;
                        } else {
                            state[cell] = SLICE_OUTSIDE;
                            stack[top++] = cell;
                        }
                    }
                }
                // 4-connected flood of the outside through open cells.
                while (top > 0) {
                    int cell = stack[--top];
                    int a = cell / height;
                    int b = cell % height;
                    // 4-connected: diagonal gaps between walls do not let the outside leak in.
                    if (a > 0 && state[cell - height] == SLICE_OPEN) {
                        state[cell - height] = SLICE_OUTSIDE;
                        stack[top++] = cell - height;
                    }
                    if (a < width - 1 && state[cell + height] == SLICE_OPEN) {
                        state[cell + height] = SLICE_OUTSIDE;
                        stack[top++] = cell + height;
                    }
                    if (b > 0 && state[cell - 1] == SLICE_OPEN) {
                        state[cell - 1] = SLICE_OUTSIDE;
                        stack[top++] = cell - 1;
                    }
                    if (b < height - 1 && state[cell + 1] == SLICE_OPEN) {
                        state[cell + 1] = SLICE_OUTSIDE;
                        stack[top++] = cell + 1;
                    }
                }
                // Open cells left unreached are enclosed: fill them.
                for (int cell = 0; cell < state.length; cell++) {
                    if (state[cell] != SLICE_OPEN) {
                        continue;
                    }
                    int a = cell / height;
                    int b = cell % height;
                    voxelCoord[u] = a % ts;
                    voxelCoord[v] = b % ts;
                    // An open cell always lies in a cube, because cells without a cube were
                    // classified as outside.
                    sliceCubes[a / ts * cubesV + b / ts]
                            .setBit(voxelCoord[0] * ts * ts + voxelCoord[1] * ts + voxelCoord[2], true);
                }
            }
        }
    }

    private static void requireBitCubes(BasicDataCube[] cubes) {
        if (cubes == null || cubes.length == 0) {
            throw new IllegalArgumentException("cubes cube array must not be null or empty");
        }
    }

    private static MultiCubeCoordMgr indexBitCubes(BasicDataCube[] cubes) {
        MultiCubeCoordMgr mgr = new MultiCubeCoordMgr(cubes);
        BasicDataCube first = cubes[0];
        // Only the first cube's datatype is examined, and the manager is built before this check.
        if (first.datatype() != BasicDataCube.DataType.BIT) {
            throw new IllegalArgumentException("cubes must be bit (datatype " + BasicDataCube.DataType.BIT
                    + "), but was datatype " + first.datatype());
        }
        return mgr;
    }

    /** Returns the original cube wherever the result has the same voxel values. */
    private static BasicDataCube[] identityWhereUnchanged(BasicDataCube[] originals, BasicDataCube[] results) {
        BasicDataCube[] out = new BasicDataCube[originals.length];
        for (int ci = 0; ci < originals.length; ci++) {
            // Compares content. When nothing changed, the caller gets the original object back.
            out[ci] = Arrays.equals(originals[ci].voxelValues(), results[ci].voxelValues())
                    ? originals[ci] : results[ci];
        }
        return out;
    }

    private static BasicDataCube copyOf(BasicDataCube cube) {
        BasicDataCube copy = new BasicDataCube(cube.level(), cube.col(), cube.row(), cube.floor(), cube.datatype(),
                cube.resolution(), null, null);
        // Copies voxelValuesSize bytes of the source into the new cube's value array.
        System.arraycopy(cube.voxelValues(), 0, copy.voxelValues(), 0, cube.voxelValuesSize());
        return copy;
    }

    /**
     * Replaces bit sentinel cubes (data block code 'S') by plain cubes: a copy
     * when the sentinel object is {@code Boolean.FALSE}, otherwise a blank
     * cube. The input array is cloned before the first replacement.
     */
    private static BasicDataCube[] sentinelsAsZero(BasicDataCube[] cubes) {
        BasicDataCube[] out = cubes;
        for (int ci = 0; ci < cubes.length; ci++) {
            BasicDataCube cube = cubes[ci];
            if (cube != null && cube.datatype() == BasicDataCube.DataType.BIT && cube.dataBlockCode() == 'S') {
                // The caller's array is cloned only before the first replacement and is never
                // written.
                if (out == cubes) {
                    out = cubes.clone();
                }
                out[ci] = Boolean.FALSE.equals(cube.sentinelObj()) ? copyOf(cube)
                        : new BasicDataCube(cube.level(), cube.col(), cube.row(), cube.floor(), cube.datatype(),
                        cube.resolution(), null, null);
            }
        }
        return out;
    }

    private static boolean inSameCube(int x, int y, int z, int ts) {
        // An OR of ints is negative exactly when one of them is negative, so a single sign test
        // covers all three lower bounds.
        return (x | y | z) >= 0 && x < ts && y < ts && z < ts;
    }

    /** Index of the cube holding the voxel at the given position relative to {@code cube}, or -1. */
    private static int cubeIdAt(Map<MultiCubeCoordMgr.CubeKey, Integer> cubeByKey, BasicDataCube cube,
                                int x, int y, int z, int ts) {
        int dCol = Math.floorDiv(x, ts);
        int dRow = Math.floorDiv(y, ts);
        int dFloor = Math.floorDiv(z, ts);
        Integer id = cubeByKey.get(new MultiCubeCoordMgr.CubeKey(cube.col() + dCol, cube.row() + dRow,
                cube.floor() + dFloor));
        return id == null ? -1 : id;
    }

    private static int localIndex(int x, int y, int z, int ts, int tickShift) {
        // Shifts bind tighter than |. floorMod maps, for example, x = -1 with ts = 16 to 15 in the
        // neighbor cube picked by cubeIdAt's floorDiv.
        return Math.floorMod(x, ts) << (tickShift << 1) | Math.floorMod(y, ts) << tickShift | Math.floorMod(z, ts);
    }

    /** Bit {@code i}, most significant bit of each byte first. */
    private static boolean bitAt(byte[] values, int i) {
        // Parsed as values[i >>> 3] & (1 << (7 - (i & 7))). For example, i = 10 reads byte 1 with
        // mask 0x20.
        return (values[i >>> 3] & 1 << 7 - (i & 7)) != 0;
    }

    private static boolean isMarked(long[] marked, int i) {
        // Bit 0 is the least significant bit of each long. For example, i = 70 tests word 1, bit
        // 6.
        return (marked[i >>> 6] & 1L << (i & 0x3f)) != 0L;
    }

    private static void mark(long[] marked, int i) {
        marked[i >>> 6] |= 1L << (i & 0x3f);
    }

    /** Cube index in the high, voxel index in the low 32 bits. */
    private static long pack(int cubeIndex, int voxelIndex) {
        // The mask keeps the voxel index from sign-extending into the cube bits; (int) of the
        // packed value recovers it.
        return (long) cubeIndex << 32 | voxelIndex & 0xffffffffL;
    }

    /** Stores {@code value} at {@code size}, doubling the array when full. */
    private static long[] push(long[] queue, int size, long value) {
        long[] out = queue;
        if (size == out.length) {
            // Doubling keeps the total cost of pushes linear.
            long[] grown = new long[out.length << 1];
            System.arraycopy(out, 0, grown, 0, out.length);
            out = grown;
        }
        out[size] = value;
        return out;
    }

    /** Ray along x (cube column). For {@link #fillRayCasting}. */
    public static final int RAY_X = 1;

    /** Ray along y (cube row). For {@link #fillRayCasting}. */
    public static final int RAY_Y = 2;

    /** Ray along z (cube floor). For {@link #fillRayCasting}. */
    public static final int RAY_Z = 3;

    /** Circle slice plane: {@code xy} section, constant per z. For {@link #fillCircle}. */
    public static final int CIRCLE_XY = 1;

    /** Circle slice plane: {@code yz} section, constant per x. For {@link #fillCircle}. */
    public static final int CIRCLE_YZ = 2;

    /** Circle slice plane: {@code zx} section, constant per y. For {@link #fillCircle}. */
    public static final int CIRCLE_ZX = 3;

    /** Empty cell not (yet) reached from the outside; filled if it stays so. */
    private static final byte SLICE_OPEN = 0;

    /** Bit-set voxel. */
    private static final byte SLICE_WALL = 1;

    /** Empty cell connected to the slice border, or a cell without a cube. */
    private static final byte SLICE_OUTSIDE = 2;

}
