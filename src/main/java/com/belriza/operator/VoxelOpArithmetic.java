package com.belriza.operator;

import java.util.Objects;

/**
 * Arithmetic operations that work on the numeric value stored in each voxel.
 * <p>
 * Arithmetic does not change the shape of a {@link BasicDataCube}, so every
 * operation here keeps the position of the cube untouched and produces a cube
 * of the same size. The operations split into three families.
 *
 * <p>
 * The first family combines a pair of cubes, or one cube with a number. Binary
 * operations ({@link #add(BasicDataCube, BasicDataCube)},
 * {@link #sub(BasicDataCube, BasicDataCube)},
 * {@link #mul(BasicDataCube, BasicDataCube)},
 * {@link #div(BasicDataCube, BasicDataCube)},
 * {@link #mod(BasicDataCube, BasicDataCube)}) walk the voxels of two cubes that
 * lie at the exact same position and apply the operator to each pair of
 * numbers. The constant forms take a Byte, Short, Integer, Float or Double. A
 * division or remainder by zero is undefined and raises an exception.
 *
 * <p>
 * The second family is statistical. {@link #mean(BasicDataCube[])},
 * {@link #min(BasicDataCube[])}, {@link #max(BasicDataCube[])},
 * {@link #variance(BasicDataCube[])} and
 * {@link #standardDeviation(BasicDataCube[])} take an array of cubes and return
 * one summary value per cube. Each summary is computed over every numeric
 * voxel.
 *
 * <p>
 * The third family is a per-voxel mathematical function.
 * {@link #pow(BasicDataCube[])}, {@link #sqrt(BasicDataCube[])} and
 * {@link #log(BasicDataCube[])} receive one cube and return one result;
 * {@link #sin(BasicDataCube[], int)}, {@link #cos(BasicDataCube[], int)} and
 * {@link #tan(BasicDataCube[], int)} do the same, with an extra option that
 * selects whether the voxel values are read as radians or degrees.
 */
public final class VoxelOpArithmetic {

	/**
	 * The value of {@code option} that makes the trigonometric operations read the
	 * voxel values as radians.
	 */
	public static final int TRIG_FUNC_RADIAN = 1;

	/**
	 * The value of {@code option} that makes the trigonometric operations read the
	 * voxel values as degrees.
	 */
	public static final int TRIG_FUNC_DEGREE = 2;

	private VoxelOpArithmetic() {
		// Utility class
	}

	/*
	 * Binary operations between two cubes
	 */
	/**
	 * Adds the numeric value of the corresponding voxel of {@code cube1} and
	 * {@code cube2}.
	 *
	 * @param cube1 a byte, short, int, float or double cube
	 * @param cube2 a byte, short, int, float or double cube
	 * @return a {@link BasicDataCube} that has the same position and size, whose
	 *         datatype is the wider one of {@code cube1} and {@code cube2},
	 *         widened further when its values require it
	 */
	public static BasicDataCube add(BasicDataCube cube1, BasicDataCube cube2) {
		requireSamePlace(cube1, cube2);
		// The datatype of cube2 goes in the constantType slot. It decides how cube2 is read and is
		// the second input to widening. The fill of 0d is unused because other is not null.
		return applied(Op.ADD, cube1, cube2, cube2.datatype(), 0d);
	}

	/**
	 * Adds {@code number} to the numeric value of every voxel of {@code cube}.
	 *
	 * @param cube   a byte, short, int, float or double cube
	 * @param number a Byte, Short, Integer, Float or Double
	 * @return a {@link BasicDataCube} that has the same position and size, whose
	 *         datatype is the wider one of {@code cube} and {@code number},
	 *         widened further when its values require it
	 */
	public static BasicDataCube add(BasicDataCube cube, Object number) {
		return appliedConstant(Op.ADD, cube, number);
	}

	/**
	 * Subtracts the numeric value of the corresponding voxel of {@code cube2} from
	 * {@code cube1}.
	 *
	 * @param cube1 a byte, short, int, float or double cube
	 * @param cube2 a byte, short, int, float or double cube
	 * @return a {@link BasicDataCube} that has the same position and size, whose
	 *         datatype is the wider one of {@code cube1} and {@code cube2},
	 *         widened further when its values require it
	 */
	public static BasicDataCube sub(BasicDataCube cube1, BasicDataCube cube2) {
		requireSamePlace(cube1, cube2);
		return applied(Op.SUB, cube1, cube2, cube2.datatype(), 0d);
	}

	/**
	 * Subtracts {@code number} from the numeric value of every voxel of
	 * {@code cube}.
	 *
	 * @param cube   a byte, short, int, float or double cube
	 * @param number a Byte, Short, Integer, Float or Double
	 * @return a {@link BasicDataCube} that has the same position and size, whose
	 *         datatype is the wider one of {@code cube} and {@code number},
	 *         widened further when its values require it
	 */
	public static BasicDataCube sub(BasicDataCube cube, Object number) {
		return appliedConstant(Op.SUB, cube, number);
	}

	/**
	 * Multiplies the numeric value of the corresponding voxels of {@code cube1} and
	 * {@code cube2}.
	 *
	 * @param cube1 a byte, short, int, float or double cube
	 * @param cube2 a byte, short, int, float or double cube
	 * @return a {@link BasicDataCube} that has the same position and size, whose
	 *         datatype is the wider one of {@code cube1} and {@code cube2},
	 *         widened further when its values require it
	 */
	public static BasicDataCube mul(BasicDataCube cube1, BasicDataCube cube2) {
		requireSamePlace(cube1, cube2);
		return applied(Op.MUL, cube1, cube2, cube2.datatype(), 0d);
	}

	/**
	 * Multiplies the numeric value of every voxel of {@code cube} by
	 * {@code number}.
	 *
	 * @param cube   a byte, short, int, float or double cube
	 * @param number a Byte, Short, Integer, Float or Double
	 * @return a {@link BasicDataCube} that has the same position and size, whose
	 *         datatype is the wider one of {@code cube} and {@code number},
	 *         widened further when its values require it
	 */
	public static BasicDataCube mul(BasicDataCube cube, Object number) {
		return appliedConstant(Op.MUL, cube, number);
	}

