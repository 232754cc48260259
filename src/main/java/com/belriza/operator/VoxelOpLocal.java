/*
 * Computes per-voxel statistics and arithmetic across a stack of cubes that share level, position
 * and resolution, and writes the result to a new cube whose data type is just wide enough for the
 * values produced. Each public method builds a Stat describing one operation and passes it to
 * local. A Stat holds an optional per-value transform, a domain check, a reducer over the sorted
 * values at one voxel, and hints for choosing the output type. local validates the stack, applies
 * weight × value + bias, skips sentinel voxels of masked cubes, reduces each voxel, and tracks the
 * value range and whether values are whole. It then promotes the type and writes the cube. Trig
 * gives exact results at quadrant boundaries for angles in degrees, and Ranges turns [start, end,
 * level] tables into lookups.
 */
package com.belriza.operator;

import com.belriza.operator.BasicDataCube.DataType;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.DoublePredicate;
import java.util.function.DoubleUnaryOperator;
import java.util.function.UnaryOperator;

/**
 * 複数のDataCubeの、同一座標同士の値を対象に局所的な統計・算術。
 * <p>
 * DataCube間で演算を実施する際に、結果の値が収まる型を選んで出力する。
 */
public final class VoxelOpLocal {
    /** 計算オプション（三角関数で用いる単位）を「ラジアンで計算」にするフラグ。 sin, cos, tan で使う */
    public static final int  TRIG_FUNC_RADIAN = 1;
    
    /** 計算オプション（三角関数で用いる単位）を「度(°)で計算」にするフラグ。 sin, cos, tan で使う */
    public static final int  TRIG_FUNC_DEGREE = 2;
    
    /** 計算オプションを「平均値」にするフラグ。 sqrt,pow,log,sin,cos,tan,classifyCompare,classifyRange で使う */
    public static final int  LOCAL_OPTION_MEAN = 3;
    
    /** 計算オプションを「最頻値」にするフラグ。 sqrt,pow,log,sin,cos,tan,classifyCompare,classifyRange で使う */
    public static final int  LOCAL_OPTION_MAJORITY = 4;
    
    /** 計算オプション、一致と判定するフラグ。 countCompare, classifyCompare で使う */
    public static final int  LOCAL_OP_EQUAL = 5;
    
    /** 計算オプション、不一致と判定するフラグ。 countCompare, classifyCompare で使う */
    public static final int  LOCAL_OP_NOT_EQUAL = 6;
    
    /** 計算オプション、大きい(>)と判定するフラグ。 countCompare, classifyCompare で使う */
    public static final int  LOCAL_OP_GREATER_THAN = 7;
    
    /** 計算オプション、小さい(<)と判定するフラグ。 countCompare, classifyCompare で使う */
    public static final int  LOCAL_OP_LESS_THAN = 8;
    
    /** 計算オプション、大きいか等しい(>=)と判定するフラグ。 countCompare, classifyCompare で使う */
    public static final int  LOCAL_OP_GREATER_THAN_EQUAL = 9;
    
    /** 計算オプション、小さいか等しい(<=)と判定するフラグ。 countCompare, classifyCompare で使う */
    public static final int  LOCAL_OP_LESS_THAN_EQUAL = 10;
    
    /**
     * Only the static methods are meant to be used, so the constructor blocks instantiation.
     */
    private VoxelOpLocal() {}
    
    
    /**
     * 同一座標の値 (weight × value + bias) を平均する。
     * @param cubes DataCube の配列
     * @param weights 各ターゲットボクセルにかける重み係数の配列
     * @param biases 各ターゲットボクセルに足されるバイアス値
     * @return 各ボクセルについて (w1 * a + b1, w2 * b + b2, ..., wn * n + bn) の平均をとったDataCube
     */
    public static BasicDataCube mean(BasicDataCube[] cubes, Object[] weights, Object[] biases) {
        // Either weights or biases may be null; factors then uses 1 and 0 for every cube.
        // Stat.MEAN fixes the output type to DOUBLE, and promote only has to confirm that it fits.
        return local(Stat.MEAN, cubes, weights, biases);
    }

    /** 同一座標の値の総和。 */
    public static BasicDataCube sum(BasicDataCube[] cubes, Object[] weights, Object[] biases) {
        return local(Stat.SUM, cubes, weights, biases);
    }

    /** 同一座標の最小値。 */
    public static BasicDataCube min(BasicDataCube[] cubes, Object[] weights, Object[] biases) {
        // Uses the same typing path as sum. The minimum of BYTE cubes stays BYTE unless weights or
        // biases make a value non-whole.
        return local(Stat.MIN, cubes, weights, biases);
    }

    /** 同一座標の最大値。 */
    public static BasicDataCube max(BasicDataCube[] cubes, Object[] weights, Object[] biases) {
        // Uses the same typing path as sum and min.
        return local(Stat.MAX, cubes, weights, biases);
    }

    /** 同一座標の標準偏差。 */
    public static BasicDataCube standardDeviation(BasicDataCube[] cubes, Object[] weights, Object[] biases) {
        // The type is fixed to DOUBLE no matter what the input types are.
        return local(Stat.STANDARD_DEVIATION, cubes, weights, biases);
    }

    /** 同一座標の分散。 */
    public static BasicDataCube variance(BasicDataCube[] cubes, Object[] weights, Object[] biases) {
        // The type is fixed to DOUBLE, as for standardDeviation.
        return local(Stat.VARIANCE, cubes, weights, biases);
    }

    /** 同一座標の最頻値。 */
    public static BasicDataCube majority(BasicDataCube[] cubes, Object[] weights, Object[] biases) {
        // fractionalType applies when the inputs are whole numbers but the reduced value is not.
        // BYTE and SHORT inputs then give FLOAT, and INT inputs give DOUBLE.
        return local(Stat.MAJORITY, cubes, weights, biases);
    }

    /** 同一座標の中央値。 */
    public static BasicDataCube median(BasicDataCube[] cubes, Object[] weights, Object[] biases) {
        // Typed like majority, so a non-whole median of SHORT cubes is written as FLOAT.
        return local(Stat.MEDIAN, cubes, weights, biases);
    }
    
