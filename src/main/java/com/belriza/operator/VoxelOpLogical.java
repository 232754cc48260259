package com.belriza.operator;

import com.belriza.operator.BasicDataCube.DataType;

import java.util.Objects;

/**
 * 逻辑操作。
 * 所有方法都不修改传入的 {@link BasicDataCube}，结果写在新建的 cube 上返回。
 * <p>
 * mask：按 bitCube 对整个 cube 做位掩码——mask 位与 option 指定的真假一致时保留原值，
 * 否则填 {@code initNumber}。条件覆盖版在 mask 位与 option 一致且非哨兵的位置按
 * [min, max) 条件判断，满足则换成 {@code changeNumber}，其余保留原值。结果与 cube
 * 同类型、同哨兵。
 * <p>
 * 条件运算：{@link #CONDITION_PASS_TRUE}/{@link #CONDITION_PASS_FALSE} 与
 * minNumber/maxNumber 构成半开区间 [min, max) 条件（Java 约定）：
 * <ul>
 *   <li>CONDITION_PASS_TRUE：{@code [min, max)} 范围内的取真；</li>
 *   <li>CONDITION_PASS_FALSE：{@code [min, max)} 范围外的取真（即 {@code x < min || x >= max}）。</li>
 * </ul>
 * minNumber、maxNumber 可以为 null，为 null 的一侧不设限。二者只允许 Boolean、Byte、
 * Short、Integer、Float、Double，为 NaN 时抛出异常。<b>minNumber 不小于 maxNumber 时抛出异常</b>。
 * <b>被判断的 voxel 值为 NaN 时抛出异常</b>。
 * <p>
 * and/or/xor：对两个 cube 分别做条件**逻辑运算**，两个 cube 必须同级别
 * （{@code level()}）、同位置（{@code col()}、{@code row()}、{@code floor()}）
 * 并且同分辨率，<b>否则都抛出异常</b>。
 * 参与运算的 cube 可以为 bit、byte、short、int、float、double 类型，否则抛出异常。
 * 任意一个 cube 在某点是哨兵的话，结果该 voxel 记 false。否则先对每个点位按各自条件判断
 * 是真还是假，然后对两个点位的真假做逻辑运算：and（都真才真）、or（任一为真即真）、
 * xor（恰好一个为真才真）。<b>返回同位置的 bit cube，默认哨兵为 false。</b>
 * <p>
 * not：对一个 cube 做条件**逻辑运算**后取反，哨兵位置记 false，返回的也是默认哨兵
 * false 的 bit cube。
 */
public final class VoxelOpLogical {

    /**
     * 掩码保留值：bitCube 为真的位置保留原值，否则填 initNumber。
     */
    public static final int MASK_PASS_TRUE = 1;

    /**
     * 掩码保留值：bitCube 为假的位置保留原值，否则填 initNumber。
     */
    public static final int MASK_PASS_FALSE = 2;

    /**
     * 掩码改变值：bitCube 为真的位置按 [min, max) 条件判断，满足则换成 changeNumber，
     * 否则保留原值；为假的位置保留原值。
     */
    public static final int MASK_CHANGE_TRUE = 3;

    /**
     * 掩码改变值：bitCube 为假的位置按 [min, max) 条件判断，满足则换成 changeNumber，
     * 否则保留原值；为真的位置保留原值。
     */
    public static final int MASK_CHANGE_FALSE = 4;

    /**
     * 条件取真区域：[min, max) 范围内的 voxel 取真。
     */
    public static final int CONDITION_PASS_TRUE = 5;

    /**
     * 条件取真区域：[min, max) 范围外的 voxel 取真。
     */
    public static final int CONDITION_PASS_FALSE = 6;

    private VoxelOpLogical() {
    }