	/**
	 * Divides the numeric value of the voxel of {@code cube1} by that of the
	 * corresponding voxel of {@code cube2}.
	 *
	 * @param cube1 a byte, short, int, float or double cube
	 * @param cube2 a byte, short, int, float or double cube
	 * @return a {@link BasicDataCube} that has the same position and size, whose
	 *         datatype is the wider one of {@code cube1} and {@code cube2},
	 *         widened further when its values require it
	 * @throws ArithmeticException if a voxel of {@code cube2} is zero
	 */
	public static BasicDataCube div(BasicDataCube cube1, BasicDataCube cube2) {
		requireSamePlace(cube1, cube2);
		return applied(Op.DIV, cube1, cube2, cube2.datatype(), 0d);
	}

	/**
	 * Divides the numeric value of every voxel of {@code cube} by {@code number}.
	 *
	 * @param cube   a byte, short, int, float or double cube
	 * @param number a Byte, Short, Integer, Float or Double
	 * @return a {@link BasicDataCube} that has the same position and size, whose
	 *         datatype is the wider one of {@code cube} and {@code number},
	 *         widened further when its values require it
	 * @throws ArithmeticException if {@code number} is zero
	 */
	public static BasicDataCube div(BasicDataCube cube, Object number) {
		return appliedConstant(Op.DIV, cube, number);
	}

	/**
	 * Returns the remainder of the voxels of {@code cube1} divided by the numeric
	 * value of the corresponding voxel of {@code cube2}.
	 *
	 * @param cube1 a byte, short, int, float or double cube
	 * @param cube2 a byte, short, int, float or double cube
	 * @return a {@link BasicDataCube} that has the same position and size, whose
	 *         datatype is the wider one of {@code cube1} and {@code cube2},
	 *         widened further when its values require it
	 * @throws ArithmeticException if a voxel of {@code cube2} is zero
	 */
	public static BasicDataCube mod(BasicDataCube cube1, BasicDataCube cube2) {
		requireSamePlace(cube1, cube2);
		return applied(Op.MOD, cube1, cube2, cube2.datatype(), 0d);
	}

	/**
	 * Returns the remainder of the voxels of {@code cube} divided by {@code number}.
	 *
	 * @param cube   a byte, short, int, float or double cube
	 * @param number a Byte, Short, Integer, Float or Double
	 * @return a {@link BasicDataCube} that has the same position and size, whose
	 *         datatype is the wider one of {@code cube} and {@code number},
	 *         widened further when its values require it
	 * @throws ArithmeticException if {@code number} is zero
	 */
	public static BasicDataCube mod(BasicDataCube cube, Object number) {
		return appliedConstant(Op.MOD, cube, number);
	}

	/*
	 * Statistics over a set of cubes
	 */
	/**
	 * Returns the average of the numeric voxels of each cube in {@code cubes}.
	 *
	 * @param cubes byte, short, int, float or double cubes
	 * @return an array that has the same size of {@code cubes}, each element a
	 *         {@code double}; a cube that has no numeric voxel gives {@code NaN}
	 */
	public static double[] mean(BasicDataCube[] cubes) {
		return summariesOf(cubes, Summary.MEAN);
	}

	/**
	 * Returns the smallest numeric voxel of each cube in {@code cubes}.
	 *
	 * @param cubes byte, short, int, float or double cubes
	 * @return an array that has the same size of {@code cubes}, each element boxed
	 *         to the datatype of its cube; a cube that has no numeric voxel gives
	 *         {@code null}
	 */
	public static Object[] min(BasicDataCube[] cubes) {
		return extremesOf(cubes, Extreme.MIN);
	}

	/**
	 * Returns the largest numeric voxel of each cube in {@code cubes}.
	 *
	 * @param cubes byte, short, int, float or double cubes
	 * @return an array that has the same size of {@code cubes}, each element boxed
	 *         to the datatype of its cube; a cube that has no numeric voxel gives
	 *         {@code null}
	 */
	public static Object[] max(BasicDataCube[] cubes) {
		return extremesOf(cubes, Extreme.MAX);
	}

	/**
	 * Returns the statistical variance of the numeric voxels of each cube in
	 * {@code cubes}.
	 *
	 * @param cubes byte, short, int, float or double cubes
	 * @return an array that has the same size of {@code cubes}, each element a
	 *         {@code double}; a cube that has no numeric voxel gives {@code NaN}
	 */
	public static double[] variance(BasicDataCube[] cubes) {
		return summariesOf(cubes, Summary.VARIANCE);
	}

	/**
	 * Returns the statistical standard deviation of the numeric voxels of each cube
	 * in {@code cubes}.
	 *
	 * @param cubes byte, short, int, float or double cubes
	 * @return an array that has the same size of {@code cubes}, each element a
	 *         {@code double}; a cube that has no numeric voxel gives {@code NaN}
	 */
	public static double[] standardDeviation(BasicDataCube[] cubes) {
		return summariesOf(cubes, Summary.STANDARD_DEVIATION);
	}

	/*
	 * Functions applied to the numeric value of each voxel
	 */
	/**
	 * The square of the numeric value of each voxel of each cube in
	 * {@code cubes}.
	 *
	 * @throws ArithmeticException if a voxel of a cube is {@code NaN} or infinite,
	 *                             or its square overflows {@code double}
	 */
	public static BasicDataCube[] pow(BasicDataCube[] cubes) {
		return appliedEach(Unary.POW, cubes);
	}

	/**
	 * The square root of the numeric value of each voxel of each cube in
	 * {@code cubes}.
	 *
	 * @throws ArithmeticException if a voxel of a cube is negative as well as in
	 *                             the cases of {@link #pow(BasicDataCube[])}
	 */
	public static BasicDataCube[] sqrt(BasicDataCube[] cubes) {
		return appliedEach(Unary.SQRT, cubes);
	}

	/**
	 * The natural logarithm of the numeric value of each voxel of each cube in
	 * {@code cubes}.
	 *
	 * @throws ArithmeticException if a voxel of a cube is zero or negative
	 */
	public static BasicDataCube[] log(BasicDataCube[] cubes) {
		return appliedEach(Unary.LOG, cubes);
	}

	/**
	 * The sine of the numeric value of each voxel of each cube in {@code cubes}.
	 *
	 * <p>
	 * When {@code option} is {@link #TRIG_FUNC_RADIAN}(1) each voxel value is read
	 * as radians, and when {@code option} is {@link #TRIG_FUNC_DEGREE}(2) it is
	 * read as degrees.
	 *
	 * @param cubes  byte, short, int, float or double cubes; the result is always
	 *               double
	 * @param option {@link #TRIG_FUNC_RADIAN} or {@link #TRIG_FUNC_DEGREE}
	 * @throws IllegalArgumentException if {@code option} is not one of the two
	 *                                  values
	 */
	public static BasicDataCube[] sin(BasicDataCube[] cubes, int option) {
		return appliedEach(trig(Unary.SIN_RADIAN, Unary.SIN_DEGREE, option), cubes);
	}

