/*
 * Gives a positive int label to every connected region of target voxels, across a set of cubes
 * that share one multi-cube coordinate manager. Each public form validates its inputs and chooses
 * a Rule: BIT for a bit mask, or InRange for numeric voxels inside or outside a range, optionally
 * linking only equal values. label creates one INT output cube per input and scans every voxel,
 * starting a new label at each target voxel that still holds 0. grow then floods that label
 * through the neighbor offsets, crossing cube boundaries through the coordinate manager. Labels
 * count up from 1 across all cubes, and 0 marks voxels that belong to no region.
 */
package com.belriza.operator;

import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;

/** 連結成分ラベリング。neighbor で指定した近傍でつながった対象ボクセルの連結領域に、
 * 同一の正の整数ラベルを付けます。 */
public final class VoxelOpConnectedComponent {

    /**
     * rangeOption takes CC_RANGE_TRUE or CC_RANGE_FALSE, and condition takes
     * CC_SAME_VALUE_NEIGHBOR or CC_ALL_NEIGHBOR; any other value throws IllegalArgumentException.
     */
    public static final int CC_RANGE_TRUE = 11;
    public static final int CC_RANGE_FALSE = 12;
    public static final int CC_SAME_VALUE_NEIGHBOR = 13;
    public static final int CC_ALL_NEIGHBOR = 14;

    private VoxelOpConnectedComponent() {}

    /** 形式1: 2値マスクの連結成分ラベリング。 datatype は bit のみ。 */
    public static BasicDataCube[] connectedComponent(BasicDataCube[] cubes, Neighbor neighbor) {
        MultiCubeCoordMgr mgr = indexSpace(cubes, BasicDataCube.DataType.BIT);
        requireNeighbor(neighbor);
        return label(cubes, mgr, neighbor, BIT);
    }

    /** 形式2: 範囲内ボクセルの連結成分ラベリング。 datatype は byte, short, int, float, double。 */
    public static BasicDataCube[] connectedComponent(BasicDataCube[] cubes, Object minNumber, Object maxNumber, int rangeOption, int condition, Neighbor neighbor) {
        // Checks run in this order: the cubes and the first datatype, the neighbor, the range
        // option and its bounds, then the condition.
        MultiCubeCoordMgr mgr = indexSpace(cubes,
                BasicDataCube.DataType.BYTE, BasicDataCube.DataType.SHORT, BasicDataCube.DataType.INT,
                BasicDataCube.DataType.FLOAT, BasicDataCube.DataType.DOUBLE);
        requireNeighbor(neighbor);
        Range range = range(minNumber, maxNumber, rangeOption);
        boolean same = sameValueOnly(condition);
        return label(cubes, mgr, neighbor, new InRange(range, same));
    }