    /**
     * 同一座標の値 (weight × value + bias) を2乗する。
     * @param cubes DataCube の配列
     * @param weights 各ターゲットボクセルにかける重み係数の配列
     * @param biases 各ターゲットボクセルに足されるバイアス値
     * @param option 計算オプション。2乗した後に平均値を取るか、最頻値を取るか。
     * @return 各ボクセルについて (wj * 値 + bj)^2 の平均値または最頻値をとったDataCube
     */
    public static BasicDataCube pow(BasicDataCube[] cubes, Object[] weights, Object[] biases, int option) {
        // There is no fixed type, so squares stay in the input's integer family and widen by
        // range. For example, a SHORT value of 200 squares to 40000, which is above
        // Short.MAX_VALUE, so the output is INT. The whole-number check looks at the squared
        // values before the mean or majority step.
        return local(Stat.mapped("pow", null, VoxelOpLocal::toDouble, VoxelOpLocal::square, null, option),
                cubes, weights, biases);
    }

    /** 同一座標の値の平方根。負の入力は ArithmeticException。 */
    public static BasicDataCube sqrt(BasicDataCube[] cubes, Object[] weights, Object[] biases, int option) {
        // The domain check runs on the weighted value before the square root is taken. A weight of
        // -1 on a stored 4 gives -4 and fails, even though the stored value is positive.
        return local(Stat.mapped("sqrt", DataType.DOUBLE, null, Math::sqrt, d -> d < 0, option),
                cubes, weights, biases);
    }

    /** 同一座標の値の自然対数。0 以下の入力は ArithmeticException。 */
    public static BasicDataCube log(BasicDataCube[] cubes, Object[] weights, Object[] biases, int option) {
        // Zero is rejected as well, since Math.log(0) is negative infinity and would otherwise
        // fail later as a non-finite value.
        return local(Stat.mapped("log", DataType.DOUBLE, null, Math::log, d -> d <= 0, option),
                cubes, weights, biases);
    }

    /**
     * 同一座標の値をsin値に変換する。
     * @param cubes DataCube の配列
     * @param weights 各ターゲットボクセルにかける重み係数の配列
     * @param biases 各ターゲットボクセルに足されるバイアス値
     * @param trigOption 角度の単位 (TRIG_FUNC_RADIAN か TRIG_FUNC_DEGREE)。
     * @param reduceOption 集約方法 (mean or majority)。
     * @return 各ボクセルについて sin(wj * 値 + bj) の平均値または最頻値をとったDataCube
     */
    public static BasicDataCube sin(BasicDataCube[] cubes, Object[] weights, Object[] biases, int trigOption, int reduceOption) {
        // Trig.SIN.map is evaluated as an argument, so a bad trigOption throws
        // IllegalArgumentException before any cube is validated. A bad reduceOption is caught
        // later in reducerOf.
        return local(Stat.mapped("sin", DataType.DOUBLE, null, Trig.SIN.map(trigOption), null, reduceOption),
                cubes, weights, biases);
    }

    /**
     * 同一座標の値をcos値に変換する。
     * @param cubes DataCube の配列
     * @param weights 各ターゲットボクセルにかける重み係数の配列
     * @param biases 各ターゲットボクセルに足されるバイアス値
     * @param trigOption 角度の単位 (TRIG_FUNC_RADIAN か TRIG_FUNC_DEGREE)。
     * @param reduceOption 集約方法 (mean or majority)。
     * @return 各ボクセルについて cos(wj * 値 + bj) の平均値または最頻値をとったDataCube
     */
    public static BasicDataCube cos(BasicDataCube[] cubes, Object[] weights, Object[] biases, int trigOption, int reduceOption) {
        // Same flow as sin. In degrees, cos(90) comes out as exactly 0 instead of a tiny residue.
        return local(Stat.mapped("cos", DataType.DOUBLE, null, Trig.COS.map(trigOption), null, reduceOption),
                cubes, weights, biases);
    }

    /**
     * 同一座標の値をtan値に変換する。度で与えた場合、90°の奇数倍は ArithmeticException。
     * @param cubes DataCube の配列
     * @param weights 各ターゲットボクセルにかける重み係数の配列
     * @param biases 各ターゲットボクセルに足されるバイアス値
     * @param trigOption 角度の単位 (TRIG_FUNC_RADIAN か TRIG_FUNC_DEGREE)。
     * @param reduceOption 集約方法 (mean or majority)。
     * @return 各ボクセルについて tan(wj * 値 + bj) の平均値または最頻値をとったDataCube
     */
    public static BasicDataCube tan(BasicDataCube[] cubes, Object[] weights, Object[] biases, int trigOption, int reduceOption) {
        // The choice between radians and degrees is made once here, not once per voxel.
        DoubleUnaryOperator operator = Trig.TAN.map(trigOption);
        // The pole check exists only for degrees, where odd multiples of 90 can be matched
        // exactly. In radians, an angle near π/2 gives a large finite tangent, which is accepted.
        DoublePredicate predicate = trigOption == TRIG_FUNC_DEGREE ? Trig::degreePole : null;
        return local(Stat.mapped("tan", DataType.DOUBLE, null, operator, predicate, reduceOption),
                cubes, weights, biases);
    }
    
    /**
     * 同一座標の値が、★不等号★ compareNumber である個数をカウントする。
     * @param cubes DataCube の配列
     * @param weights 各ターゲットボクセルにかける重み係数の配列
     * @param biases 各ターゲットボクセルに足されるバイアス値
     * @param compareNumber 比較相手の数値。
     * @param compareOp 比較方法 (== or != or > or < or >= or <=)。
     * @return 各ボクセルについて (wj * 値 + bj) compareOp compareNumber が真となる個数
     */
    public static BasicDataCube countCompare(BasicDataCube[] cubes, Object[] weights, Object[] biases, Object compareNumber, int compareOp) {
        // compareConstant rejects NaN but accepts infinities. Stat.counting fixes the type to INT
        // and sets an empty region of 0, so a voxel skipped in every cube gets a count of 0 and
        // the output has no sentinel.
        return local(Stat.counting(compareConstant(compareNumber, "compareNumber"), compareOp), cubes, weights, biases);
    }
    