	/**
	 * The cosine of the numeric value of each voxel of each cube in {@code cubes}.
	 *
	 * <p>
	 * When {@code option} is {@link #TRIG_FUNC_RADIAN}(1) each voxel value is read
	 * as radians, and when {@code option} is {@link #TRIG_FUNC_DEGREE}(2) it is
	 * read as degrees.
	 *
	 * @param cubes  byte, short, int, float or double cubes; the result is always
	 *               double
	 * @param option {@link #TRIG_FUNC_RADIAN} or {@link #TRIG_FUNC_DEGREE}
	 * @throws IllegalArgumentException if {@code option} is not one of the two
	 *                                  values
	 */
	public static BasicDataCube[] cos(BasicDataCube[] cubes, int option) {
		return appliedEach(trig(Unary.COS_RADIAN, Unary.COS_DEGREE, option), cubes);
	}

	/**
	 * The tangent of the numeric value of each voxel of each cube in {@code cubes}.
	 *
	 * <p>
	 * When {@code option} is {@link #TRIG_FUNC_RADIAN}(1) each voxel value is read
	 * as radians, and when {@code option} is {@link #TRIG_FUNC_DEGREE}(2) it is
	 * read as degrees.
	 *
	 * @param cubes  byte, short, int, float or double cubes; the result is always
	 *               double
	 * @param option {@link #TRIG_FUNC_RADIAN} or {@link #TRIG_FUNC_DEGREE}
	 * @throws ArithmeticException      if a voxel of a cube is undefined for the
	 *                                  tangent
	 * @throws IllegalArgumentException if {@code option} is not one of the two
	 *                                  values
	 */
	public static BasicDataCube[] tan(BasicDataCube[] cubes, int option) {
		return appliedEach(trig(Unary.TAN_RADIAN, Unary.TAN_DEGREE, option), cubes);
	}

	/*
	 * Arithmetic between a cube and a number
	 */
	private static BasicDataCube appliedConstant(Op op, BasicDataCube cube, Object number) {
		Objects.requireNonNull(cube, "cube must not be null");
		requireNumeric(cube, "cube");
		BasicDataCube.DataType numberType = constantType(number);
		// constantType has already rejected everything but the five boxes, so this cast cannot
		// fail.
		double fill = ((Number) number).doubleValue();
		// Only a Float or Double can be NaN or infinite here. Rejecting them up front keeps
		// combine from failing on the first voxel instead.
		if (!Double.isFinite(fill)) {
			throw new IllegalArgumentException("number must be a finite value" + ", but was " + fill);
		}
		// A zero constant always throws, even for a cube with sentinels, whereas a zero voxel of
		// cube2 in a sentinel cube becomes a sentinel.
		if (op.needsNonZero() && fill == 0d) {
			throw new ArithmeticException("number must not be zero for " + op.label);
		}
		return applied(op, cube, null, numberType, fill);
	}

	/*
	 * Writing back the result of an arithmetic operation
	 */
	/**
	 * Builds the cube that the operation of {@code cube} (combined with
	 * {@code other}, or with {@code fill} when {@code other} is {@code null})
	 * gives every numeric voxel. The datatype of the result is the wider one of the
	 * datatypes of the inputs, widened further one step at a time until the range
	 * of the results fits. A first pass gathers the range of the results, and a
	 * second pass writes them to the result cube.
	 *
	 * @param cube  a numeric cube
	 * @param other a numeric cube at the same position, or {@code null}
	 * @param fill  the value combined with every voxel of {@code cube} when
	 *              {@code other} is {@code null}
	 */
	private static BasicDataCube applied(Op op, BasicDataCube cube, BasicDataCube other,
			BasicDataCube.DataType constantType, double fill) {
		final int voxelCount = cube.voxelCount();
		final BasicDataCube.DataType cubeType = cube.datatype();

		// When either input carries sentinels, the result carries them too, and
		// the voxels that are sentinels in an input stay sentinels in the result
		final boolean sentineled = (cube.dataBlockCode() == 'S')
				|| ((other != null) && (other.dataBlockCode() == 'S'));
		// The range starts at zero, so [min, max] always contains 0, which every datatype holds.
		double min = 0d, max = 0d;
		boolean integer = true;
		for (int i = 0; i < voxelCount; i++) {
			// The sentinel test must come before combine in both passes, because combine throws on
			// NaN and on a zero divisor. With sentinels, a zero divisor gives a sentinel voxel.
			// Without sentinels, it raises ArithmeticException.
			if (sentinelPlace(op, cube, other, constantType, fill, i, sentineled)) {
				continue;
			}
			// Combining happens twice per voxel. The first pass raises every ArithmeticException
			// before any output cube exists, and it gathers the range that picks the result
			// datatype.
			double value = combine(op, cube, cubeType, other, constantType, fill, i);
			if (value < min) {
				min = value;
			}
			if (value > max) {
				max = value;
			}
			// One non-integer result sends an integral type straight to DOUBLE. For example, an
			// int cube divided by Integer 2 gives 7 / 2 = 3.5 and becomes DOUBLE, while 7 % 2 = 1
			// stays int.
			if (integer && (value != Math.rint(value))) {
				integer = false;
			}
		}

		// In the binary forms constantType is the datatype of cube2. For a byte cube plus Byte 100
		// where a voxel is 100, wider stays BYTE, and the result 200 then promotes it to SHORT.
		BasicDataCube.DataType wider = wider(cubeType, constantType);

		BasicDataCube.DataType result = promote(wider, min, max, sentineled, integer);

		Object sentinel = sentineled ? sentinelFor(result) : null;
		BasicDataCube output = emptyLike(cube, result, sentinel);
		double sentinelValue = (sentinel == null) ? 0d : ((Number) sentinel).doubleValue();
		for (int i = 0; i < voxelCount; i++) {
			double value;
			if (sentinelPlace(op, cube, other, constantType, fill, i, sentineled)) {
				value = sentinelValue;
			} else {
				value = combine(op, cube, cubeType, other, constantType, fill, i);
			}
			write(output, result, i, value);
		}
		return output;
	}

	/**
	 * Returns whether {@code cube} is not {@code null} and its voxel at
	 * {@code off} is a sentinel.
	 */
	private static boolean isSentinelAt(BasicDataCube cube, int off) {
		return (cube != null) && cube.isSentinel(off);
	}