    /**
     * 逻辑掩码 bitCube。对 cube 与 mask 按 bit 寻址：mask 位与 option 一致时保留原值，否则填入 initNumber；
     * 哨兵不单独处理。前两个参数必须同位置、mask 为 datatype bit，且
     * option 为 {@link #MASK_PASS_TRUE} 或 {@link #MASK_PASS_FALSE}，否则抛出异常。
     * initNumber 类型须与 cube datatype 一致；为 null 时使用 cube 哨兵值，cube 无哨兵
     * （dataBlockCode 为 {@code V}）时抛出异常。cube 非 bit 时结果为原值或
     * 该类型编码的 initNumber（bit 对 !=0 取位）。
     */
    public static BasicDataCube mask(BasicDataCube cube, BasicDataCube mask, int option, Object initNumber) {
        // The place check runs first because it also null-checks both cubes; requireRaster and
        // requireBitMask dereference them without their own null check.
        requireSamePlace(cube, mask, "cube", "mask");
        requireRaster(cube, "cube");
        requireBitMask(mask);
        requirePassOption(option);
        BasicDataCube.DataType type = cube.datatype();
        // Resolved once before the result is built, so a wrongly typed initNumber, or null on a
        // cube with no sentinel, throws before any work. The type must match exactly: an Integer
        // for a DOUBLE cube is rejected, not widened.
        double init = initValue(initNumber, cube, "initNumber");
        boolean passTrue = option == MASK_PASS_TRUE;
        BasicDataCube result = emptyLike(cube);
        for (int i = 0, n = cube.voxelCount(); i < n; i++) {
            // With MASK_PASS_FALSE, passTrue is false, so voxels whose mask bit is 0 keep their
            // value and voxels whose bit is 1 get init.
            boolean passed = mask.getBit(i) == passTrue;
            // Sentinel voxels get no special treatment; they keep their value or receive init like
            // any other voxel.
            write(result, type, i, passed ? valueAt(cube, type, i) : init);
        }
        return result;
    }

    /**
     * 逻辑掩码 bitCube（条件覆盖版）。
     *
     * @param option {@link #MASK_CHANGE_TRUE}（mask 为真且满足 [min, max) → 换成
     *               changeNumber，mask 为假保留原值）或 {@link #MASK_CHANGE_FALSE}
     *               （mask 为假且满足 → 换成 changeNumber，mask 为真保留原值）
     */
    public static BasicDataCube mask(BasicDataCube cube, BasicDataCube mask, int option,
                                     Object minNumber, Object maxNumber, Object changeNumber) {
        requireSamePlace(cube, mask, "cube", "mask");
        requireRaster(cube, "cube");
        requireBitMask(mask);
        requireChangeOption(option);
        BasicDataCube.DataType type = cube.datatype();
        boolean hasMin = minNumber != null;
        boolean hasMax = maxNumber != null;
        // The 0 placeholder is never compared, because a missing bound short-circuits the test
        // below.
        double min = hasMin ? boundValue(minNumber, "minNumber") : 0;
        double max = hasMax ? boundValue(maxNumber, "maxNumber") : 0;
        // Equal bounds give an empty [min, max) and are rejected; for example min = 3 and max = 3
        // throws.
        if (hasMin && hasMax && min >= max) {
            throw new IllegalArgumentException(
                    "minNumber must be less than maxNumber, but was " + min + " and " + max);
        }
        // A null changeNumber falls back to the cube's sentinel, as initNumber does in the plain
        // mask.
        double change = initValue(changeNumber, cube, "changeNumber");
        boolean changeOnTrue = option == MASK_CHANGE_TRUE;
        BasicDataCube result = emptyLike(cube);
        for (int i = 0, n = cube.voxelCount(); i < n; i++) {
            double v = valueAt(cube, type, i);
            // Only voxels whose mask bit equals changeOnTrue and that are not sentinel are tested.
            // Everything else, sentinel voxels included, is copied unchanged.
            if (mask.getBit(i) == changeOnTrue && !cube.isSentinel(i)) {
                // The NaN check sits inside the tested branch, so a NaN outside the mask region or
                // at a sentinel is copied without error.
                if (Double.isNaN(v)) {
                    throw new ArithmeticException("voxel " + i + " of a 'V' cube is NaN, which cannot be compared");
                }
                // Half-open range: with min = 2 and max = 5, a value of 2 is changed and a value
                // of 5 is kept.
                boolean passed = (!hasMin || v >= min) && (!hasMax || v < max);
                write(result, type, i, passed ? change : v);
            } else {
                write(result, type, i, v);
            }
        }
        return result;
    }