    /**
     * 同一座標の値を集約し、その結果を compareNumber と比較して水準を割り当てる。
     * @param cubes DataCube の配列
     * @param weights 各ターゲットボクセルにかける重み係数の配列
     * @param biases 各ターゲットボクセルに足されるバイアス値
     * @param option 集約方法 (LOCAL_OPTION_MEAN か LOCAL_OPTION_MAJORITY)。
     * @param compareNumber 比較相手の数値。
     * @param compareOp 比較方法 (== or != or > or < or >= or <=)。
     * @param trueLevel 比較が真のときの値。
     * @param falseLevel 比較が偽のときの値。
     * @return 各ボクセルについて、集約値 compareOp compareNumber が真なら trueLevel、偽なら falseLevel
     */
    public static BasicDataCube classifyCompare(BasicDataCube[] cubes, Object[] weights, Object[] biases,
            int option, Object compareNumber, int compareOp, Object trueLevel, Object falseLevel) {
        // The threshold may be infinite. With LOCAL_OP_GREATER_THAN and +Infinity the test is
        // never true, so every voxel gets falseLevel.
        double compare = compareConstant(compareNumber, "compareNumber");
        // The levels must be finite because they are written as data and also set the range used
        // for typing.
        double hi = finiteConstant(trueLevel, "trueLevel");
        double lo = finiteConstant(falseLevel, "falseLevel");
        // The predicate is built here so that an invalid compareOp fails before any voxel is read.
        DoublePredicate predicate = Stat.compareTest(compare, compareOp);
        // The output type comes from the boxed level types. For example, Byte 1 and Short 300 give
        // SHORT. The min and max of the two levels seed the range, so promote sees both levels
        // even if only one ever occurs.
        return local(Stat.classifying("classifyCompare", option, value -> predicate.test(value) ? hi : lo,
                levelType(trueLevel, falseLevel), Math.min(hi, lo), Math.max(hi, lo)),
                cubes, weights, biases);
    }
    
    /**
     * 同一座標の値について、範囲と、範囲内時に適用数値を定義する。（例：算出値が10～20→1，20～30→2,...）
     * @param cubes DataCube の配列
     * @param weights 各ターゲットボクセルにかける重み係数の配列
     * @param biases 各ターゲットボクセルに足されるバイアス値
     * @param option 集約方法 (LOCAL_OPTION_MEAN か LOCAL_OPTION_MAJORITY)。
     * @param arrayRangeLevel 階級配列。[start,end,level]の3つで1セット。startは範囲に含み、endは含まない。
     * @param otherLevel その他階級時の記載数字。
     * @return 各ボクセルについて、集約値が最初にあてはまる範囲のlevel、どこにも収まらないならotherLevel
     */
    public static BasicDataCube classifyRange(BasicDataCube[] cubes, Object[] weights, Object[] biases,
            int option, Object[][] arrayRangeLevel, Object otherLevel) {
        // Parses and validates the level table before the stack is checked. An empty table is
        // allowed and sends every voxel to otherLevel.
        Ranges ranges = Ranges.parse(arrayRangeLevel, "arrayRangeLevel", "level");
        double other = finiteConstant(otherLevel, "otherLevel");
        // The typing range covers every level plus otherLevel, whether or not each one is reached.
        return local(Stat.classifying("classifyRange", option, value -> ranges.of(value, other),
                levelType(ranges.valuesWith(otherLevel)), ranges.min(other), ranges.max(other)),
                cubes, weights, biases);
    }
    
    
    /**
     * 画像ボクセルの各要素について範囲ごとに得点がある場合、その得点に応じてレベルを定義する。（例：LST値100度-300度ごとの得点が25-30-40-0　→　得点が80から100なら1）
     * @param cubes DataCube の配列
     * @param arrayRangeScore 得点配列。各DataCubeの階級配列([start,end,score]の3つセットの配列)。
     * @param arrayRangeLevel 階級配列。[start,end,level]の3つで1セット。
     * @param otherLevel その他階級時の記載数字。
     * @return 各ボクセルについて、得点の合計が最初にあてはまる範囲のlevel、どこにも収まらないならotherLevel
     */
    public static BasicDataCube classifyScore(BasicDataCube[] cubes, Object[][][] arrayRangeScore, 
            Object[][] arrayRangeLevel, Object otherLevel) {
        // These checks run before local, because the score tables are matched to cubes by index.
        Objects.requireNonNull(cubes, "cubes must not be null");
        Objects.requireNonNull(arrayRangeScore, "arrayRangeScore must not be null");
        int count = cubes.length;
        // There must be exactly one score table per cube, because the mapping looks up
        // scores[cube] using the cube's position in the array.
        if (arrayRangeScore.length != count) throw new IllegalArgumentException(
                "arrayRangeScore must have one score table per cube (" + count + "), but had " + arrayRangeScore.length);
        Ranges[] scores = new Ranges[count];
        for (int i = 0; i < count; i++)
            scores[i] = Ranges.parse(arrayRangeScore[i], "arrayRangeScore[" + i + "]", "score");
        Ranges levels = Ranges.parse(arrayRangeLevel, "arrayRangeLevel", "level");
        double other = finiteConstant(otherLevel, "otherLevel");
        // A value outside every score range contributes 0. For example, with table [[100, 300,
        // 25]] a value of 350 scores 0 while 150 scores 25.
        ValueMap map = (cube, value) -> scores[cube].of(value, 0);
        // Sorting does not change the sum. For example, scores 25 and 40 sum to 65, and with
        // levels [[60, 80, 1]] the voxel gets level 1.
        Reducer reducer = (xs, n) -> {
            double sum = Statistics.sum(xs, n);
            // The per-voxel sum is checked here because the scores are only finite one by one.
            // Without this check an overflow would surface later in local as a generic error.
            if (!Double.isFinite(sum)) throw new ArithmeticException(
                    "classifyScore score sum overflows double: " + sum);
            return levels.of(sum, other);
        };
        // Weights and biases are passed as null, so every cube uses weight 1 and bias 0. The
        // fractional operator can be null because levelType always gives a fixed type.
        return local(new Stat("classifyScore", levelType(levels.valuesWith(otherLevel)), null, map, 
                null, Double.NaN, levels.min(other), levels.max(other), reducer), cubes, null, null);
    }
    