	/**
	 * Returns whether the voxel at {@code off} takes no part in the operation and
	 * becomes a sentinel in the result: either input is a sentinel there, or the
	 * result carries sentinels and the operation would divide by zero there.
	 */
	private static boolean sentinelPlace(Op op, BasicDataCube cube, BasicDataCube other,
			BasicDataCube.DataType constantType, double fill, int off, boolean sentinel) {
		// The sentinel test on either input comes first, so the divisor is read only at voxels
		// where both inputs hold values.
		if (cube.isSentinel(off) || isSentinelAt(other, off)) {
			return true;
		}
		return sentinel
				&& op.needsNonZero() && divisor(other, constantType, fill, off) == 0d;
	}

	/**
	 * Returns the right-hand operand at {@code off}: {@code fill} when
	 * {@code other} is {@code null}, and the value of {@code other} otherwise.
	 */
	private static double divisor(BasicDataCube other, BasicDataCube.DataType constantType,
			double fill, int off) {
		return (other == null) ? fill : valueAt(other, constantType, off);
	}

	/**
	 * Returns the result of combining the value of {@code cube} at {@code off} with
	 * that of the voxel at the same offset of {@code other}, or with {@code fill}
	 * when {@code other} is {@code null}. A {@code NaN} operand, a division by
	 * zero, an undefined result and an infinite operand or result are reported
	 * with an {@link ArithmeticException}.
	 */
	private static double combine(Op op, BasicDataCube cube, BasicDataCube.DataType cubeType,
			BasicDataCube other, BasicDataCube.DataType constantType, double fill, int off) {
		double value1 = valueAt(cube, cubeType, off);
		double value2 = (other == null) ? fill : valueAt(other, constantType, off);
		// NaN is tested before the zero divisor, so a NaN operand is reported as NaN even when the
		// divisor is also zero.
		if (Double.isNaN(value1) || Double.isNaN(value2)) {
			throw new ArithmeticException("voxel " + off
					+ " of a 'V' cube is NaN, which cannot be a value");
		}
		if (op.needsNonZero() && (value2 == 0d)) {
			throw new ArithmeticException(op.label + " by zero at voxel " + off + " of a 'V' cube"
					+ ": " + value1 + " " + op.symbol + " " + value2);
		}
		double value = op.apply(value1, value2);
		if (Double.isNaN(value)) {
			throw new ArithmeticException(op.label + " is undefined at voxel " + off
					+ ": " + value1 + " " + op.symbol + " " + value2);
		}
		// Infinite operands are rejected as well as infinite results, so a value that already
		// overflowed is not carried forward.
		if (Double.isInfinite(value1) || Double.isInfinite(value2) || Double.isInfinite(value)) {
			throw new ArithmeticException(op.label + " overflows double at voxel " + off
					+ ": " + value1 + " " + op.symbol + " " + value2);
		}
		return value;
	}

	/*
	 * Degree execution
	 */
	/**
	 * Returns the sine, cosine or tangent of an angle given in degrees.
	 * <p>
	 * The angle is first reduced to the nearest multiple of a quarter turn, and
	 * only the remaining offset is converted to radians, so exact multiples of 90
	 * degrees give exact results. A negative zero result is returned as a positive
	 * zero.
	 */
	private static double degreeValue(double degree, Unary function) {
		// IEEEremainder leaves the angle in [-180, 180], so quarter is one of -2..2 and the offset
		// from it lies within ±45 degrees. For 120 degrees, quarter is 1 and the offset is 30
		// degrees.
		double remainder = Math.IEEEremainder(degree, 360d);
		
		// The number of quarter turns nearest to remainder
		double quarter = Math.rint(remainder / 90d);
		double angle = Math.toRadians(remainder - (quarter * 90d));
		
		if (function == Unary.TAN_DEGREE) {
			double value = Math.tan(angle);
			// After an odd number of quarter turns the tangent is -1/tan(offset). For 120 this is
			// -1/tan(30°) ≈ -1.732. The offset is zero here only at odd multiples of 90, which
			// outOfDomain rejects before apply runs, so the -1/0 case is never reached.
			return ((long) quarter & 0x1L) == 0 ? value : -1d / value;
		}
		
		// The cosine is the sine shifted by one quarter turn
		double value;
		// Sine and cosine repeat every four quarter turns, so floorMod picks the branch and also
		// handles a negative quarter. Sine of 120 takes branch 1, cos(30°) ≈ 0.866. Cosine of 120
		// takes branch 2, -sin(30°) = -0.5. For -90, sine takes branch 3, -cos(0) = -1.
		switch (Math.floorMod((long) quarter + (function == Unary.COS_DEGREE ? 1 : 0), 4)) {
		case 0 -> value = Math.sin(angle);
		case 1 -> value = Math.cos(angle);
		case 2 -> value = -Math.sin(angle);
		case 3 -> value = -Math.cos(angle);
		default -> throw new AssertionError(quarter);
		}
		
		// Branches 2 and 3 can yield -0.0. For example, cos(450°) = -sin(0). Comparing with 0d
		// folds -0.0 into +0.0.
		return value == 0d ? 0d : value;
	}

	/**
	 * Returns the function that {@link #sin(BasicDataCube[], int)} and its peers
	 * apply to the numeric value of a voxel according to {@code option}.
	 */
	private static Unary trig(Unary radian, Unary degree, int option) {
		return switch (option) {
		case TRIG_FUNC_RADIAN -> radian;
		case TRIG_FUNC_DEGREE -> degree;
		default -> throw new IllegalArgumentException(
				"option must be TRIG_FUNC_RADIAN(" + TRIG_FUNC_RADIAN + ")"
						+ " or TRIG_FUNC_DEGREE(" + TRIG_FUNC_DEGREE + "),"
						+ " but was " + option);
		};
	}

	/*
	 * Applying a function to the value of each voxel
	 */
	/**
	 * Applies {@code function} to the numeric value of each voxel of each cube in
	 * {@code cubes}, and builds a new cube that has the same position and size.
	 */
	private static BasicDataCube[] appliedEach(Unary function, BasicDataCube[] cubes) {
		Objects.requireNonNull(cubes, "cubes must not be null");
		BasicDataCube[] result = new BasicDataCube[cubes.length];
		for (int j = 0; j < cubes.length; j++) {
			String name = "cubes[" + j + "]";
			// The index goes into every message, so a failure names which element of cubes caused
			// it.
			Objects.requireNonNull(cubes[j], name + " must not be null");
			requireNumeric(cubes[j], name);
			result[j] = applied(function, cubes[j], name);
		}
		return result;
	}

