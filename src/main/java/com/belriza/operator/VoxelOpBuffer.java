package com.belriza.operator;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Morphological dilation and erosion of bit cubes by a neighborhood template.
 *
 * <ul>
 * <li><b>Dilation</b> (distance &gt; 0): every set bit and its offset
 *     positions are {@code OR}ed into the output cube(s), crossing cube
 *     boundaries; a grown output cube is created when the position has no
 *     input cube.</li>
 * <li><b>Erosion</b> (distance &lt; 0): a bit survives only if every
 *     neighbor bit of it is set in the input. Neighbors on cubes missing from
 *     the input count as unset. Empty input cubes are passed through.</li>
 * </ul>
 *
 * <p>Bit sentinel inputs (data block code 'S') are first replaced by a
 * zero-filled bit cube at the same position, keeping their voxel values when
 * {@code sentinelObj()} is {@code FALSE}.
 *
 * <p>distance == 0 returns a clone of the input array.
 */
public final class VoxelOpBuffer {

    private VoxelOpBuffer() {
    }

    public static BasicDataCube[] buffer(BasicDataCube[] cubes, Neighbor neighbor, int distance) {
        if (cubes == null || cubes.length == 0) {
            throw new IllegalArgumentException("cubes cube array must not be null or empty");
        }
        Objects.requireNonNull(neighbor, "neighbor must not be null");

        // Replacement happens before indexing, so mgr indexes exactly the objects that erode
        // iterates. refOf's identity check depends on this.
        cubes = sentinelsAsZero(cubes);
        MultiCubeCoordMgr mgr = indexBitCubes(cubes, "cubes");
        if (distance == 0) {
            // This returns a new array holding the same cube objects, with sentinels already
            // replaced.
            return cubes.clone();
        }
        IntBuffer offsets = NeighborOffsetTable.getInstance().get(neighbor, Math.abs(distance));
        return distance > 0 ? dilate(cubes, mgr, offsets) : erode(cubes, mgr, offsets);
    }

    // --- dilation -------------------------------------------------------

    private static BasicDataCube[] dilate(BasicDataCube[] cubes, MultiCubeCoordMgr mgr,
                                          IntBuffer offsets) {
        int tick = mgr.tickCount();
        // These assume tickCount is a power of two, with linear index = x << 2·shift | y << shift
        // | z. For tick 16: shift 4, mask 15, and index 0x123 is (1, 2, 3).
        int shift = Integer.numberOfTrailingZeros(tick);
        int mask = tick - 1;
        int olen = offsets.limit();
        // The insertion order puts input positions first, in input order, then grown cubes in the
        // order they were created.
        Map<MultiCubeCoordMgr.CubeKey, BasicDataCube> out = new LinkedHashMap<>();

        // Pre-create a zero output cube at every input position so every
        // input position is part of the output.
        for (BasicDataCube c : cubes) {
            // Every input position appears in the output, including positions whose input cube has
            // no set bits.
            out.put(MultiCubeCoordMgr.keyOf(c), emptyAt(c, c.col(), c.row(), c.floor()));
        }

        for (BasicDataCube c : cubes) {
            byte[] vv = c.voxelValues();
            for (int i = 0; i < vv.length; i++) {
                int b = vv[i] & 0xFF;
                if (b == 0) {
                    continue;
                }
                for (int k = 0; k < 8; k++) {
                    if ((b & (1 << k)) == 0) {
                        continue;
                    }
                    // MSB-first within the byte: bit k → index bit (7-k)
                    int idx = (i << 3) | (7 - k);
                    int x = idx >>> (shift << 1);
                    int y = (idx >>> shift) & mask;
                    int z = idx & mask;
                    // The offset table omits (0,0,0), so the source bit is set separately.
                    setBit(out, c, x, y, z, tick);
                    // Offsets are interleaved as (dx, dy, dz), hence the stride of 3.
                    for (int o = 0; o < olen; o += 3) {
                        setBit(out, c,
                                x + offsets.get(o), y + offsets.get(o + 1), z + offsets.get(o + 2),
                                tick);
                    }
                }
            }
        }
        return out.values().toArray(new BasicDataCube[0]);
    }

    private static void setBit(Map<MultiCubeCoordMgr.CubeKey, BasicDataCube> out,
                               BasicDataCube src, int x, int y, int z, int tick) {
        MultiCubeCoordMgr.CubeKey key = new MultiCubeCoordMgr.CubeKey(
                src.col() + Math.floorDiv(x, tick),
                src.row() + Math.floorDiv(y, tick),
                src.floor() + Math.floorDiv(z, tick));
        // Dilation writes into its own output map, not mgr, which is what lets it add positions
        // outside the input set.
        BasicDataCube target = out.get(key);
        if (target == null) {
            // first bit landing outside the existing output: grow a new cube
            target = emptyAt(src, key.col(), key.row(), key.floor());
            out.put(key, target);
        }
        target.setBit(Math.floorMod(x, tick), Math.floorMod(y, tick), Math.floorMod(z, tick), true);
    }