    /**
     * 两个 cube 取交集（与运算）。同级别、同位置、同分辨率，否则都抛出异常；
     * 分别按条件 {@link #condition} 判断真假后取"都真才真"。
     * 任一 cube 为哨兵的位置结果为 false，结果为默认哨兵 false 的
     * {@link BasicDataCube.DataType#BIT} cube。
     */
    public static BasicDataCube and(BasicDataCube cube1, Object minNumber1, Object maxNumber1, int option1,
                                    BasicDataCube cube2, Object minNumber2, Object maxNumber2, int option2) {
        return combine(Logic.AND, cube1, minNumber1, maxNumber1, option1,
                cube2, minNumber2, maxNumber2, option2);
    }

    /**
     * 两个 cube 并集（或运算），同 {@link #and} 的区域与哨兵规则，取"任一为真即真"。
     */
    public static BasicDataCube or(BasicDataCube cube1, Object minNumber1, Object maxNumber1, int option1,
                                   BasicDataCube cube2, Object minNumber2, Object maxNumber2, int option2) {
        return combine(Logic.OR, cube1, minNumber1, maxNumber1, option1,
                cube2, minNumber2, maxNumber2, option2);
    }

    /**
     * 两个 cube 的异或运算。恰好一个条件通过的位置为真。
     * 参与运算的 {@link BasicDataCube.DataType#BIT} 视为 0/1，其余取 double 参与
     * 比较；同 {@link #and} 的区域与哨兵规则。
     */
    public static BasicDataCube xor(BasicDataCube cube1, Object minNumber1, Object maxNumber1, int option1,
                                    BasicDataCube cube2, Object minNumber2, Object maxNumber2, int option2) {
        return combine(Logic.XOR, cube1, minNumber1, maxNumber1, option1,
                cube2, minNumber2, maxNumber2, option2);
    }

    /**
     * 对一个 cube 做条件逻辑"取反"：条件通过的位为假，否则为真，结果为 bit 类型（默认哨兵
     * false）。<b>注</b>：这<i>不是</i>位级取反（`~x`），而是对条件判断结果取反。
     * 条件等同于 {@link #condition}，哨兵位置结果为假。
     */
    public static BasicDataCube not(BasicDataCube cube, Object minNumber, Object maxNumber, int option) {
        Objects.requireNonNull(cube, "cube must not be null");
        requireRaster(cube, "cube");
        // The empty suffix makes error messages name plain minNumber, maxNumber and option.
        Condition cond = condition(cube, minNumber, maxNumber, option, "");  // 只构一次，在循环外
        BasicDataCube result = emptyBitLike(cube);
        for (int i = 0, n = cube.voxelCount(); i < n; i++) {
            // The sentinel check comes before test, so a sentinel voxel holding NaN never throws.
            if (cube.isSentinel(i)) {
                result.setBit(i, false);
            } else {
                // The negation applies after the option. With CONDITION_PASS_FALSE, voxels inside
                // [min, max) therefore come out true.
                result.setBit(i, !test(cond, cube, i));
            }
        }
        return result;
    }

    // ---------- 校验 ----------

    private static void requireSamePlace(BasicDataCube a, BasicDataCube b, String nameA, String nameB) {
        Objects.requireNonNull(a, nameA + " must not be null");
        Objects.requireNonNull(b, nameB + " must not be null");
        // combine and mask index the second cube with the first cube's voxel indices, so this
        // check must pass before the loops run.
        if (a.level() != b.level()) {
            throw new IllegalArgumentException("cubes must have the same level, but was "
                    + a.level() + " and " + b.level());
        }
        if (a.col() != b.col() || a.row() != b.row() || a.floor() != b.floor()) {
            throw new IllegalArgumentException("cubes must be at the same position, but was (" + a.col()
                    + ", " + a.row() + ", " + a.floor() + ") and (" + b.col() + ", " + b.row()
                    + ", " + b.floor() + ")");
        }
        if (a.resolution() != b.resolution()) {
            throw new IllegalArgumentException("cubes must have the same resolution, but was "
                    + a.resolution() + " and " + b.resolution());
        }
    }

    private static void requireRaster(BasicDataCube cube, String name) {
        DataType type = cube.datatype();
        if (type != DataType.BIT && type != DataType.BYTE && type != DataType.SHORT && type != DataType.INT
                && type != DataType.FLOAT && type != DataType.DOUBLE) {
            throw new IllegalArgumentException(name + " must be bit, byte, short, int, float or double, but was datatype "
                    + type);
        }
    }

