package com.belriza.operator;

import com.belriza.operator.BasicDataCube.DataType;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 表面操作，不改变数据类型。
 * 所有方法都不修改传入的 {@link BasicDataCube}，结果写在新建的 cube 上返回。
 */
public final class VoxelOpSurface {

    private VoxelOpSurface() {
    }

    /// 从 bit BasicDataCube 数组中找出表面 voxel：自身是 1（true）、且按 `neighbor` 定义的相邻位置
    /// 中至少有一个是 0（false）或越界（不在任何 cube 内）的点，其余全为 0。返回结果 cube 数组与输入一一对应。
    /// 相邻 voxel 跨 cube 时连成一片寻址，输出同样按 cube 铺回；区域内的孔周围的 1 同样属于表面。
    /// dataBlockCode 为 'S' 的 bit cube 先换成无哨兵的 cube（哨兵为 false 时保留数据，否则全为 0）。结果 cube 无哨兵。
    /// 必须 1 或多个 cube，首个 cube 的 datatype 必须为 bit，否则抛出异常。
    ///
    /// @param cubes   一个或多个 bit BasicDataCube
    /// @param neighbor 邻居定义
    /// @return 与输入一一对应的表面图，每一 cube 的自身 `col`、`row` 不变；全 0 的 cube 原样输出
    public static BasicDataCube[] surface(BasicDataCube[] cubes, Neighbor neighbor) {
        if (cubes == null || cubes.length == 0) {
            throw new IllegalArgumentException("cubes cube array must not be null or empty");
        }
        Objects.requireNonNull(neighbor, "neighbor must not be null");
        // dataBlockCode 'S' 的 bit cube 换成无哨兵的 cube
        cubes = sentinelsAsZero(cubes);
        MultiCubeCoordMgr mgr = indexBitCubes(cubes, "cubes");

        // 邻居偏移表，每 3 个 int 为一个 (dx, dy, dz)
        IntBuffer locBuf = NeighborOffsetTable.getInstance().get(neighbor, 1);
        int side = mgr.tickCount();
        // The bit arithmetic assumes side is a power of two. For side = 8, shift = 3 and mask = 7,
        // so index 83 gives x = 1, y = 2, z = 3.
        int shift = Integer.numberOfTrailingZeros(side);
        int mask = side - 1;
        int limit = locBuf.limit();

        List<BasicDataCube> out = new ArrayList<>(cubes.length);
        for (BasicDataCube cube : cubes) {
            // The input instance itself is returned here, not a copy. Because sentinel replacement
            // happened earlier, an 'S' cube comes out as its replacement.
            if (isEmpty(cube)) {                        // 全 0：无表面点，原样输出
                out.add(cube);
                continue;
            }
            byte[] vb = cube.voxelValues();
            // 同类型、无哨兵的空 cube
            BasicDataCube result = emptyLike(cube);
            for (int k = 0; k < vb.length; k++) {
                int b = vb[k] & 0xFF;                   // 字节高速判零跳背景
                if (b == 0) {
                    continue;
                }
                for (int bit = 0; bit < 8; bit++) {
                    if ((b & (1 << bit)) == 0) {
                        continue;
                    }
                    // The bits are MSB-first: byte k = 2 at bit 7 gives index 16, and at bit 0
                    // gives index 23.
                    int index = (k << 3) | (7 - bit);   // 字节最高位对应最小的 voxel 下标
                    int xLoc = index >>> (shift << 1);
                    int yLoc = (index >>> shift) & mask;
                    int zLoc = index & mask;
                    // 任一相邻位置是 0 或越界（网格外）即算表面
                    if (touchesEmpty(mgr, cube, xLoc, yLoc, zLoc, locBuf, limit)) {
                        result.setBit(index, true);
                    }
                }
            }
            out.add(result);
        }
        return out.toArray(new BasicDataCube[0]);
    }

    /**
     * 当前 voxel 是否挨着一个空位置（0）；越界相邻位置（网格外）按 0 算，也算表面。
     */
    private static boolean touchesEmpty(MultiCubeCoordMgr mgr, BasicDataCube cube,
                                        int x, int y, int z,
                                        IntBuffer locBuf, int limit) {
        MultiCubeCoordMgr.VoxelRef ref = mgr.refOf(cube, x, y, z);
        for (int k = 0; k < limit; k += 3) {
            MultiCubeCoordMgr.VoxelRef nb = mgr.neighbor(ref,
                    locBuf.get(k), locBuf.get(k + 1), locBuf.get(k + 2));
            // A null neighbour lies outside every cube and counts as 0, so voxels on the grid edge
            // are surface.
            if (nb == null || !nb.cube().getBit(nb.index())) {
                return true;                       // 网格外或邻居是 0
            }
        }
        return false;
    }

    /**
     * 构造 MultiCubeCoordMgr，并校验首个 cube 为 bit。
     */
    private static MultiCubeCoordMgr indexBitCubes(BasicDataCube[] cubes, String paramName) {
        MultiCubeCoordMgr mgr = new MultiCubeCoordMgr(cubes);
        BasicDataCube ref = cubes[0];
        // Only the first cube's datatype is checked.
        if (ref.datatype() != DataType.BIT) {
            throw new IllegalArgumentException(paramName + " must be bit (datatype "
                    + DataType.BIT + "), but was datatype " + ref.datatype());
        }
        return mgr;
    }

    private static boolean isEmpty(BasicDataCube cube) {
        byte[] vb = cube.voxelValues();
        for (byte b : vb) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private static BasicDataCube emptyLike(BasicDataCube cube) {
        return new BasicDataCube(cube.level(), cube.col(), cube.row(), cube.floor(),
                cube.datatype(), cube.resolution(), null, null);
    }

    /**
     * 把输入中 dataBlockCode 为 'S' 的 bit cube 换成无哨兵的新 cube：哨兵为 {@code Boolean.FALSE} 时复制数据，
     * 否则全为 0。其余 cube 原样；无需替换时直接返回原数组。
     */
    private static BasicDataCube[] sentinelsAsZero(BasicDataCube[] cubes) {
        BasicDataCube[] out = cubes;
        for (int i = 0; i < cubes.length; i++) {
            BasicDataCube c = cubes[i];
            if (c == null || c.datatype() != DataType.BIT || c.dataBlockCode() != 'S') {
                continue;
            }
            // The array is cloned lazily on the first replacement, so the caller's array is never
            // written. When nothing is replaced, the same array comes back.
            if (out == cubes) {
                out = cubes.clone();
            }
            BasicDataCube z = emptyLike(c);
            // Any sentinel other than Boolean.FALSE leaves the replacement all zeros.
            if (Boolean.FALSE.equals(c.sentinelObj())) {
                System.arraycopy(c.voxelValues(), 0, z.voxelValues(), 0, c.voxelValuesSize());
            }
            out[i] = z;
        }
        return out;
    }

}