	/**
	 * Applies {@code function} to the numeric value of each voxel of {@code cube}.
	 * Sentinel voxels stay sentinels in the result.
	 *
	 * @param name how the cube is called in a message
	 */
	private static BasicDataCube applied(Unary function, BasicDataCube cube, String name) {
		BasicDataCube.DataType type = cube.datatype();
		final int voxelCount = cube.voxelCount();
		final boolean sentinel = (cube.dataBlockCode() == 'S');
		
		// Functions that always give double skip the range pass, so their ArithmeticException
		// surfaces while the output is being written.
		BasicDataCube.DataType resultType = function.alwaysDouble()
												? BasicDataCube.DataType.DOUBLE
												: promoted(function, cube, type,
																voxelCount, sentinel, name);
		
		// A sentinel cube gets the sentinel of the result datatype, which may differ from the
		// sentinel of the input when the datatype widened.
		Object resultSentinel = sentinel ? sentinelFor(resultType) : null;
		double sentinelValue = (resultSentinel == null) ? 0d : ((Number) resultSentinel).doubleValue();
		BasicDataCube result = emptyLike(cube, resultType, resultSentinel);
		for (int i = 0; i < voxelCount; i++) {
			double value;
			// Sentinel voxels are never passed to transform, so a NaN or reserved sentinel is not
			// treated as a value.
			if (cube.isSentinel(i)) {
				value = sentinelValue;
			} else {
				value = transform(function, cube, type, i, name);
			}
			write(result, resultType, i, value);
		}
		return result;
	}

	/**
	 * Returns the datatype that the results of applying {@code function} to every
	 * numeric voxel of {@code cube} fit, starting from the datatype of the cube.
	 */
	private static BasicDataCube.DataType promoted(Unary function, BasicDataCube cube,
			BasicDataCube.DataType type, final int voxelCount, boolean sentinel, String name) {
		double min = 0d, max = 0d;
		boolean integer = true;
		for (int i = 0; i < voxelCount; i++) {
			if (cube.isSentinel(i)) {
				continue;
			}
			double value = transform(function, cube, type, i, name);
			if (value < min) {
				min = value;
			}
			if (value > max) {
				max = value;
			}
			if (integer && (value != Math.rint(value))) {
				integer = false;
			}
		}
		// Widening starts from the cube's own datatype. A byte voxel of -12 squares to 144 and
		// makes the result SHORT, while 11 squares to 121 and stays BYTE, even with a sentinel.
		return promote(type, min, max, sentinel, integer);
	}

	/**
	 * Returns {@code function} applied to the numeric value of the voxel at
	 * {@code off} of {@code cube}. A {@code NaN} or infinite value, a value outside
	 * the domain of the function and an infinite result are reported with an
	 * {@link ArithmeticException}.
	 */
	private static double transform(Unary function, BasicDataCube cube, BasicDataCube.DataType type,
			int off, String name) {
		double value = valueAt(cube, type, off);
		if (Double.isNaN(value)) {
			throw new ArithmeticException("voxel " + off + " of " + name
					+ " is NaN, which cannot be a value");
		}
		// An infinite input is rejected before the domain test and before apply. Domain failures
		// are rejected before apply, so TAN_DEGREE never computes -1/0.
		if (Double.isInfinite(value)) {
			throw new ArithmeticException(function.label + " overflows double at voxel "
					+ off + " of " + name + ": " + value);
		}
		if (function.outOfDomain(value)) {
			throw new ArithmeticException(function.label + " is undefined at voxel " + off
					+ " of " + name + ": " + value);
		}
		double result = function.apply(value);
		if (Double.isInfinite(result)) {
			throw new ArithmeticException(function.label + " overflows double at voxel " + off
					+ " of " + name + ": " + value);
		}
		return result;
	}

	/*
	 * Statistics
	 */
	/**
	 * Applies {@code summary} to every element of {@code cubes} and collects the
	 * results into an array.
	 */
	private static double[] summariesOf(BasicDataCube[] cubes, Summary summary) {
		Objects.requireNonNull(cubes, "cubes must not be null");
		double[] summaries = new double[cubes.length];
		for (int j = 0; j < cubes.length; j++) {
			String name = "cubes[" + j + "]";
			Objects.requireNonNull(cubes[j], name + " must not be null");
			requireNumeric(cubes[j], name);
			summaries[j] = summary.of(cubes[j], name);
		}
		return summaries;
	}

	/**
	 * Returns the average of the numeric value of every voxel in {@code cube},
	 * summed with compensated summation. When the sum overflows, the values are
	 * scaled down by a power of two and averaged again.
	 *
	 * @return a {@code double}, or {@code NaN} when there is no numeric voxel
	 */
	private static double meanOf(BasicDataCube cube, String name) {
		BasicDataCube.DataType type = cube.datatype();
		final int voxelCount = cube.voxelCount();
		CompensatedSum sum = new CompensatedSum();
		double max = 0d; // the largest absolute value seen
		int valued = 0;
		
		for (int i = 0; i < voxelCount; i++) {
			if (cube.isSentinel(i)) {
				continue;
			}
			double v = valueAt(cube, type, i);
			
			if (Double.isNaN(v)) {
				throw new ArithmeticException("voxel " + i
						+ " of a 'V' cube is NaN, which cannot be a value");
			}
			
			if (Double.isInfinite(v)) {
				throw new ArithmeticException(
						"voxel " + i + " of " + name + " is " + v + ", which does not fit in double");
			}
			sum.add(v);
			max = Math.max(max, Math.abs(v));
			valued++;
		}
		
		if (valued == 0) {
			return Double.NaN;
		}
		
		double sumValue = sum.value();
		// The compensated sum becomes infinite when values near the double limit add up. Two
		// voxels of 1e308 sum to Infinity, so the mean is recomputed on scaled values.
		double ave = Double.isFinite(sumValue)
						? sumValue / valued 
						: scaledMean(cube, type, voxelCount, valued, max);
		
		if (!Double.isFinite(ave)) {
			throw new ArithmeticException(
					"mean overflows double: the mean of " + name + " is " + ave);
		}
		return ave;
	}