    //---------------------------------------------------------------------------------------------------
    
    
    /**
     * 共通の処理。各ボクセルで統計をとり、結果の値が収まる型の DataCube に書き出す。
     */
    private static BasicDataCube local(Stat stat, BasicDataCube[] cubes, Object[] weights, Object[] biases) {
        // Runs first, so every later step can rely on a non-empty stack of numeric cubes with
        // matching geometry.
        requireStack(cubes);
        int count = cubes.length;
        // Absent weights default to 1 and absent biases to 0, per cube.
        double[] w = factors(weights, count, "weights", 1d);
        double[] b = factors(biases, count, "biases", 0d);
        
        DataType[] types = new DataType[count];
        boolean[] masked = new boolean[count];
        // wider keeps whichever DataType constant is declared later. The promotion order therefore
        // depends on how the enum is declared.
        DataType wide = cubes[0].datatype();
        boolean allMasked = true;
        for (int i = 0; i < count; i++) {
            types[i] = cubes[i].datatype();
            // A cube counts as masked only when its block code is 'S'. Sentinel voxels are skipped
            // only in masked cubes; every other cube contributes a value at every voxel.
            masked[i] = cubes[i].dataBlockCode() == 'S';
            // allMasked stays true only if every cube is masked. If any cube is unmasked, each
            // voxel gets at least one value, so n is never 0.
            allMasked &= masked[i];
            wide = wider(wide, types[i]);
        }
        
        // All cubes are read with cubes[0]'s voxel numbering. requireStack has already checked
        // that they share level, position and resolution.
        int voxels = cubes[0].voxelCount();
        double[] out = new double[voxels];
        // This buffer is reused for every voxel. Only its first n entries belong to the current
        // voxel.
        double[] xs = new double[count];
        // Stats without a declared range start from 0. The range therefore always includes 0, and
        // the fill value 0 used when there is no sentinel is guaranteed to fit the chosen type.
        double low = Double.isNaN(stat.low()) ? 0d : stat.low();
        double high = Double.isNaN(stat.high()) ? 0d : stat.high();
        // integral tracks the transformed per-cube values across all voxels. resultIntegral tracks
        // the reduced outputs. fractional uses the two flags differently.
        boolean integral = true;      // 変換後の各値が整数か
        boolean resultIntegral = true;      // 結果が整数か
        for (int voxel = 0; voxel < voxels; voxel++) {
            int n = 0;
            for (int i = 0; i < count; i++) {
                if (masked[i] && cubes[i].isSentinel(voxel)) continue;      // 範囲外領域のデータはそのまま除外
                // This is where the per-cube weight and bias are applied, before any domain check
                // or transform.
                double x = valueAt(cubes[i], types[i], voxel, i) * w[i] + b[i];
                if (!Double.isFinite(x)) throw new ArithmeticException(
                        "weighted value of voxel " + voxel + " of cubes[" + i + "] is " + x
                        + ", which does not fit in double");
                // The domain check sees the weighted value before the transform, so a stat's
                // undefined points are defined on the same value that is passed to the transform.
                if (stat.outOfDomain() != null && stat.outOfDomain().test(x)) throw new ArithmeticException(
                        stat.label() + " is undefined at voxel " + voxel + " of cubes[" + i + "]: " + x);
                // Stats without a transform, such as mean or sum, reduce the weighted values
                // directly.
                double y = stat.map() == null ? x : stat.map().of(i, x);
                if (!Double.isFinite(y)) throw new ArithmeticException(stat.label() + " of " + x
                        + " at voxel " + voxel + " of cubes[" + i + "] is " + y + ", which does not fit in double");
                // One non-whole value in any voxel makes integral false for the whole cube.
                if (integral && y != Math.rint(y)) integral = false;
                xs[n++] = y;
            }
            // This can only happen when every cube is masked. The emptyRegion value is NaN for
            // most stats and becomes the sentinel or fill at write time. countCompare stores 0
            // instead.
            if (n == 0) {       // 全てのcubeで範囲外領域だった場合、結果を stat.emptyRegion() にする
                out[voxel] = stat.emptyRegion();
                continue;
            }
            // Only the first n entries are sorted, so stale values left from an earlier voxel
            // never reach the reducer.
            Arrays.sort(xs, 0, n);      // 統計はソート済みの値を受け取る
            double y = stat.of(xs, n);
            if (!Double.isFinite(y)) throw new ArithmeticException(
                    stat.label() + " overflows double at voxel " + voxel + ": " + y);
            out[voxel] = y;
            // Voxels with no values are not added to the range, so a NaN empty region cannot
            // distort low or high.
            if (y < low) low = y;
            if (y > high) high = y;
            if (resultIntegral && y != Math.rint(y)) resultIntegral = false;
        }
        
        // A sentinel is only needed when every cube is masked and the stat keeps empty voxels
        // empty. countCompare never marks them, because 0 is a real count.
        boolean sentineled = allMasked && stat.marksEmpty();
        // A fixed type skips fractional but is still widened if the range requires it. Otherwise
        // the type starts from the widest input and is adjusted for non-whole values.
        DataType result = stat.fixedType() != null ? promote(stat.fixedType(), low, high, sentineled)
                : promote(fractional(wide, integral, resultIntegral, stat.fractional()), low, high, sentineled);
        // For integer types the sentinel is the type's maximum, which fits has kept free of real
        // values. For FLOAT and DOUBLE the sentinel is NaN, so the fill becomes NaN as well.
        Object sentinel = sentineled ? sentinelFor(result) : null;
        double fill = sentinel == null ? 0d : ((Number) sentinel).doubleValue();
        BasicDataCube dataCube = emptyLike(cubes[0], result, sentinel);
        // NaN entries in out occur only for voxels with no values, and they are replaced by the
        // fill value.
        for (int voxel = 0; voxel < voxels; voxel++) write(dataCube, result, voxel, Double.isNaN(out[voxel]) ? fill : out[voxel]);
        return dataCube;
    }
    
