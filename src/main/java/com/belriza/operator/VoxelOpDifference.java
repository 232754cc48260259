/*
 * Subtracts mask bits from bit cubes, pairing each cube with the mask at the same column, row and
 * floor. Bit cubes with data block code 'S' in either array are first swapped for new cubes, and
 * then both arrays are indexed by coordinate managers that must share level and resolution. A cube
 * with no matching mask, an all-zero mask or all-zero voxels is passed on as the same object;
 * otherwise andNot builds a new cube. The result array keeps the order of cubes.
 */
package com.belriza.operator;

import java.util.ArrayList;
import java.util.List;

/** 差分。cubes の各キューブから同じ位置の masks キューブを差し引き、新しいキューブ群を生成します。 */
public final class VoxelOpDifference {

    private VoxelOpDifference() {}

    /** cubes の各キューブについて、同じ (col, row, floor) の masks キューブの真ボクセルに対応する
     * ボクセルを差し引き (AND NOT / 差集合)、差し引いたキューブ群を返します。
     * masks が null / 同位置のキューブが無い場合はそのまま返します。全キューブは bit 型。 */
    public static BasicDataCube[] difference(BasicDataCube[] cubes, BasicDataCube[] masks) {
        if (cubes == null || cubes.length == 0) {
            throw new IllegalArgumentException("cubes cube array must not be null or empty");
        }
        // The swap happens before indexing, so the coordinate managers and the output see the new
        // cubes, while the caller's arrays stay unchanged.
        BasicDataCube[] cubesNoSentinel = sentinelsAsZero(cubes);
        BasicDataCube[] masksNoSentinel = sentinelsAsZero(masks);

        MultiCubeCoordMgr coords = indexBitCubes(cubesNoSentinel, "cubes");
        MultiCubeCoordMgr maskCoords = null;
        // A null or empty masks array leaves maskCoords null, and every cube then passes through
        // unchanged.
        if (masksNoSentinel != null && masksNoSentinel.length > 0) {
            maskCoords = indexBitCubes(masksNoSentinel, "masks");
            requireSameGrid(coords, maskCoords, "cubes", "masks");
        }

        List<BasicDataCube> result = new ArrayList<>(cubesNoSentinel.length);
        for (BasicDataCube cube : cubesNoSentinel) {
            BasicDataCube mask = maskCoords == null
                    ? null
                    : maskCoords.cube(cube.col(), cube.row(), cube.floor());
            // Passing the cube through gives the same values andNot would: an empty mask removes
            // nothing, and an empty cube has nothing to remove.
            if (mask == null || isEmpty(mask) || isEmpty(cube)) {
                // 減算するものが無ければ、キューブをそのまま渡します。
                result.add(cube);
                continue;
            }
            result.add(andNot(cube, mask));
        }
        return result.toArray(new BasicDataCube[0]);
    }

    /** cubes をマルチキューブのインデックス空間として構築し、datatype が bit であることを強制します。 */
    private static MultiCubeCoordMgr indexBitCubes(BasicDataCube[] cubes, String name) {
        MultiCubeCoordMgr coords = new MultiCubeCoordMgr(cubes);
        BasicDataCube first = cubes[0];
        // Only the first cube's datatype is checked.
        if (first.datatype() != BasicDataCube.DataType.BIT) {
            throw new IllegalArgumentException(name + " must be bit (datatype "
                    + BasicDataCube.DataType.BIT + "), but was datatype " + first.datatype());
        }
        return coords;
    }

    /** 2 つのマルチキューブ空間の格子 (レベルと解像度) が一致することを確認します。 */
    private static void requireSameGrid(MultiCubeCoordMgr a, MultiCubeCoordMgr b,
                         String name1, String name2) {
        if (a.level() != b.level()) {
            throw new IllegalArgumentException(name1 + " and " + name2
                    + " must share the same level: " + name1 + "=" + a.level() + ", "
                    + name2 + "=" + b.level());
        }
        if (a.resolution() != b.resolution()) {
            throw new IllegalArgumentException(name1 + " and " + name2
                    + " must share the same resolution: " + name1 + "=" + a.resolution() + ", "
                    + name2 + "=" + b.resolution());
        }
    }

    /** キューブのボクセルがすべて 0 か。 */
    private static boolean isEmpty(BasicDataCube cube) {
        for (byte value : cube.voxelValues()) {
            if (value != 0) {
                return false;
            }
        }
        return true;
    }

    /** cube &amp; ~mask のビット演算で差し引き、新しいキューブを返します。 */
    private static BasicDataCube andNot(BasicDataCube cube, BasicDataCube mask) {
        byte[] values = cube.voxelValues();
        byte[] maskValues = mask.voxelValues();
        // Arrays of different lengths throw rather than subtracting only their overlap.
        if (values.length != maskValues.length) {
            throw new IllegalArgumentException("voxel array length mismatch: "
                    + values.length + " vs " + maskValues.length);
        }
        BasicDataCube result = emptyLike(cube);
        byte[] resultValues = result.voxelValues();
        for (int i = 0; i < resultValues.length; i++) {
            // This works byte by byte on the stored values: 1011_0110 with mask 0011_1100 gives
            // 1011_0110 & 1100_0011 = 1000_0010.
            resultValues[i] = (byte) (values[i] & ~maskValues[i]);
        }
        return result;
    }

    /** 位置 / レベル / 型 / 解像度が cube と同じ新しいキューブを返します。 */
    private static BasicDataCube emptyLike(BasicDataCube cube) {
        return new BasicDataCube(cube.level(), cube.col(), cube.row(), cube.floor(),
                cube.datatype(), cube.resolution(), null, null);
    }

    /** データブロックコードが 'S' の bit キューブを新しいキューブに置き換えます。
     * sentinelObj が FALSE の場合のみボクセル値をコピーします。 */
    private static BasicDataCube[] sentinelsAsZero(BasicDataCube[] cubes) {
        if (cubes == null) {
            return null;
        }
        // result starts as the input array and is cloned only at the first swap, so an array with
        // no such cube is returned as it is.
        BasicDataCube[] result = cubes;
        for (int i = 0; i < cubes.length; i++) {
            BasicDataCube cube = cubes[i];
            if (cube == null || cube.datatype() != BasicDataCube.DataType.BIT
                    || cube.dataBlockCode() != 'S') {
                continue;
            }
            if (result == cubes) {
                result = cubes.clone();
            }
            BasicDataCube copy = emptyLike(cube);
            // Voxel values are copied only when sentinelObj equals Boolean.FALSE; for any other
            // sentinelObj, including null, the new cube keeps what emptyLike gave it.
            if (Boolean.FALSE.equals(cube.sentinelObj())) {
                System.arraycopy(cube.voxelValues(), 0, copy.voxelValues(), 0, cube.voxelValuesSize());
            }
            result[i] = copy;
        }
        return result;
    }
}
