/*
 * Merges two groups of bit cubes by position. Each cube of cubes1 is paired, through a
 * MultiCubeCoordMgr keyed by col/row/floor, with the cubes2 cube at the same place, and the pair
 * is ORed byte by byte into a new cube. Before pairing, 'S'-coded bit cubes are swapped for
 * sentinel-free cubes. Results for cubes1 come first in input order, then cubes2 cubes with no
 * counterpart. The two groups must share level and resolution.
 */
package com.belriza.operator;

import com.belriza.operator.BasicDataCube.DataType;

import java.util.ArrayList;
import java.util.List;

/**
 * 并集操作：两组 bit cube 按位置对应后逐位取或。所有方法都不修改传入的
 * {@link BasicDataCube}，结果写在新建的 cube 上返回。
 */
public final class VoxelOpUnion {

    private VoxelOpUnion() {
    }

    /**
     * 找到 cubes1 的每一个 cube：能精确对应到 cubes2 同位置 cube 的就与其逐位取或；cubes2 中不存在
     * 或是全空的就原样返回。输入的 `col`、`row`、`floor` 是什么输出就是什么。
     * 先按顺序输出 cubes1 的处理结果，再把 cubes2 中没有对应的 cube 原样补到末尾。
     * cubes2 可以为 null 或空；非空时须与 cubes1 同级别、同分辨率，且两组首个 cube 都须为 bit，否则抛出异常。
     */
    public static BasicDataCube[] union(BasicDataCube[] cubes1, BasicDataCube[] cubes2) {
        // cubes1 must not be empty because its first cube is type-checked and it drives the main
        // loop; cubes2 is optional.
        if (cubes1 == null || cubes1.length == 0) {
            throw new IllegalArgumentException("cubes1 cube array must not be null or empty");
        }
        // dataBlockCode 'S' 的 bit cube 换成无哨兵的 cube
        cubes1 = sentinelsAsZero(cubes1);
        // sentinelsAsZero passes null through, so the null test on cubes2 below still works.
        cubes2 = sentinelsAsZero(cubes2);
        // 按 col/row/floor 建 MultiCubeCoordMgr 查询器，同时校验为 bit
        MultiCubeCoordMgr coord1Mgr = indexBitCubes(cubes1, "cubes1");
        // Stays null when cubes2 is null or empty; the loop then returns every cubes1 cube
        // unchanged and nothing is appended.
        MultiCubeCoordMgr coord2Mgr = null;
        if (cubes2 != null && cubes2.length > 0) {
            coord2Mgr = indexBitCubes(cubes2, "cubes2");
            // 级别和分辨率都得一致，否则位置对不齐
            requireSameGrid(coord1Mgr, coord2Mgr, "cubes1", "cubes2");
        }

        List<BasicDataCube> out = new ArrayList<>(cubes1.length);
        for (BasicDataCube up : cubes1) {
            // cubes2 中同位置的 cube（精确对应）；coord2Mgr 为 null 表示 cubes2 为空
            BasicDataCube down = coord2Mgr == null
                    ? null
                    : coord2Mgr.cube(up.col(), up.row(), up.floor());
            // An all-zero counterpart adds no bits, so up itself goes to the output, not a copy.
            if (down == null || isEmpty(down)) {
                // 不存在或为空(全 false)——原样返回
                out.add(up);
            } else {
                // 精确对应：两者取并后返回结果
                out.add(or(up, down));
            }
        }
        // 补 cubes2 多出来的：cubes1 中没对应到的原样追加到末尾
        if (coord2Mgr != null) {
            for (BasicDataCube down : cubes2) {
                // Example: cubes1 at (0,0,0) and (1,0,0), cubes2 at (1,0,0) and (2,0,0) yields up
                // (0,0,0), the OR at (1,0,0), then cubes2's (2,0,0).
                if (!coord1Mgr.hasCube(down.col(), down.row(), down.floor())) {
                    out.add(down);
                }
            }
        }
        return out.toArray(new BasicDataCube[0]);
    }