    /**
     * Used as the pow transform, so the square is taken after the weight and bias are applied.
     */
    private static double square(double x) {
        return x * x;
    }
    
    private static DataType wider(DataType a, DataType b) {
        // A tie keeps a, so the first argument wins when both types are equal.
        return a.ordinal() >= b.ordinal() ? a : b;
    }
    
    /** low..high を保持できる型のうち、floor から順に広げて最初に収まるものを返す。 */
    private static DataType promote(DataType floor, double low, double high, boolean sentineled) {
        // The loop always ends, because DOUBLE always fits and FLOAT moves to DOUBLE. A range that
        // will not fit goes from BYTE to SHORT and then INT, but never through FLOAT.
        DataType type = floor;
        while (!fits(type, low, high, sentineled)) {
            type = switch (type) {
                case BYTE -> DataType.SHORT;
                case SHORT -> DataType.INT;
                case INT, FLOAT -> DataType.DOUBLE;
                default -> throw new IllegalStateException("cannot promote " + type);
            };
        }
        return type;
    }
    
    private static boolean fits(DataType type, double low, double high, boolean sentineled) {
        return switch (type) {
            // With a sentinel, 127 no longer fits in BYTE, because the sentinel occupies
            // Byte.MAX_VALUE. A result of 127 is then promoted to SHORT.
            case BYTE -> low >= Byte.MIN_VALUE && below(high, Byte.MAX_VALUE, sentineled);
            case SHORT -> low >= Short.MIN_VALUE && below(high, Short.MAX_VALUE, sentineled);
            case INT -> low >= Integer.MIN_VALUE && below(high, Integer.MAX_VALUE, sentineled);
            // The FLOAT sentinel is NaN, so no real value has to be kept below the maximum.
            case FLOAT -> low >= -Float.MAX_VALUE && high <= Float.MAX_VALUE;
            case DOUBLE -> true;    // 有限な値が DOUBLE の最大を超えることはない
            default -> false;
        };
    }
    
    /** 範囲外値(sentinel)を型の最大値で表す場合、実値がその最大値と重ならないようにする。 */
    private static boolean below(double value, double sentinel, boolean sentineled) {
        // The strict comparison reserves the type's maximum for the sentinel. Without a sentinel,
        // the maximum itself is allowed.
        return sentineled ? value < sentinel : value <= sentinel;
    }
    
    private static boolean isInteger(DataType type) {
        return type == DataType.BYTE || type == DataType.SHORT || type == DataType.INT;
    }
    
    /** 結果が整数でないときの出力型を常に DOUBLE にする */
    private static DataType toDouble(DataType type) {
        // The argument is ignored. This matches the UnaryOperator shape needed for the fractional
        // slot of a Stat.
        return DataType.DOUBLE;
    }
    
    /** 型を小数型にする(byte/shortはFloat、intはDouble) */
    private static DataType fractionalType(DataType type) {
        // FLOAT and DOUBLE pass through unchanged, since they already hold fractions.
        return switch (type) {
            case BYTE, SHORT -> DataType.FLOAT;
            case INT -> DataType.DOUBLE;
            default -> type;
        };
    }
    
    private static DataType fractional(DataType wide, boolean inputIntegral, boolean outputIntegral,
            UnaryOperator<DataType> fractional) {
        DataType type = wide;
        // Non-whole inputs send integer types straight to DOUBLE, whatever operator the stat
        // supplies. A non-whole output with whole inputs uses the stat's own choice. For example,
        // a BYTE median of 1.5 with whole inputs becomes FLOAT.
        if (isInteger(type) && !inputIntegral) type = DataType.DOUBLE;
        else if (isInteger(type) && !outputIntegral) type = fractional.apply(type);
        return type;
    }
    
    private static double valueAt(BasicDataCube dataCube, DataType type, int voxel, int cube) {
        // Each cube is read through its own declared type, so a stack may mix types. The value is
        // widened to double for the arithmetic.
        double value =
                switch (type) {
                    case BYTE -> dataCube.getByte(voxel);
                    case SHORT -> dataCube.getShort(voxel);
                    case INT -> dataCube.getInt(voxel);
                    case FLOAT -> dataCube.getFloat(voxel);
                    case DOUBLE -> dataCube.getDouble(voxel);
                    default -> throw new IllegalStateException("not a numeric type: " + type);
                };
        // NaN and infinite values in cubes are rejected whether the cube is masked or not. Only
        // voxels that isSentinel matches are skipped, and local checks that before calling this
        // method.
        if (Double.isNaN(value)) throw new ArithmeticException(
                "voxel " + voxel + " of cubes[" + cube + "] is NaN, which cannot be a value");
        if (Double.isInfinite(value)) throw new ArithmeticException(
                "voxel " + voxel + " of cubes[" + cube + "] is " + value + ", which does not fit in double");
        return value;
    }
    
    /**
     * The casts never truncate the range, because promote has chosen a type wide enough for every
     * value and for the fill. Non-whole values only reach FLOAT or DOUBLE.
     */
    private static void write(BasicDataCube dataCube, DataType type, int voxel, double value) {
        switch (type) {
            case BYTE -> dataCube.setByte(voxel, (byte) value);
            case SHORT -> dataCube.setShort(voxel, (short) value);
            case INT -> dataCube.setInt(voxel, (int) value);
            case FLOAT -> dataCube.setFloat(voxel, (float) value);
            case DOUBLE -> dataCube.setDouble(voxel, value);
            default -> throw new IllegalStateException("cannot write " + type);
        }
    }
    