	/**
	 * Returns the average of the numeric voxels after scaling every value down by
	 * the power of two of {@code max}, so that the sum does not overflow. The mean
	 * is clamped to {@code [-max, max]} before it is scaled back.
	 */
	private static double scaledMean(BasicDataCube cube, BasicDataCube.DataType type,
			final int voxelCount, int valued, double max) {
		// Dividing by 2^exponent of the largest magnitude puts every value in (-2, 2), so the
		// scaled sum cannot overflow. For max = 1e308 the exponent is 1023.
		int exponent = Math.getExponent(max);
		CompensatedSum sum = new CompensatedSum();
		for (int i = 0; i < voxelCount; i++) {
			if (cube.isSentinel(i)) {
				continue;
			}
			sum.add(Math.scalb(valueAt(cube, type, i), -exponent));
		}
		double scaledMax = Math.scalb(max, -exponent);
		// Rounding can push the scaled mean slightly past the largest value. Clamping keeps the
		// scaled-back mean within [-max, max], so scalb cannot overflow.
		double scaledMean = Math.max(-scaledMax, Math.min(scaledMax, sum.value() / valued));
		return Math.scalb(scaledMean, exponent);
	}

	/**
	 * Returns the population variance of the numeric value of every voxel in
	 * {@code cube}, computed on scaled deviations from the mean.
	 */
	private static double varianceOf(BasicDataCube cube, String name) {
		// meanOf runs first and rejects NaN and infinite voxels, so spreadOf reads values without
		// checking them again. A cube with no numeric voxel returns NaN before spreadOf is
		// reached.
		double mean = meanOf(cube, name);
		
		if (Double.isNaN(mean)) {
			return Double.NaN;
		}
		
		Spread spread = spreadOf(cube, mean);
		
		// The variance is scale² · acc · 2^(2·exponent). For voxels 2 and 4, exponent is 2, the
		// scaled values are 0.5 and 1, the scaled mean is 0.75, scale is 0.25, d is -1 and 1, and
		// acc is 1. That gives 0.0625 · 16 = 1.
		double variance = Math.scalb(spread.scale * spread.acc * spread.scale,
										2 * spread.exponent);
		
		if (!Double.isFinite(variance)) {
			throw new ArithmeticException("variance overflows double: the variance of "
					+ name + " is " + variance);
		}
		return variance;
	}

	/**
	 * Returns the population standard deviation of the numeric value of every
	 * voxel in {@code cube}, computed on scaled deviations from the mean.
	 */
	private static double standardDeviationOf(BasicDataCube cube, String name) {
		double mean = meanOf(cube, name);
		
		if (Double.isNaN(mean)) {
			return Double.NaN;
		}
		
		Spread spread = spreadOf(cube, mean);

		// The standard deviation is scale · √acc · 2^exponent. For voxels 2 and 4 this is 0.25 · 1
		// · 4 = 1.
		double standard = Math.scalb(spread.scale * Math.sqrt(spread.acc),
										 spread.exponent);
		
		if (!Double.isFinite(standard)) {
			throw new ArithmeticException("standardDeviation overflows double: the standard deviation of "
					+ name + " is " + standard);
		}
		return standard;
	}

	/**
	 * Returns the spread of the numeric voxels of {@code cube} around
	 * {@code mean}: the values are scaled down by the power of two of their
	 * largest absolute value, the deviations are divided by the largest deviation
	 * {@code scale}, and {@code acc} is the variance of those normalized
	 * deviations.
	 */
	private static Spread spreadOf(BasicDataCube cube, double mean) {
		BasicDataCube.DataType type = cube.datatype();
		final int voxelCount = cube.voxelCount();
		double max = 0d; // the largest absolute value
		int valued = 0;
		
		for (int i = 0; i < voxelCount; i++) {
			if (cube.isSentinel(i)) {
				continue;
			}
			max = Math.max(max, Math.abs(valueAt(cube, type, i)));
			valued++;
		}
		// When every value is zero, getExponent returns -1023, and every scaled value and
		// deviation is still zero.
		int exponent = Math.getExponent(max);
		double scaledMean = Math.scalb(mean, -exponent);
		
		double scale = 0d; // the largest absolute scaled deviation
		for (int i = 0; i < voxelCount; i++) {
			if (cube.isSentinel(i)) {
				continue;
			}
			double dev = Math.scalb(valueAt(cube, type, i), -exponent) - scaledMean;
			scale = Math.max(scale, Math.abs(dev));
		}
		// A zero largest deviation would divide by zero below. Spread(0, 0, 0) makes both the
		// variance and the standard deviation zero.
		if (scale == 0d) {
			return new Spread(0d, 0d, 0); // every value equals the mean
		}
		// Subtracting E[d]^2 below removes whatever part of the mean from meanOf was not exact,
		// since the sum of d is zero only for an exact mean.
		CompensatedSum sumDevSquare = new CompensatedSum();
		CompensatedSum sumDev = new CompensatedSum();
		for (int i = 0; i < voxelCount; i++) {
			if (cube.isSentinel(i)) {
				continue;
			}
			double value = Math.scalb(valueAt(cube, type, i), -exponent);
			// Dividing by the largest deviation puts every d in [-1, 1], so d * d neither
			// overflows nor loses all its bits.
			double dev = (value - scaledMean) / scale;
			sumDevSquare.add(dev * dev);
			sumDev.add(dev);
		}
		// V = E[d^2] - E[d]^2 over the normalized deviations d
		double normalizedMean = sumDev.value() / valued;
		
		// Rounding can make the difference slightly negative
		double variance = Math.max(0d, sumDevSquare.value() / valued - normalizedMean * normalizedMean);
		return new Spread(scale, variance, exponent);
	}

	/**
	 * Returns the smallest or largest numeric voxel of {@code cube}, boxed to the
	 * datatype of the cube, or {@code null} when there is no numeric voxel. The
	 * first numeric voxel seeds the extremum.
	 */
	private static Object extremeOf(BasicDataCube cube, Extreme extreme) {
		BasicDataCube.DataType type = cube.datatype();
		final int voxelCount = cube.voxelCount();
		double extremum = 0d;
		int valued = 0;

		for (int i = 0; i < voxelCount; i++) {
			if (cube.isSentinel(i)) {
				continue;
			}
			double value = valueAt(cube, type, i);
			
			if (Double.isNaN(value)) {
				throw new ArithmeticException("voxel " + i
						+ " of a 'V' cube is NaN, which cannot be a value");
			}
			
			// The first numeric voxel seeds the extremum whatever its value. After that, valued
			// only marks that a voxel has been seen; it is not a count.
			if (valued == 0 || extreme.beats(value, extremum)) {
				extremum = value;
				valued = 1; // a numeric voxel has been seen
			}
		}
		
		// The extremum was read from a cube of this datatype, so boxing casts it back to its
		// stored value.
		return valued != 0 ? boxed(type, extremum) : null;
	}

