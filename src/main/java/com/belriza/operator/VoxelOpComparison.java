/*
 * Turns one or two cubes into a BIT cube whose voxels record a comparison: voxel against the voxel
 * of a second cube at the same level, position and resolution, voxel against one constant, or
 * voxel against a half-open range. Each public method validates its inputs first and creates the
 * result with emptyBitLike. It then walks every voxel index, writing false for sentinel voxels and
 * otherwise widening the value to double through valueAt before testing it. A NaN voxel stops the
 * walk with an ArithmeticException, so no partial result is returned.
 */
package com.belriza.operator;

import java.util.Objects;

/** 1つまたは2つのキューブ同士のボクセル比較。 */
public final class VoxelOpComparison {

    /**
     * The operator codes run without gaps from 0 to 5, and requireCompareOp accepts exactly that
     * span, so a new operator needs both a wider check and a case in compareValues.
     */
    public static final int COMPARE_OP_EQUAL = 0;
    public static final int COMPARE_OP_NOT_EQUAL = 1;
    public static final int COMPARE_OP_GREATER_THAN = 2;
    public static final int COMPARE_OP_LESS_THAN = 3;
    public static final int COMPARE_OP_GREATER_THAN_EQUAL = 4;
    public static final int COMPARE_OP_LESS_THAN_EQUAL = 5;

    private VoxelOpComparison() {}

    /** 2個のキューブのボクセルを compareOp (COMPARE_OP_*) に従って比較し、
     * 各ボクセルの bit キューブを返します。どちらかのボクセルがセンチネルの場合は false。
     * 各ボクセル値は datatype に関係なく double に変換して比較します。 */
    public static BasicDataCube compare(BasicDataCube cube1, BasicDataCube cube2, int compareOp) {
        // Validation comes before any allocation and runs in this order: both datatypes, then
        // level, then position, then resolution, then the operator, so the first failure in that
        // order is the one reported.
        requireSamePlace(cube1, cube2);
        requireCompareOp(compareOp);
        BasicDataCube result = emptyBitLike(cube1);
        // The loop bound comes from cube1, and the same index is read from cube2; that depends on
        // the level, position and resolution match checked above.
        int count = cube1.voxelCount();
        for (int index = 0; index < count; index++) {
            // A sentinel on either side gives false rather than an error, and no value is read for
            // that voxel.
            if (cube1.isSentinel(index) || cube2.isSentinel(index)) {
                result.setBit(index, false);
                continue;
            }
            double value1 = valueAt(cube1, index);
            double value2 = valueAt(cube2, index);
            // Only FLOAT and DOUBLE voxels can be NaN, and without this check Java's double
            // comparisons would give false for every operator except NOT_EQUAL, which would give
            // true.
            if (Double.isNaN(value1) || Double.isNaN(value2)) {
                throw new ArithmeticException(
                        "voxel " + index + " of a 'V' cube is NaN, which cannot be compared");
            }
            // Mixed datatypes compare by value: an INT voxel 3 against a FLOAT voxel 3.0 gives
            // true under COMPARE_OP_EQUAL, and a set BIT voxel counts as 1.0.
            result.setBit(index, compareValues(value1, value2, compareOp));
        }
        return result;
    }

    /** キューブのボクセルを定数 number と compareOp (COMPARE_OP_*) に従って比較し、
     * 各ボクセルの bit キューブを返します。number は Boolean (true→1) / Byte / Short /
     * Integer / Float / Double で、セルの datatype に関係なく double に変換して比較します。
     * ボクセルがセンチネルの場合は false。 */
    public static BasicDataCube compare(BasicDataCube cube, Object number, int compareOp) {
        requireComparable(cube, "cube");
        // The constant is checked before the operator, so a bad number is reported ahead of a bad
        // compareOp; Boolean.TRUE with COMPARE_OP_GREATER_THAN_EQUAL marks every non-sentinel
        // voxel whose value is at least 1.0.
        double constant = constantValue(number, "number");
        requireCompareOp(compareOp);
        BasicDataCube result = emptyBitLike(cube);
        int count = cube.voxelCount();
        for (int index = 0; index < count; index++) {
            if (cube.isSentinel(index)) {
                result.setBit(index, false);
                continue;
            }
            double value = valueAt(cube, index);
            if (Double.isNaN(value)) {
                throw new ArithmeticException(
                        "voxel " + index + " of a 'V' cube is NaN, which cannot be compared");
            }
            result.setBit(index, compareValues(value, constant, compareOp));
        }
        return result;
    }

    /** キューブのボクセルが数値範囲 [minNumber, maxNumber) に収まるかを判定し、
     * 各ボクセルの bit キューブを返します。minNumber が null の場合は上限のみ、
     * maxNumber が null の場合は下限のみの片側範囲判定になります。
     * ボクセルがセンチネルの場合は false。 */
    public static BasicDataCube compareRange(BasicDataCube cube, Object minNumber, Object maxNumber) {
        requireComparable(cube, "cube");
        boolean hasMin = minNumber != null;
        boolean hasMax = maxNumber != null;
        // An absent bound keeps the placeholder 0.0, which is never used because hasMin and hasMax
        // gate every use below.
        double min = hasMin ? constantValue(minNumber, "minNumber") : 0.0;
        double max = hasMax ? constantValue(maxNumber, "maxNumber") : 0.0;
        // Equal bounds would leave the half-open range empty, so they are rejected together with a
        // min above max; 5 and 5 throw.
        if (hasMin && hasMax && min >= max) {
            throw new IllegalArgumentException(
                    "minNumber must be less than maxNumber, but was " + min + " and " + max);
        }
        BasicDataCube result = emptyBitLike(cube);
        int count = cube.voxelCount();
        for (int index = 0; index < count; index++) {
            if (cube.isSentinel(index)) {
                result.setBit(index, false);
                continue;
            }
            double value = valueAt(cube, index);
            if (Double.isNaN(value)) {
                throw new ArithmeticException(
                        "voxel " + index + " of a 'V' cube is NaN, which cannot be compared");
            }
            // With min 10 and max 20, the values 10 and 19.5 give true and 20 gives false; with
            // both bounds null, every non-sentinel voxel gives true.
            result.setBit(index, (!hasMin || value >= min) && (!hasMax || value < max));
        }
        return result;
    }