    private static void requireStack(BasicDataCube[] cubes) {
        // Errors name the offending index, so the caller can find the bad cube.
        Objects.requireNonNull(cubes, "cubes must not be null");
        if (cubes.length == 0) throw new IllegalArgumentException("cubes must not be empty");
        for (int i = 0; i < cubes.length; i++) {
            String name = "cubes[" + i + "]";
            BasicDataCube dataCube = Objects.requireNonNull(cubes[i], name + " must not be null");
            DataType type = dataCube.datatype();
            // Only these five types can be read by valueAt and written by write, so any other type
            // is rejected here before any voxel is read.
            if (type != DataType.BYTE && type != DataType.SHORT && type != DataType.INT
                    && type != DataType.FLOAT && type != DataType.DOUBLE) throw new IllegalArgumentException(
                    name + " must be byte, short, int, float or double, but was datatype " + type);
            // Every other cube is compared against cubes[0], which also serves as the geometry
            // template for the output.
            if (i == 0) continue;
            BasicDataCube first = cubes[0];
            if (dataCube.level() != first.level()) throw new IllegalArgumentException(
                    "cubes must have the same level, but cubes[0] is " + first.level()
                    + " and " + name + " is " + dataCube.level());
            if (dataCube.col() != first.col() || dataCube.row() != first.row() || dataCube.floor() != first.floor())
                throw new IllegalArgumentException("cubes must be at the same position, but cubes[0] is ("
                        + first.col() + ", " + first.row() + ", " + first.floor()
                        + ") and " + name + " is (" + dataCube.col() + ", " + dataCube.row()
                        + ", " + dataCube.floor() + ")");
            if (dataCube.resolution() != first.resolution()) throw new IllegalArgumentException(
                    "cubes must have the same resolution, but cubes[0] is " + first.resolution()
                    + " and " + name + " is " + dataCube.resolution());
        }
    }
    
    
    /**
     * Used for thresholds and range bounds. Infinities are allowed so a range can be left open,
     * for example [-Infinity, 0, 1].
     */
    private static double compareConstant(Object value, String name) {
        Objects.requireNonNull(value, name + " must not be null");
        if (typeOf(value) == null) throw new IllegalArgumentException(
                name + " must be a Byte, Short, Integer, Float or Double, but was " + value.getClass().getName());
        double x = ((Number) value).doubleValue();
        if (Double.isNaN(x)) throw new IllegalArgumentException(name + " must not be NaN");
        return x;
    }

    /**
     * Used for levels and other values that are written out, which must therefore be finite.
     */
    private static double finiteConstant(Object value, String name) {
        Objects.requireNonNull(value, name + " must not be null");
        if (typeOf(value) == null) throw new IllegalArgumentException(
                name + " must be a Byte, Short, Integer, Float or Double, but was " + value.getClass().getName());
        double x = ((Number) value).doubleValue();
        if (!Double.isFinite(x))
            throw new IllegalArgumentException(name + " must be a finite value, but was " + x);
        return x;
    }

    /** 判定水準の値から出力型を決める。Float になる場合でも、float で正確に表せない Integer の水準があれば DOUBLE とする。 */
    private static DataType levelType(Object... levels) {
        // Starts at BYTE, so levels that are all Byte give a BYTE output. Every level has already
        // been validated as a number, so typeOf is never null here.
        DataType type = DataType.BYTE;
        for (Object level : levels) type = wider(type, typeOf(level));
        if (type == DataType.FLOAT) {
            for (Object level : levels) {
                // An Integer above 2^24 can lose precision as a float. For example, Float 0.5 with
                // Integer 16777217 casts to 16777216, so the output type becomes DOUBLE.
                if (level instanceof Integer i && ((float) i) != i.doubleValue()) return DataType.DOUBLE;
            }
        }
        return type;
    }
    
    private static DataType typeOf(Object value) {
        if (value instanceof Byte) return DataType.BYTE;
        if (value instanceof Short) return DataType.SHORT;
        if (value instanceof Integer) return DataType.INT;
        if (value instanceof Float) return DataType.FLOAT;
        if (value instanceof Double) return DataType.DOUBLE;
        return null;
    }
    
    /**
     * A null array gives every cube the default, and a null entry gives that one cube the default.
     * For example, weights {null, 2} with two cubes yields {1, 2}.
     */
    private static double[] factors(Object[] values, int count, String name, double fill) {
        double[] out = new double[count];
        Arrays.fill(out, fill);
        if (values == null) return out;
        // A non-null array must have exactly one entry per cube, so a short array fails instead of
        // silently defaulting the rest.
        if (values.length != count) throw new IllegalArgumentException(
                name + " must have one entry per cube (" + count + "), but had " + values.length);
        for (int i = 0; i < count; i++) {
            Object value = values[i];
            if (value == null) continue;
            if (!(value instanceof Byte) && !(value instanceof Short) && !(value instanceof Integer)
                    && !(value instanceof Float) && !(value instanceof Double))
                throw new IllegalArgumentException(name + "[" + i
                        + "] must be a Byte, Short, Integer, Float or Double, but was " + value.getClass().getName());
            double x = ((Number) value).doubleValue();
            if (!Double.isFinite(x)) throw new IllegalArgumentException(
                    name + "[" + i + "] must be a finite value, but was " + x);
            out[i] = x;
        }
        return out;
    }
    
    /**
     * The integer sentinels match the maximum that fits kept free of real values.
     */
    private static Object sentinelFor(DataType type) {
        return switch (type) {
            case BYTE -> Byte.MAX_VALUE;
            case SHORT -> Short.MAX_VALUE;
            case INT -> Integer.MAX_VALUE;
            case FLOAT -> Float.NaN;
            case DOUBLE -> Double.NaN;
            default -> throw new IllegalStateException("cannot make a sentinel for " + type);
        };
    }
    
    /**
     * The output copies level, position and resolution from the reference cube, so it lines up
     * with the inputs.
     */
    private static BasicDataCube emptyLike(BasicDataCube reference, DataType type, Object sentinel) {
        return new BasicDataCube(reference.level(), reference.col(), reference.row(), reference.floor(),
                type, reference.resolution(), sentinel, null);
    }
    
    //---------------------------------------------------------------------------------------------------
    
    /** 三角関数の種類。角度の単位に応じた関数を返す */
    private enum Trig {
        SIN, COS, TAN;
        