    /** 核となる連結成分ラベリング。 */
    private static BasicDataCube[] label(BasicDataCube[] cubes, MultiCubeCoordMgr mgr,
                         Neighbor neighbor, Rule rule) {
        BasicDataCube[] labels = labelCubes(cubes);
        // The identity map lets grow find the label cube for a neighbor that lies in any cube,
        // keyed by object reference rather than by equals.
        Map<BasicDataCube, BasicDataCube> labelOf = new IdentityHashMap<>();
        for (int i = 0; i < cubes.length; i++) {
            labelOf.put(cubes[i], labels[i]);
        }

        // The offset buffer is read as consecutive triples of ints, and each triple is passed to
        // mgr.neighbor as an x, y, z step.
        IntBuffer table = NeighborOffsetTable.getInstance().get(neighbor, 1);
        // Each cube is scanned as tickCount positions along each of x, y and z.
        int size = mgr.tickCount();
        int nextLabel = 0;
        for (BasicDataCube cube : cubes) {
            BasicDataCube labelCube = labelOf.get(cube);
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    for (int z = 0; z < size; z++) {
                        int index = cube.index(x, y, z);
                        // A voxel that already holds a label was reached by an earlier flood, and
                        // skipping it keeps a region from receiving a second label.
                        if (labelCube.getInt(index) != 0 || !rule.target(cube, index)) {
                            continue;
                        }
                        // If cube A holds two separate regions and a third runs from A into cube
                        // B, the scan of A hands out labels 1 to 3, and the part in B is already
                        // labeled when B is scanned.
                        nextLabel++;
                        grow(mgr, labelOf, table, mgr.refOf(cube, x, y, z), nextLabel, rule);
                    }
                }
            }
        }
        return labels;
    }

    /** 種のボクセル ref から rule で結ばれる同じコンポーネントを探索 (DFS) し、全要素に label を付けます。 */
    private static void grow(MultiCubeCoordMgr mgr, Map<BasicDataCube, BasicDataCube> labelOf,
                             IntBuffer table, MultiCubeCoordMgr.VoxelRef seed, int label, Rule rule) {
        // An explicit stack gives a depth-first flood without recursion, so a large region does
        // not deepen the call stack.
        Deque<MultiCubeCoordMgr.VoxelRef> stack = new ArrayDeque<>();
        // The seed is labeled before it is pushed and each neighbor is labeled as it is pushed, so
        // a voxel enters the stack at most once.
        labelOf.get(seed.cube()).setInt(seed.index(), label);
        stack.push(seed);
        while (!stack.isEmpty()) {
            MultiCubeCoordMgr.VoxelRef ref = stack.pop();
            for (int i = 0; i < table.limit(); i += 3) {
                MultiCubeCoordMgr.VoxelRef n = mgr.neighbor(ref, table.get(i), table.get(i + 1), table.get(i + 2));
                // A null neighbor is skipped; links decides whether the neighbor is a target and,
                // for same-value linking, whether its value matches that of ref.
                if (n == null || !rule.links(ref.cube(), ref.index(), n.cube(), n.index())) {
                    continue;
                }
                BasicDataCube cube = labelOf.get(n.cube());
                if (cube.getInt(n.index()) != 0) {
                    continue;
                }
                cube.setInt(n.index(), label);
                stack.push(n);
            }
        }
    }

    /** パラメータ minNumber / maxNumber / rangeOption からの範囲判定を生成します。 */
    private static Range range(Object minNumber, Object maxNumber, int rangeOption) {
        // The option is converted first, so an invalid rangeOption is reported before invalid
        // bounds.
        boolean polarity = passInRange(rangeOption);
        boolean hasMin = minNumber != null;
        boolean hasMax = maxNumber != null;
        double min = hasMin ? constantValue(minNumber, "minNumber") : 0.0;
        double max = hasMax ? constantValue(maxNumber, "maxNumber") : 0.0;
        // Equal bounds are rejected because the half-open range would then be empty; 5 and 5
        // throw.
        if (hasMin && hasMax && min >= max) {
            throw new IllegalArgumentException(
                    "minNumber must be less than maxNumber, but was " + min + " and " + max);
        }
        return new Range(hasMin, min, hasMax, max, polarity);
    }

    /** rangeOption (CC_RANGE_TRUE / CC_RANGE_FALSE) を範囲内か否かの極性に変換します。 */
    private static boolean passInRange(int rangeOption) {
        return switch (rangeOption) {
            case CC_RANGE_TRUE -> true;
            case CC_RANGE_FALSE -> false;
            default -> throw new IllegalArgumentException(
                    "rangeOption must be CC_RANGE_TRUE(" + CC_RANGE_TRUE + ") or CC_RANGE_FALSE("
                            + CC_RANGE_FALSE + "), but was " + rangeOption);
        };
    }

    /** condition (CC_SAME_VALUE_NEIGHBOR / CC_ALL_NEIGHBOR) を同値連結か否かに変換します。 */
    private static boolean sameValueOnly(int condition) {
        return switch (condition) {
            case CC_SAME_VALUE_NEIGHBOR -> true;
            case CC_ALL_NEIGHBOR -> false;
            default -> throw new IllegalArgumentException(
                    "condition must be CC_SAME_VALUE_NEIGHBOR(" + CC_SAME_VALUE_NEIGHBOR
                            + ") or CC_ALL_NEIGHBOR(" + CC_ALL_NEIGHBOR + "), but was " + condition);
        };
    }

    private static double constantValue(Object number, String name) {
        // Boolean and Long are rejected here; range calls this only for a bound that is present,
        // so number is never null.
        if (!(number instanceof Byte || number instanceof Short || number instanceof Integer
                || number instanceof Float || number instanceof Double)) {
            throw new IllegalArgumentException(
                    name + " must be a Byte, Short, Integer, Float or Double, but was "
                            + number.getClass().getName());
        }
        double value = ((Number) number).doubleValue();
        if (Double.isNaN(value)) {
            throw new IllegalArgumentException(name + " must not be NaN");
        }
        return value;
    }

    /** コンポーネント定義: 対象ボクセルか、2 つの対象ボクセルが連結か。 */
    private interface Rule {
        boolean target(BasicDataCube cube, int index);
        boolean links(BasicDataCube cube, int index, BasicDataCube neighborCube, int neighborIndex);
    }

    /** 形式1: bit が真のボクセルを連結とみなす 2 値マスクの成分分け。 */
    private static final Rule BIT = new Rule() {
        @Override
        public boolean target(BasicDataCube cube, int index) {
            // Sentinel voxels are never targets, so they never receive a label and never join two
            // regions.
            return !cube.isSentinel(index) && cube.getBit(index);
        }

        @Override
        public boolean links(BasicDataCube cube, int index, BasicDataCube neighborCube, int neighborIndex) {
            // ref is always a target when links is called, because grow seeds and pushes only
            // target voxels, so only the neighbor is checked.
            return target(neighborCube, neighborIndex);
        }
    };

    /** 形式2: 範囲内ボクセルを連結とみなす成分分け。 */
    private record InRange(Range range, boolean sameValueOnly) implements Rule {
        @Override
        public boolean target(BasicDataCube cube, int index) {
            return !cube.isSentinel(index) && range.accepts(valueAt(cube, index));
        }

        @Override
        public boolean links(BasicDataCube cube, int index, BasicDataCube neighborCube, int neighborIndex) {
            if (!target(neighborCube, neighborIndex)) {
                return false;
            }
            // With same-value linking, neighbors holding 5 and 5 join, while 5 and 6 fall into
            // separate regions even when both are in range; equality chains, so every voxel of
            // such a region holds one value.
            return !sameValueOnly || valueAt(neighborCube, neighborIndex) == valueAt(cube, index);
        }
    }

    /** [min, max) の範囲判定。片側範囲も扱う。 */
    private record Range(boolean hasMin, double min, boolean hasMax, double max, boolean passInRange) {
        boolean accepts(double value) {
            boolean in = (!hasMin || value >= min) && (!hasMax || value < max);
            // With min 10 and max 20, CC_RANGE_TRUE accepts 15 and rejects 20, while
            // CC_RANGE_FALSE accepts 20 and 25 and rejects 15; with no bounds, CC_RANGE_FALSE
            // accepts nothing, so no labels are given.
            return in == passInRange;
        }
    }

    private static double valueAt(BasicDataCube cube, int index) {
        double value = switch (cube.datatype()) {
            case BYTE -> cube.getByte(index);
            case SHORT -> cube.getShort(index);
            case INT -> cube.getInt(index);
            case FLOAT -> cube.getFloat(index);
            case DOUBLE -> cube.getDouble(index);
            default -> throw new IllegalStateException("not supported: " + cube.datatype());
        };
        // A NaN met during the scan or during a flood leaves connectedComponent through this
        // exception, so no partly filled labels are returned.
        if (Double.isNaN(value)) {
            throw new ArithmeticException("voxel " + index
                    + " of a 'V' cube is NaN, which cannot be compared with the range");
        }
        return value;
    }

    private static MultiCubeCoordMgr indexSpace(BasicDataCube[] cubes, BasicDataCube.DataType... allowedTypes) {
        if (cubes == null || cubes.length == 0) {
            throw new IllegalArgumentException("cubes must not be null or empty");
        }
        MultiCubeCoordMgr mgr = new MultiCubeCoordMgr(cubes);
        // Only the first cube's datatype is tested against the allowed list.
        BasicDataCube.DataType type = cubes[0].datatype();
        for (BasicDataCube.DataType allowed : allowedTypes) {
            if (type == allowed) {
                return mgr;
            }
        }
        StringBuilder names = new StringBuilder();
        for (BasicDataCube.DataType allowed : allowedTypes) {
            names.append(names.length() == 0 ? "" : ", ").append(allowed);
        }
        throw new IllegalArgumentException("cubes must be " + names + ", but was datatype " + type);
    }

    private static void requireNeighbor(Neighbor neighbor) {
        if (neighbor == null) {
            throw new IllegalArgumentException("neighbor must not be null");
        }
    }

    /** 対象キューブと同じレベル / 位置 / 解像度の int 出力キューブ群を用意します。 */
    private static BasicDataCube[] labelCubes(BasicDataCube[] cubes) {
        BasicDataCube[] labels = new BasicDataCube[cubes.length];
        for (int i = 0; i < cubes.length; i++) {
            BasicDataCube cube = cubes[i];
            // labels[i] pairs with cubes[i]; each output cube takes its input's level, position
            // and resolution, with INT datatype.
            labels[i] = new BasicDataCube(cube.level(), cube.col(), cube.row(), cube.floor(),
                    BasicDataCube.DataType.INT, cube.resolution(), null, null);
        }
        return labels;
    }
}