	private static Object[] extremesOf(BasicDataCube[] cubes, Extreme extreme) {
		Objects.requireNonNull(cubes, "cubes must not be null");
		Object[] extremes = new Object[cubes.length];
		for (int j = 0; j < cubes.length; j++) {
			String name = "cubes[" + j + "]";
			Objects.requireNonNull(cubes[j], name + " must not be null");
			requireNumeric(cubes[j], name);
			extremes[j] = extremeOf(cubes[j], extreme);
		}
		return extremes;
	}

	/**
	 * Boxes the valued extremum in the box of the datatype of the numeric cube.
	 */
	private static Object boxed(BasicDataCube.DataType type, double value) {
		return switch (type) {
		case BYTE -> (byte) value;
		case SHORT -> (short) value;
		case INT -> (int) value;
		case FLOAT -> (float) value;
		case DOUBLE -> value;
		default -> throw new IllegalStateException("cannot box " + type);
		};
	}

	/**
	 * Returns the wider of the two datatypes, by declaration order.
	 */
	private static BasicDataCube.DataType wider(BasicDataCube.DataType type, BasicDataCube.DataType other) {
		// This is only right while DataType declares BYTE, SHORT, INT, FLOAT and DOUBLE from
		// narrowest to widest.
		return type.ordinal() >= other.ordinal() ? type : other;
	}

	/**
	 * Returns the narrowest datatype, starting from {@code type}, that holds every
	 * value in {@code [min, max]}. An integral type becomes double at once when
	 * some result is not an integer.
	 */
	private static BasicDataCube.DataType promote(BasicDataCube.DataType type, double min, double max,
			boolean sentinel, boolean integer) {
		// A non-integer result skips FLOAT: byte, short and int go straight to DOUBLE. Integer
		// results in a FLOAT cube stay FLOAT when the range allows.
		BasicDataCube.DataType result = (!integer && isInteger(type)) ? BasicDataCube.DataType.DOUBLE : type;
		// The loop always ends, because DOUBLE fits any range. FLOAT is tested on range only, not
		// on precision.
		while (!fits(result, min, max, sentinel)) {
			result = switch (result) {
			case BYTE -> BasicDataCube.DataType.SHORT;
			case SHORT -> BasicDataCube.DataType.INT;
			case INT, FLOAT -> BasicDataCube.DataType.DOUBLE;
			default -> throw new IllegalStateException("cannot promote " + result);
			};
		}
		return result;
	}

	private static boolean isInteger(BasicDataCube.DataType type) {
		return type == BasicDataCube.DataType.BYTE || type == BasicDataCube.DataType.SHORT
				|| type == BasicDataCube.DataType.INT;
	}

	/**
	 * Returns whether {@code type} holds every value in {@code [min, max]}. With
	 * sentinels, the largest value of an integral type is kept for the sentinel.
	 */
	private static boolean fits(BasicDataCube.DataType type, double min, double max, boolean sentinel) {
		return switch (type) {
		// With sentinels the largest value is reserved, so an integral type must hold max strictly
		// below it. Byte results up to 126 fit, while 127 moves to SHORT.
		case BYTE -> min >= Byte.MIN_VALUE && below(max, Byte.MAX_VALUE, sentinel);
		case SHORT -> min >= Short.MIN_VALUE && below(max, Short.MAX_VALUE, sentinel);
		case INT -> min >= Integer.MIN_VALUE && below(max, Integer.MAX_VALUE, sentinel);
		case FLOAT -> min >= -Float.MAX_VALUE && max <= Float.MAX_VALUE;
		case DOUBLE -> true;
		default -> false;
		};
	}

	private static boolean below(double value, double limit, boolean strict) {
		return strict ? value < limit : value <= limit;
	}

	private static double valueAt(BasicDataCube cube, BasicDataCube.DataType type, int off) {
		return switch (type) {
		case BYTE -> cube.getByte(off);
		case SHORT -> cube.getShort(off);
		case INT -> cube.getInt(off);
		case FLOAT -> cube.getFloat(off);
		case DOUBLE -> cube.getDouble(off);
		default -> throw new IllegalStateException("not a numeric type: " + type);
		};
	}

	/**
	 * promote has already sized type to hold every result and skipped the sentinel, so these
	 * narrowing casts do not wrap. A NaN sentinel stays NaN through the float cast.
	 */
	private static void write(BasicDataCube cube, BasicDataCube.DataType type, int off, double value) {
		switch (type) {
		case BYTE -> cube.setByte(off, (byte) value);
		case SHORT -> cube.setShort(off, (short) value);
		case INT -> cube.setInt(off, (int) value);
		case FLOAT -> cube.setFloat(off, (float) value);
		case DOUBLE -> cube.setDouble(off, value);
		default -> throw new IllegalStateException("cannot write " + type);
		}
	}

	/**
	 * Compensated summation that tracks the rounding error of each addition in
	 * {@code correction}.
	 */
	private static final class CompensatedSum {

		private double sum;
		private double correction;

		void add(double value) {
			// This is compensated summation in which the error comes from whichever operand is
			// smaller in magnitude. Adding 1.0 twice to 1e16 leaves sum at 1e16, since its ulp is
			// 2, but correction reaches 2 and value() gives 1e16 + 2.
			double next = sum + value;
			// The lost low-order bits come from the operand of smaller magnitude
			correction += (Math.abs(sum) >= Math.abs(value))
					? (sum - next) + value
					: (value - next) + sum;
			sum = next;
		}

		double value() {
			return sum + correction;
		}

	}

	private record Spread(double scale, double acc, int exponent) {}

	private enum Extreme {
		MIN, MAX;
		/**
		 * The comparison is strict, so a tie keeps the voxel seen first.
		 */
		boolean beats(double value, double extremum) {
			return this == MIN ? value < extremum : value > extremum;
		}
	}

	private enum Summary {
		MEAN, VARIANCE, STANDARD_DEVIATION;
		double of(BasicDataCube cube, String name) {
			return switch (this) {
			case MEAN -> meanOf(cube, name);
			case VARIANCE -> varianceOf(cube, name);
			case STANDARD_DEVIATION -> standardDeviationOf(cube, name);
			};
		}
	}

	private enum Op {
		ADD("add", '+'), SUB("sub", '-'), MUL("mul", '*'), DIV("div", '/'),
		MOD("mod", '%');
		
		private final String label;
		private final char symbol;
		
		Op(String label, char symbol) {
			this.label = label;
			this.symbol = symbol;
		}
		