        /**
         * This is called once per operation, not per voxel. It returns a method reference bound to
         * this constant.
         */
        DoubleUnaryOperator map(int unit) {
            return switch (unit) {
                case TRIG_FUNC_RADIAN -> this::radians;
                case TRIG_FUNC_DEGREE -> this::degrees;
                // The message calls the unit option1, which is the only name for this argument in
                // the error.
                default -> throw new IllegalArgumentException(
                        "option1 must be TRIG_FUNC_RADIAN(" + TRIG_FUNC_RADIAN + ") or TRIG_FUNC_DEGREE(" + TRIG_FUNC_DEGREE + "): " + unit);
                    };
        }
        
        /** ラジアンを公式通り評価する */
        double radians(double theta) {
            // Used for TRIG_FUNC_RADIAN, where the standard Math functions are applied unchanged.
            return switch (this) {
                case SIN -> Math.sin(theta);
                case COS -> Math.cos(theta);
                case TAN -> Math.tan(theta);
            };
        }
        
        /** 度で与えた角が 90° の奇数倍 (tan の極) かどうか */
        static boolean degreePole(double degrees) {
            // IEEEremainder by 180 gives a value in [-90, 90]. For example, 270 gives -90 and 450
            // gives 90, both of which are poles.
            return Math.abs(Math.IEEEremainder(degrees, 180d)) == 90d;
        }
        
        /** 度で評価する。90° 単位の象限と ±45° 以内の残りに分けて計算し、象限の境目で正確な値を得る */
        double degrees(double degrees) {
            // Reduces the angle to [-180, 180]. rint then picks the nearest quadrant, from -2 to
            // 2, leaving a remainder within ±45°.
            double normalized = Math.IEEEremainder(degrees, 360d);
            int quadrant = (int) Math.rint(normalized / 90d);
            // The remainder is small and exact in degrees. For 90, quadrant is 1 and theta is 0,
            // so the boundary needs no radian rounding.
            double theta = Math.toRadians(normalized - quadrant * 90d);
            if (this == TAN) {
                double tangent = Math.tan(theta);
                // Odd quadrants use tan(x + 90°) = -1/tan(x). At a pole theta is 0, so degreePole
                // must reject the angle beforehand.
                return (quadrant & 1) == 0 ? tangent : -1d / tangent;
            }
            // cos(x) equals sin(x + 90°), so cosine shifts the quadrant by one. floorMod keeps
            // negative quadrants in the range 0..3.
            double value = switch (Math.floorMod(quadrant + (this == COS ? 1 : 0), 4)) {
                case 0 -> Math.sin(theta);
                case 1 -> Math.cos(theta);
                case 2 -> -Math.sin(theta);
                case 3 -> -Math.cos(theta);
                default -> throw new AssertionError(quadrant);
            };
            // Changes -0.0 to 0.0. For example, cos(90) uses -sin(0), which is -0.0.
            return value == 0d ? 0d : value;
        }
    }
    
    //---------------------------------------------------------------------------------------------------
    
    /**
     * {@link #local} で実行する統計の定義。
     * <ul>
     * <li>{@code map} — 変換。(i, x) を引数にするのは、classifyScore では変換がキューブ番号に依存するため</li>
     * <li>{@code outOfDomain} — 変換の定義域の外。該当する値があれば失敗する</li>
     * <li>{@code reducer} — 同一座標に対する集約。ソート済みのバッファと有効個数を受け取る</li>
     * </ul>
     */
    private record Stat(String label, DataType fixedType, UnaryOperator<DataType> fractional,
            ValueMap map, DoublePredicate outOfDomain, double emptyRegion,
            double low, double high, Reducer reducer) {
        
        /**
         * The shorter constructor leaves low and high as NaN, which local treats as having no
         * declared range and starts from 0.
         */
        Stat(String label, DataType fixedType, UnaryOperator<DataType> fractional, ValueMap map,
                DoublePredicate outOfDomain, double emptyRegion, Reducer reducer) {
            this(label, fixedType, fractional, map, outOfDomain, emptyRegion, Double.NaN, Double.NaN, reducer);
        }
        
        /** 基本統計(平均・総和・最小・最大・標準偏差・分散・最頻値・中央値) */
        static final Stat MEAN = new Stat("mean", DataType.DOUBLE, null, null, null, Double.NaN, Statistics::mean);
        /**
         * Stats with a null fixedType must supply a fractional operator, because local applies it
         * whenever the type is an integer type.
         */
        static final Stat SUM = new Stat("sum", null, VoxelOpLocal::toDouble, null, null, Double.NaN, Statistics::sum);
        static final Stat MIN = new Stat("min", null, VoxelOpLocal::toDouble, null, null, Double.NaN, Statistics::min);
        static final Stat MAX = new Stat("max", null, VoxelOpLocal::toDouble, null, null, Double.NaN, Statistics::max);
        static final Stat STANDARD_DEVIATION = new Stat("standardDeviation", DataType.DOUBLE, null, null, null, Double.NaN, Statistics::standardDeviation);
        static final Stat VARIANCE = new Stat("variance", DataType.DOUBLE, null, null, null, Double.NaN, Statistics::variance);
        static final Stat MAJORITY = new Stat("majority", null, VoxelOpLocal::fractionalType, null, null, Double.NaN, Statistics::majority);
        static final Stat MEDIAN = new Stat("median", null, VoxelOpLocal::fractionalType, null, null, Double.NaN, Statistics::median);
        
        /** 単項変換をもつ統計 (pow/sqrt/log/sin/cos/tan)。option は平均か最頻値の分岐にだけ使う */
        static Stat mapped(String label, DataType fixedType, UnaryOperator<DataType> fractional,
                DoubleUnaryOperator function, DoublePredicate outOfDomain, int option) {
            // The transform ignores the cube index, since pow, sqrt, log and the trig functions
            // treat every cube alike.
            return new Stat(label, fixedType, fractional, (cube, x) -> function.applyAsDouble(x),
                    outOfDomain, Double.NaN, reducerOf(option));
        }
        
        static Stat counting(double compare, int operator) {
            DoublePredicate test = compareTest(compare, operator);
            Reducer reducer = (xs, n) -> {
                int count = 0;
                for (int i = 0; i < n; i++) if (test.test(xs[i])) count++;
                return count;
            };
            // The empty region is 0, not NaN, so marksEmpty is false and an all-skipped voxel is
            // stored as a count of 0.
            return new Stat("countCompare", DataType.INT, null, null, null, 0, reducer);
        }
        
        /**
         * 集約の評価後に水準表を引く統計(classifyCompare / classifyRange)。
         */
        static Stat classifying(String label, int option, DoubleUnaryOperator levels,
                DataType fixedType, double low, double high) {
            Reducer base = reducerOf(option);
            // The mean or majority is taken first, and only that single result is classified.
            // Individual cube values are never classified.
            Reducer reducer = (xs, n) -> levels.applyAsDouble(base.of(xs, n));
            // Passing the level range as low and high ensures the chosen type holds every level,
            // even one no voxel hits.
            return new Stat(label, fixedType, null, null, null, Double.NaN, low, high, reducer);
        }
        
        private static Reducer reducerOf(int option) {
            return switch (option) {
                case LOCAL_OPTION_MEAN -> Statistics::mean;
                case LOCAL_OPTION_MAJORITY -> Statistics::majority;
                default -> throw new IllegalArgumentException("option must be LOCAL_OPTION_MEAN(" + LOCAL_OPTION_MEAN
                        + ") or LOCAL_OPTION_MAJORITY(" + LOCAL_OPTION_MAJORITY + "): " + option);
            };
        }
        
        static DoublePredicate compareTest(double compare, int operator) {
            return switch (operator) {
                // Equality on doubles is exact. A weight of 0.1 applied to 3 gives
                // 0.30000000000000004, which does not match a threshold of 0.3.
                case LOCAL_OP_EQUAL -> v -> v == compare;
                case LOCAL_OP_NOT_EQUAL -> v -> v != compare;
                case LOCAL_OP_GREATER_THAN -> v -> v > compare;
                case LOCAL_OP_LESS_THAN -> v -> v < compare;
                case LOCAL_OP_GREATER_THAN_EQUAL -> v -> v >= compare;
                case LOCAL_OP_LESS_THAN_EQUAL -> v -> v <= compare;
                default -> throw new IllegalArgumentException(
                        "compareOp must be one of LOCAL_OP_* (" + LOCAL_OP_EQUAL + ".." + LOCAL_OP_LESS_THAN_EQUAL + "): " + operator);
            };
        }
        
        double of(double[] sorted, int count) {
            // local always calls this with a sorted buffer and count ≥ 1, because voxels with no
            // values are handled before the reducer runs.
            return reducer.of(sorted, count);
        }
        
        /** 全て範囲外のボクセルを範囲外として残すか。countCompare では 0 件という実値になる */
        boolean marksEmpty() {
            // NaN marks the case where an all-skipped voxel stays empty and may become a sentinel.
            return Double.isNaN(emptyRegion);
        }
    }
    