    /**
     * 构造 MultiCubeCoordMgr，并校验首个 cube 为 bit。
     */
    private static MultiCubeCoordMgr indexBitCubes(BasicDataCube[] cubes, String paramName) {
        MultiCubeCoordMgr mgr = new MultiCubeCoordMgr(cubes);
        BasicDataCube ref = cubes[0];
        // Only cubes[0] is checked here, not the rest of the group.
        if (ref.datatype() != DataType.BIT) {
            throw new IllegalArgumentException(paramName + " must be bit (datatype "
                    + DataType.BIT + "), but was datatype " + ref.datatype());
        }
        return mgr;
    }

    private static void requireSameGrid(MultiCubeCoordMgr coord1Mgr, MultiCubeCoordMgr coord2Mgr,
                                        String paramA, String paramB) {
        // Level and resolution must both match, or the same col/row/floor would not name the same
        // region.
        if (coord1Mgr.level() != coord2Mgr.level()) {
            throw new IllegalArgumentException(paramA + " and " + paramB + " must share the same level: "
                    + paramA + "=" + coord1Mgr.level() + ", " + paramB + "=" + coord2Mgr.level());
        }
        if (coord1Mgr.resolution() != coord2Mgr.resolution()) {
            throw new IllegalArgumentException(paramA + " and " + paramB
                    + " must share the same resolution: "
                    + paramA + "=" + coord1Mgr.resolution() + ", "
                    + paramB + "=" + coord2Mgr.resolution());
        }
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

    /**
     * 字节级或：bit voxel 同偏移对齐，逐字节相或（8 voxel/字节），结果为无哨兵的新 cube。
     */
    private static BasicDataCube or(BasicDataCube cube1, BasicDataCube cube2) {
        byte[] vb1 = cube1.voxelValues();
        byte[] vb2 = cube2.voxelValues();
        // Bytes are paired by offset, so the two arrays must have the same length.
        if (vb1.length != vb2.length) {
            throw new IllegalArgumentException("voxel array length mismatch: "
                    + vb1.length + " vs " + vb2.length);
        }
        BasicDataCube result = emptyLike(cube1);
        byte[] vr = result.voxelValues();
        for (int i = 0; i < vr.length; i++) {
            // Each byte holds 8 voxels, so one OR merges 8 at once, e.g. 0b1010_0000 | 0b0000_0011
            // gives 0b1010_0011.
            vr[i] = (byte) (vb1[i] | vb2[i]);
        }
        return result;
    }

    /**
     * 返回与 cube 同级别、同位置、同类型的空 cube，无哨兵。
     */
    private static BasicDataCube emptyLike(BasicDataCube cube) {
        return new BasicDataCube(cube.level(), cube.col(), cube.row(), cube.floor(),
                cube.datatype(), cube.resolution(), null, null);
    }

    /**
     * 把输入中 dataBlockCode 为 'S' 的 bit cube 换成无哨兵的新 cube：哨兵为 {@code Boolean.FALSE} 时复制数据，
     * 否则全为 0。其余 cube 原样；无需替换时直接返回原数组，输入为 null 时返回 null。
     */
    private static BasicDataCube[] sentinelsAsZero(BasicDataCube[] cubes) {
        // Lets the optional cubes2 pass through as null.
        if (cubes == null) {
            return null;
        }
        BasicDataCube[] out = cubes;
        for (int i = 0; i < cubes.length; i++) {
            BasicDataCube c = cubes[i];
            if (c == null || c.datatype() != DataType.BIT || c.dataBlockCode() != 'S') {
                continue;
            }
            // The array is cloned only on the first replacement, so the caller's array is not
            // written to; with no 'S' bit cube the same array is returned.
            if (out == cubes) {
                out = cubes.clone();
            }
            BasicDataCube z = emptyLike(c);
            // With a FALSE sentinel the bits are copied as they are; any other sentinel leaves the
            // new cube all zero.
            if (Boolean.FALSE.equals(c.sentinelObj())) {
                System.arraycopy(c.voxelValues(), 0, z.voxelValues(), 0, c.voxelValuesSize());
            }
            out[i] = z;
        }
        return out;
    }

}