    private static void requireBitMask(BasicDataCube mask) {
        if (mask.datatype() != DataType.BIT) {
            throw new IllegalArgumentException("mask must be bit, but was datatype " + mask.datatype());
        }
    }

    private static void requirePassOption(int option) {
        if (option != MASK_PASS_TRUE && option != MASK_PASS_FALSE) {
            throw new IllegalArgumentException(
                    "option must be MASK_PASS_TRUE(1) or MASK_PASS_FALSE(2), but was " + option);
        }
    }

    private static void requireChangeOption(int option) {
        if (option != MASK_CHANGE_TRUE && option != MASK_CHANGE_FALSE) {
            throw new IllegalArgumentException(
                    "option must be MASK_CHANGE_TRUE(3) or MASK_CHANGE_FALSE(4), but was " + option);
        }
    }

    /**
     * 条件运算的 min/max：仅允许 Boolean、Byte、Short、Integer、Float、Double（排除 NaN），
     * 其他类型和 NaN 抛出异常。
     */
    private static double boundValue(Object o, String name) {
        // Any other Number, such as Long, is rejected rather than converted. A Boolean bound
        // compares as 1 or 0.
        if (!(o instanceof Boolean || o instanceof Byte || o instanceof Short || o instanceof Integer
                || o instanceof Float || o instanceof Double)) {
            throw new IllegalArgumentException(name + " must be a Boolean, Byte, Short, Integer, Float or Double, but was "
                    + o.getClass().getName());
        }
        double v = toDouble(o);
        if (Double.isNaN(v)) {
            throw new IllegalArgumentException(name + " must not be NaN");
        }
        return v;
    }

    /**
     * A null value takes the sentinel without the valueClass check. A non-null value must be an
     * instance of the cube type's value class.
     */
    private static double initValue(Object init, BasicDataCube cube, String name) {
        DataType type = cube.datatype();
        if (init == null) {
            Object sentinel = cube.sentinelObj();
            if (sentinel == null) {
                throw new IllegalArgumentException(name + " is null, which means fill with the"
                        + " sentinel of cube, but cube has no sentinel (dataBlockCode 'V')");
            }
            return toDouble(sentinel);
        }
        if (!type.valueClass().isInstance(init)) {
            throw new IllegalArgumentException(name + " must be a " + type.valueClass().getSimpleName()
                    + " for a " + type + " cube, but was " + init.getClass().getSimpleName());
        }
        return toDouble(init);
    }

    // ---------- 取值 / 写值（按 datatype 分发，保持语义与编码一致） ----------

    private static double toDouble(Object o) {
        if (o instanceof Boolean) {
            // Booleans map to 1 and 0, so bit voxels and Boolean bounds compare numerically; for
            // example min = 1 with no max selects the true voxels.
            return ((Boolean) o) ? 1 : 0;
        }
        return ((Number) o).doubleValue();
    }

    private static double valueAt(BasicDataCube cube, DataType type, int i) {
        return switch (type) {
            case BIT -> cube.getBit(i) ? 1 : 0;
            case BYTE -> cube.getByte(i);
            case SHORT -> cube.getShort(i);
            case INT -> cube.getInt(i);
            case FLOAT -> cube.getFloat(i);
            case DOUBLE -> cube.getDouble(i);
            default -> throw new IllegalStateException("not a raster type: " + type);
        };
    }

    private static void write(BasicDataCube cube, DataType type, int i, double v) {
        switch (type) {
            // BIT stores any non-zero as true. The other types cast with Java narrowing: (byte)
            // 300.0 passes through int and gives 44, and (int) 2.9 gives 2.
            case BIT -> cube.setBit(i, v != 0);
            case BYTE -> cube.setByte(i, (byte) v);
            case SHORT -> cube.setShort(i, (short) v);
            case INT -> cube.setInt(i, (int) v);
            case FLOAT -> cube.setFloat(i, (float) v);
            case DOUBLE -> cube.setDouble(i, v);
            default -> throw new IllegalStateException("cannot write " + type);
        }
    }

    private static BasicDataCube emptyLike(BasicDataCube cube) {
        // The result keeps the cube's sentinel, so voxels filled with the sentinel are still
        // recognised as sentinel in the result.
        return new BasicDataCube(cube.level(), cube.col(), cube.row(), cube.floor(),
                cube.datatype(), cube.resolution(), cube.sentinelObj(), null);
    }