    @FunctionalInterface
    private interface Reducer {
        /**
         * Only the first count entries of sorted are valid. The array itself is longer and reused.
         */
        double of(double[] sorted, int count);
    }
    
    /** (キューブ番号, 値) から値を返す関数 */
    @FunctionalInterface
    private interface ValueMap {
        /**
         * キューブ cube における値 x を変換する
         * @param cube キューブ番号
         * @param x 値
         * @return 変換後の値
         */
        double of(int cube, double x);
    }
    
    /** 判定水準の表([始値, 終値, 水準]の3つで1セット)。水準の型は VoxelOpLocal.levelType が決める */
    private record Ranges(double[] starts, double[] ends, double[] values, Object[] valueObjects) {
        
        /**
         * Starts and ends may be infinite, while levels must be finite. The boxed level values are
         * kept so levelType can see their declared types.
         */
        static Ranges parse(Object[][] arrayRange, String parameter, String levelName) {
            Objects.requireNonNull(arrayRange, parameter + " must not be null");
            int n = arrayRange.length;
            double[] start = new double[n];
            double[] end = new double[n];
            double[] value = new double[n];
            Object[] valueObject = new Object[n];
            for (int i = 0; i < n; i++) {
                String name = parameter + "[" + i + "]";
                Object[] range = Objects.requireNonNull(arrayRange[i], name + " must not be null");
                // Each row must have exactly three entries, so any other row length is rejected.
                if (range.length != 3) throw new IllegalArgumentException(
                        name + " must be [start, end, " + levelName + "] (3 entries), but had " + range.length);
                start[i] = compareConstant(range[0], name + "[0] (start)");
                end[i] = compareConstant(range[1], name + "[1] (end)");
                value[i] = finiteConstant(range[2], name + "[2] (" + levelName + ")");
                valueObject[i] = range[2];
            }
            return new Ranges(start, end, value, valueObject);
        }
        
        /**
         * 最初にあてはまる範囲の水準を返す。始値は範囲に含み、終値は含まない。
         * @param x input value
         * @param otherLevel その他の時の値
         * @return 値
         */
        double of(double x, double otherLevel) {
            // Rows are checked in order and the first match wins. With [10, 20, 1] and [15, 30,
            // 2], the value 17 gives 1. A row with start ≥ end never matches.
            for (int i = 0; i < starts.length; i++)
                if (starts[i] <= x && x < ends[i]) return values[i];
            return otherLevel;
        }
        
        double min(double otherLevel) {
            // Starting from otherLevel makes the bound include the fallback, which also covers an
            // empty table.
            double out = otherLevel;
            for (double value : values) out = Math.min(out, value);
            return out;
        }
        
        double max(double otherLevel) {
            double out = otherLevel;
            for (double value : values) out = Math.max(out, value);
            return out;
        }
        
        /** 水準の値にその他の水準を加えた配列 (出力型の判定用) */
        Object[] valuesWith(Object otherLevel) {
            // Adds otherLevel to the end of a copy of the level values, so it counts toward the
            // output type along with every level.
            Object[] out = Arrays.copyOf(valueObjects, valueObjects.length + 1);
            out[valueObjects.length] = otherLevel;
            return out;
        }
    }
}