		double apply(double n, double m) {
			return switch (this) {
			case ADD -> n + m;
			case SUB -> n - m;
			case MUL -> n * m;
			case DIV -> n / m;
			// Java % on doubles keeps the sign of the dividend: -7 % 2 gives -1, and 7 % -2 gives
			// 1.
			case MOD -> n % m;
			};
		}
		
		boolean needsNonZero() {
			return ((this == DIV) || (this == MOD));
		}
	}

	/**
	 * A function applied on a per-voxel basis by the mathematical functions.
	 */
	private enum Unary {
		POW("pow"), SQRT("sqrt"), LOG("log"), SIN_RADIAN("sin"),
		SIN_DEGREE("sin"), COS_RADIAN("cos"), COS_DEGREE("cos"),
		TAN_RADIAN("tan"), TAN_DEGREE("tan");
		private final String label;
		Unary(String label) {
			this.label = label;
		}
		double apply(double voxel) {
			return switch (this) {
			// The square is a plain product. A finite input can still overflow, and transform
			// reports that.
			case POW -> voxel * voxel;
			case SQRT -> Math.sqrt(voxel);
			case LOG -> Math.log(voxel);
			case SIN_RADIAN -> Math.sin(voxel);
			case SIN_DEGREE -> degreeValue(voxel, this);
			case COS_RADIAN -> Math.cos(voxel);
			case COS_DEGREE -> degreeValue(voxel, this);
			case TAN_RADIAN -> Math.tan(voxel);
			case TAN_DEGREE -> degreeValue(voxel, this);
			};
		}
		/**
		 * Returns whether the result of the function is always stored as double.
		 * The square keeps the datatype of the input, widened as its range needs.
		 */
		boolean alwaysDouble() {
			return switch (this) {
			case POW -> false;
			case SQRT, LOG, SIN_RADIAN, SIN_DEGREE,
			     COS_RADIAN, COS_DEGREE, TAN_RADIAN, TAN_DEGREE -> true;
			};
		}
		/**
		 * Returns whether {@code voxel} lies outside of the region in which the
		 * function is defined as a real number, such as a negative number for the
		 * square root.
		 */
		boolean outOfDomain(double voxel) {
			// TAN_DEGREE uses the tangent's period of 180: a remainder of exactly ±90 is an odd
			// multiple of 90. TAN_RADIAN has no check and passes Math.tan's large finite values
			// through.
			return switch (this) {
			case POW, SIN_RADIAN, SIN_DEGREE,
			     COS_RADIAN, COS_DEGREE, TAN_RADIAN -> false;
			case SQRT -> voxel < 0d;
			case LOG -> voxel <= 0d;
			// The tangent is undefined at odd multiples of 90 degrees
			case TAN_DEGREE -> Math.abs(Math.IEEEremainder(voxel, 180d)) == 90d;
			};
		}
	}

	/**
	 * Requires that both {@code cube1} and {@code cube2} are numeric, and have the
	 * same level, position and resolution.
	 */
	private static void requireSamePlace(BasicDataCube cube1, BasicDataCube cube2) {
		Objects.requireNonNull(cube1, "cube1 must not be null");
		Objects.requireNonNull(cube2, "cube2 must not be null");
		requireNumeric(cube1, "cube1");
		requireNumeric(cube2, "cube2");
		if (cube1.level() != cube2.level()) {
			throw new IllegalArgumentException("cubes must have the same level"
					+ ", but was " + cube1.level() + " and " + cube2.level());
		}
		// Level, position and resolution all must match, so voxel i of one cube lies at the same
		// place as voxel i of the other.
		if ((cube1.col() != cube2.col())
				|| (cube1.row() != cube2.row())
				|| (cube1.floor() != cube2.floor())) {
			throw new IllegalArgumentException("cubes must be at the same position"
					+ ", but was (" + cube1.col() + ", " + cube1.row() + ", " + cube1.floor() + ")"
					+ " and (" + cube2.col() + ", " + cube2.row() + ", " + cube2.floor() + ")");
		}
		if (cube1.resolution() != cube2.resolution()) {
			throw new IllegalArgumentException("cubes must have the same resolution"
					+ ", but was " + cube1.resolution() + " and " + cube2.resolution());
		}
	}

	/**
	 * Returns the datatype of {@code number}, or throws an exception when
	 * {@code number} is not a Byte, Short, Integer, Float or Double.
	 */
	private static BasicDataCube.DataType constantType(Object number) {
		// The null check comes first because the failure message reads the class of number.
		Objects.requireNonNull(number, "number must not be null");
		if (number instanceof Byte) {
			return BasicDataCube.DataType.BYTE;
		}
		if (number instanceof Short) {
			return BasicDataCube.DataType.SHORT;
		}
		if (number instanceof Integer) {
			return BasicDataCube.DataType.INT;
		}
		if (number instanceof Float) {
			return BasicDataCube.DataType.FLOAT;
		}
		if (number instanceof Double) {
			return BasicDataCube.DataType.DOUBLE;
		}
		throw new IllegalArgumentException("number must be a Byte" + ", Short, Integer, Float or Double"
				+ ", but was " + number.getClass().getName());
	}

	/**
	 * Requires that {@code cube} has a byte, short, int, float or double
	 * datatype.
	 */
	private static void requireNumeric(BasicDataCube cube, String name) {
		// Every public entry checks this before any voxel is read, so valueAt and write only ever
		// see the five numeric datatypes.
		BasicDataCube.DataType type = cube.datatype();
		if (type == BasicDataCube.DataType.BYTE
				|| type == BasicDataCube.DataType.SHORT
				|| type == BasicDataCube.DataType.INT
				|| type == BasicDataCube.DataType.FLOAT
				|| type == BasicDataCube.DataType.DOUBLE) {
			return;
		}
		throw new IllegalArgumentException(name + " must be byte, short, int, float or double"
				+ ", but was datatype " + type);
	}

	/**
	 * Returns the sentinel value of {@code type}: the largest value of an integral
	 * type, and {@code NaN} of a floating-point type.
	 */
	private static Object sentinelFor(BasicDataCube.DataType type) {
		// An integral sentinel takes the largest value of its type, which is why fits keeps that
		// value out of results.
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
	 * Creates an empty cube at the position and resolution of {@code cube} with
	 * datatype {@code type} and the given sentinel.
	 */
	private static BasicDataCube emptyLike(BasicDataCube cube, BasicDataCube.DataType type, Object sentinel) {
		return new BasicDataCube(cube.level(), cube.col(), cube.row(), cube.floor(), type, cube.resolution(),
				sentinel, null);
	}

}