    private static void requireCompareOp(int compareOp) {
        if (compareOp < COMPARE_OP_EQUAL || compareOp > COMPARE_OP_LESS_THAN_EQUAL) {
            throw new IllegalArgumentException(
                    "compareOp must be between " + COMPARE_OP_EQUAL + " and " + COMPARE_OP_LESS_THAN_EQUAL
                            + ", but was " + compareOp);
        }
    }

    private static boolean compareValues(double value, double number, int compareOp) {
        return switch (compareOp) {
            case COMPARE_OP_EQUAL -> value == number;
            case COMPARE_OP_NOT_EQUAL -> value != number;
            case COMPARE_OP_GREATER_THAN -> value > number;
            case COMPARE_OP_LESS_THAN -> value < number;
            case COMPARE_OP_GREATER_THAN_EQUAL -> value >= number;
            case COMPARE_OP_LESS_THAN_EQUAL -> value <= number;
            // Every caller in this class checks compareOp first, so none of them reaches this
            // branch.
            default -> throw new AssertionError(compareOp);
        };
    }

    private static void requireComparable(BasicDataCube cube, String name) {
        Objects.requireNonNull(cube, name + " must not be null");
        BasicDataCube.DataType type = cube.datatype();
        // These six datatypes are exactly the ones valueAt can read.
        if (type != BasicDataCube.DataType.BIT
                && type != BasicDataCube.DataType.BYTE
                && type != BasicDataCube.DataType.SHORT
                && type != BasicDataCube.DataType.INT
                && type != BasicDataCube.DataType.FLOAT
                && type != BasicDataCube.DataType.DOUBLE) {
            throw new IllegalArgumentException(name
                    + " must be bit, byte, short, int, float or double, but was datatype " + type);
        }
    }

    private static void requireSamePlace(BasicDataCube cube1, BasicDataCube cube2) {
        requireComparable(cube1, "cube1");
        requireComparable(cube2, "cube2");
        if (cube1.level() != cube2.level()) {
            throw new IllegalArgumentException(
                    "cubes must have the same level, but was " + cube1.level() + " and " + cube2.level());
        }
        if (cube1.col() != cube2.col() || cube1.row() != cube2.row() || cube1.floor() != cube2.floor()) {
            throw new IllegalArgumentException("cubes must be at the same position, but was ("
                    + cube1.col() + ", " + cube1.row() + ", " + cube1.floor() + ") and ("
                    + cube2.col() + ", " + cube2.row() + ", " + cube2.floor() + ")");
        }
        if (cube1.resolution() != cube2.resolution()) {
            throw new IllegalArgumentException(
                    "cubes must have the same resolution, but was " + cube1.resolution() + " and " + cube2.resolution());
        }
    }

    private static BasicDataCube emptyBitLike(BasicDataCube cube) {
        // The result takes level, column, row, floor and resolution from the input but is BIT
        // whatever the input datatype.
        return new BasicDataCube(cube.level(), cube.col(), cube.row(), cube.floor(),
                BasicDataCube.DataType.BIT, cube.resolution(), null, Boolean.FALSE);
    }

    private static double constantValue(Object number, String name) {
        Objects.requireNonNull(number, name + " must not be null");
        double value;
        // Boolean is tested first because it is not a Number; true becomes 1.0 and false becomes
        // 0.0.
        if (number instanceof Boolean b) {
            value = b ? 1.0 : 0.0;
        } else if (number instanceof Byte || number instanceof Short || number instanceof Integer
                || number instanceof Float || number instanceof Double) {
            // Long and other Number types such as BigDecimal are not in this list and fall to the
            // exception below.
            value = ((Number) number).doubleValue();
        } else {
            throw new IllegalArgumentException(
                    name + " must be a Boolean, Byte, Short, Integer, Float or Double, but was "
                            + number.getClass().getName());
        }
        // NaN is rejected because no ordering holds for it, while positive and negative infinity
        // pass and compare as usual.
        if (Double.isNaN(value)) {
            throw new IllegalArgumentException(name + " must not be NaN");
        }
        return value;
    }

    private static double valueAt(BasicDataCube cube, int index) {
        return switch (cube.datatype()) {
            // BYTE, SHORT, INT and FLOAT all widen to double exactly, so no comparison result is
            // changed by rounding.
            case BIT -> cube.getBit(index) ? 1.0 : 0.0;
            case BYTE -> cube.getByte(index);
            case SHORT -> cube.getShort(index);
            case INT -> cube.getInt(index);
            case FLOAT -> cube.getFloat(index);
            case DOUBLE -> cube.getDouble(index);
            // requireComparable has already limited the datatype to the six cases above, so this
            // branch only matters if a new datatype is let through there.
            default -> throw new IllegalStateException("not comparable: " + cube.datatype());
        };
    }
}