    // --- erosion --------------------------------------------------------

    private static BasicDataCube[] erode(BasicDataCube[] cubes, MultiCubeCoordMgr mgr,
                                         IntBuffer offsets) {
        int tick = mgr.tickCount();
        int shift = Integer.numberOfTrailingZeros(tick);
        int mask = tick - 1;
        int olen = offsets.limit();
        List<BasicDataCube> out = new ArrayList<>(cubes.length);

        for (BasicDataCube c : cubes) {
            // The same input object is passed through unchanged.
            if (isEmpty(c)) {
                // nothing to erode: keep the input cube
                out.add(c);
                continue;
            }
            byte[] vv = c.voxelValues();
            // Results go to a fresh cube. Only input cubes are read, so bits cleared in r never
            // affect other voxels.
            BasicDataCube r = emptyAt(c, c.col(), c.row(), c.floor());
            for (int i = 0; i < vv.length; i++) {
                int b = vv[i] & 0xFF;
                if (b == 0) {
                    continue;
                }
                for (int k = 0; k < 8; k++) {
                    if ((b & (1 << k)) == 0) {
                        continue;
                    }
                    int idx = (i << 3) | (7 - k);
                    if (allNeighborsSet(mgr, c, idx >>> (shift << 1),
                            (idx >>> shift) & mask, idx & mask,
                            offsets, olen)) {
                        r.setBit(idx, true);
                    }
                }
            }
            out.add(r);
        }
        return out.toArray(new BasicDataCube[0]);
    }

    private static boolean allNeighborsSet(MultiCubeCoordMgr mgr, BasicDataCube src,
                                           int x, int y, int z, IntBuffer offsets, int olen) {
        // Reads the original input cubes only, so all voxels erode
        // simultaneously. A neighbor on a cube missing from the set counts
        // as unset.
        MultiCubeCoordMgr.VoxelRef ref = mgr.refOf(src, x, y, z);
        for (int o = 0; o < olen; o += 3) {
            MultiCubeCoordMgr.VoxelRef n = mgr.neighbor(ref,
                    offsets.get(o), offsets.get(o + 1), offsets.get(o + 2));
            // A null ref means the neighbor's cube is absent from the set, and the bit erodes.
            if (n == null || !n.cube().getBit(n.index())) {
                return false;
            }
        }
        return true;
    }

    // --- helpers --------------------------------------------------------

    private static MultiCubeCoordMgr indexBitCubes(BasicDataCube[] cubes, String what) {
        MultiCubeCoordMgr mgr = new MultiCubeCoordMgr(cubes);
        // The mgr constructor has already enforced one datatype across all cubes, so checking
        // cubes[0] covers every cube.
        BasicDataCube.DataType dt = cubes[0].datatype();
        if (dt != BasicDataCube.DataType.BIT) {
            throw new IllegalArgumentException(what + " must be bit (datatype " + BasicDataCube.DataType.BIT
                    + "), but was datatype " + dt);
        }
        return mgr;
    }

    private static boolean isEmpty(BasicDataCube cube) {
        for (byte b : cube.voxelValues()) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private static BasicDataCube emptyAt(BasicDataCube src, int col, int row, int floor) {
        // The new cube takes level, datatype and resolution from src, at the given position.
        return new BasicDataCube(src.level(), col, row, floor, src.datatype(), src.resolution(),
                null, null);
    }

    /**
     * Returns the input array, or a copy where every bit sentinel cube (data
     * block code 'S') is replaced by a zero-filled bit cube at the same
     * position. The voxel values are copied over when the sentinel object is
     * {@code FALSE}.
     */
    private static BasicDataCube[] sentinelsAsZero(BasicDataCube[] cubes) {
        // Copy-on-write: the caller's array is never modified. It is cloned only on the first
        // sentinel found.
        BasicDataCube[] out = cubes;
        for (int i = 0; i < cubes.length; i++) {
            BasicDataCube c = cubes[i];
            // Null entries are skipped here and rejected later by MultiCubeCoordMgr.
            if (c == null
                    || c.datatype() != BasicDataCube.DataType.BIT
                    || c.dataBlockCode() != 'S') {
                continue;
            }
            if (out == cubes) {
                out = cubes.clone();
            }
            BasicDataCube clone = emptyAt(c, c.col(), c.row(), c.floor());
            if (Boolean.FALSE.equals(c.sentinelObj())) {
                System.arraycopy(c.voxelValues(), 0, clone.voxelValues(), 0,
                        c.voxelValuesSize());
            }
            out[i] = clone;
        }
        return out;
    }
}