    // ---------- 条件区域 [min, max) / which side ----------

    /**
     * [min, max) 条件（Java 约定），绑定 datatype + min/max + [min, max) + 选判侧。
     *
     * @param suffix 拼进异常消息的后缀（"" 或 "1"/"2"），定位是哪个参数/操作数
     */
    private static Condition condition(BasicDataCube ref, Object minNumber, Object maxNumber, int option, String suffix) {
        requireConditionOption(option, "option" + suffix);
        boolean hasMin = minNumber != null;
        boolean hasMax = maxNumber != null;
        double min = hasMin ? boundValue(minNumber, "minNumber" + suffix) : 0;
        double max = hasMax ? boundValue(maxNumber, "maxNumber" + suffix) : 0;
        if (hasMin && hasMax && min >= max) {
            throw new IllegalArgumentException("minNumber" + suffix + " must be less than maxNumber"
                    + suffix + ", but was " + min + " and " + max);
        }
        return new Condition(ref.datatype(), hasMin, min, hasMax, max, option == CONDITION_PASS_TRUE);
    }

    /**
     * 按 [min, max) 与选判侧判断真假；不判哨兵（调用方已判）。被判断的 voxel 的值是 NaN 时
     * 抛出异常。
     */
    private static boolean test(Condition cond, BasicDataCube cube, int i) {
        double v = valueAt(cube, cond.type(), i);
        if (Double.isNaN(v)) {
            throw new ArithmeticException("voxel " + i + " of a 'V' cube is NaN, which cannot be compared");
        }
        // With both bounds null, every non-NaN voxel passes. Under CONDITION_PASS_FALSE it then
        // tests false.
        boolean passed = (!cond.hasMin() || v >= cond.min()) && (!cond.hasMax() || v < cond.max());
        // Comparing with passOnTrue inverts the result for CONDITION_PASS_FALSE, giving x < min ||
        // x >= max.
        return passed == cond.passOnTrue();
    }

    private enum Logic {
        AND, OR, XOR
    }

    private record Condition(DataType type, boolean hasMin, double min, boolean hasMax, double max,
                             boolean passOnTrue) {
    }

    private static void requireConditionOption(int option, String name) {
        if (option != CONDITION_PASS_TRUE && option != CONDITION_PASS_FALSE) {
            throw new IllegalArgumentException(
                    name + " must be CONDITION_PASS_TRUE(5) or CONDITION_PASS_FALSE(6), but was "
                            + option);
        }
    }

    private static BasicDataCube emptyBitLike(BasicDataCube cube) {
        return new BasicDataCube(cube.level(), cube.col(), cube.row(), cube.floor(),
                DataType.BIT, cube.resolution(), null, Boolean.FALSE);
    }

    private static BasicDataCube combine(Logic op, BasicDataCube cube1, Object minNumber1, Object maxNumber1, int option1,
                                         BasicDataCube cube2, Object minNumber2, Object maxNumber2, int option2) {
        requireSamePlace(cube1, cube2, "cube1", "cube2");
        // The raster checks come after requireSamePlace, which null-checks both cubes.
        requireRaster(cube1, "cube1");
        requireRaster(cube2, "cube2");

        // 只构一次 Condition，循环内逐 voxel 复用
        Condition c1 = condition(cube1, minNumber1, maxNumber1, option1, "1");
        Condition c2 = condition(cube2, minNumber2, maxNumber2, option2, "2");

        // bit 类型，默认哨兵 false
        BasicDataCube result = emptyBitLike(cube1);
        for (int i = 0, n = cube1.voxelCount(); i < n; i++) {
            // A sentinel in either cube gives false for every op, even OR when the other side
            // passes. Neither side is tested there, so NaN at a sentinel never throws.
            if (cube1.isSentinel(i) || cube2.isSentinel(i)) {
                result.setBit(i, false);
                continue;
            }
            // Both sides are always tested, with no short-circuit, so a NaN in cube2 throws even
            // when b1 is already false under AND.
            boolean b1 = test(c1, cube1, i);
            boolean b2 = test(c2, cube2, i);
            result.setBit(i, switch (op) {
                case AND -> b1 && b2;
                case OR -> b1 || b2;
                case XOR -> b1 ^ b2;
            });
        }
        return result;
    }

}
