/*
 * Measures how far apart two voxel objects are by finding the center of each object's bounding box
 * in global voxel coordinates and comparing the two centers under a Euclidean, Manhattan or
 * Chebyshev metric. Each public method first calls centers, which checks both cube arrays and both
 * value ranges and then has center scan the voxels of each cube array. The two centers then go to
 * one of three path builders. Each builder walks from the first center to the second and marks
 * each visited voxel in its own Line, a map of BIT cubes created on demand with the level,
 * resolution and tick count of the first cube of cubes1.
 */
package com.belriza.operator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Computes distances between the MBB centers of two voxel objects given as cube arrays.
 * <p>
 * A voxel belongs to an object when its value is accepted by the object's range
 * ({@code minNumber} inclusive, {@code maxNumber} exclusive, either may be {@code null}) and pass option.
 * Each method returns the distance and the BIT cubes that mark the voxel path between the two centers.
 */
public final class VoxelOpDistance {
    // Voxels whose value lies inside the range belong to the object
    public static final int DISTANCE_PASS_TRUE = 11;
    // Voxels whose value lies outside the range belong to the object
    public static final int DISTANCE_PASS_FALSE = 12;

    /**
     * Only static methods exist, so the private constructor keeps the class from being
     * instantiated.
     */
    private VoxelOpDistance() {
    }

    /**
     * Returns a Double distance and the straightLine path; for example, centers (0,0,0) and
     * (3,4,0) give sqrt(9 + 16) = 5.0.
     */
    public static Object[] distanceEuclidean(BasicDataCube[] cubes1,
                                             Object minNumber1, Object maxNumber1, int option1,
                                             BasicDataCube[] cubes2,
                                             Object minNumber2, Object maxNumber2,
                                             int option2) {
        long[][] centers = centers(
            cubes1, minNumber1, maxNumber1, option1,
            cubes2, minNumber2, maxNumber2, option2
        );
        long[] center1 = centers[0];
        long[] center2 = centers[1];
        // Each difference is taken in long arithmetic and only then widened to double for
        // squaring.
        double dx = center2[0] - center1[0];
        double dy = center2[1] - center1[1];
        double dz = center2[2] - center1[2];
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        return new Object[]{
            distance,
            straightLine(center1, center2, cubes1[0])
        };
    }

    /**
     * Returns an Integer sum of axis differences and the axisLine path; centers (0,0,0) and
     * (3,4,0) give 7, and the path holds 8 voxels, the start plus one per unit step.
     */
    public static Object[] distanceManhattan(BasicDataCube[] cubes1,
                                             Object minNumber1, Object maxNumber1, int option1,
                                             BasicDataCube[] cubes2,
                                             Object minNumber2, Object maxNumber2,
                                             int option2) {
        long[][] centers = centers(
            cubes1, minNumber1, maxNumber1, option1,
            cubes2, minNumber2, maxNumber2, option2
        );
        long[] center1 = centers[0];
        long[] center2 = centers[1];
        long distance = Math.abs(center2[0] - center1[0])
            + Math.abs(center2[1] - center1[1])
            + Math.abs(center2[2] - center1[2]);
        // Math.toIntExact throws ArithmeticException when the sum does not fit in an int.
        return new Object[]{
            Math.toIntExact(distance),
            axisLine(center1, center2, cubes1[0])
        };
    }

    /**
     * Returns an Integer largest axis difference and the stepLine path; centers (0,0,0) and
     * (3,4,0) give 4, and the path holds 5 voxels.
     */
    public static Object[] distanceChebyshev(BasicDataCube[] cubes1,
                                             Object minNumber1, Object maxNumber1, int option1,
                                             BasicDataCube[] cubes2,
                                             Object minNumber2, Object maxNumber2,
                                             int option2) {
        long[][] centers = centers(
            cubes1, minNumber1, maxNumber1, option1,
            cubes2, minNumber2, maxNumber2, option2
        );
        long[] center1 = centers[0];
        long[] center2 = centers[1];
        long distance = Math.max(
            Math.abs(center2[0] - center1[0]),
            Math.max(
                Math.abs(center2[1] - center1[1]),
                Math.abs(center2[2] - center1[2])
            )
        );
        return new Object[]{
            Math.toIntExact(distance),
            stepLine(center1, center2, cubes1[0])
        };
    }

    /**
     * The cube arrays are checked first, then level and resolution, then both ranges, so a bad
     * option is reported only after the cubes pass; the result is {center1, center2}, each as {x,
     * y, z}.
     */
    private static long[][] centers(BasicDataCube[] cubes1,
                                    Object minNumber1, Object maxNumber1, int option1,
                                    BasicDataCube[] cubes2,
                                    Object minNumber2, Object maxNumber2,
                                    int option2) {
        MultiCubeCoordMgr mgr1 = indexObject(cubes1, "cubes1");
        MultiCubeCoordMgr mgr2 = indexObject(cubes2, "cubes2");
        if (mgr1.level() != mgr2.level()) {
            throw new IllegalArgumentException(
                "cubes1 and cubes2 must have the same level, but was "
                    + mgr1.level() + " and " + mgr2.level()
            );
        }
        if (mgr1.resolution() != mgr2.resolution()) {
            throw new IllegalArgumentException(
                "cubes1 and cubes2 must have the same resolution, but was "
                    + cubes1[0].resolution() + " and " + cubes2[0].resolution()
            );
        }

        Range range1 = range(minNumber1, maxNumber1, option1, "1");
        Range range2 = range(minNumber2, maxNumber2, option2, "2");
        return new long[][]{
            center(cubes1, range1, "1"),
            center(cubes2, range2, "2")
        };
    }

    private static Range range(Object minimum, Object maximum, int option,
                               String suffix) {
        // The option is checked before the bounds, so an invalid option is reported even when the
        // bounds are also bad.
        boolean pass = passInRange(option, "option" + suffix);
        boolean hasMinimum = minimum != null;
        boolean hasMaximum = maximum != null;
        double min = hasMinimum ? constantValue(minimum, "minNumber" + suffix) : 0.0d;
        double max = hasMaximum ? constantValue(maximum, "maxNumber" + suffix) : 0.0d;
        // Equal bounds are rejected because the minimum is inclusive and the maximum exclusive,
        // which would leave no value in range; the 0.0 placeholder for a missing bound is never
        // compared, since accepts checks the has flags first.
        if (hasMinimum && hasMaximum && min >= max) {
            throw new IllegalArgumentException(
                "minNumber" + suffix + " must be less than maxNumber" + suffix
                    + ", but was " + min + " and " + max
            );
        }
        return new Range(hasMinimum, min, hasMaximum, max, pass);
    }

    private static long[] center(BasicDataCube[] cubes, Range range,
                                  String suffix) {
        int ticks = cubes[0].tickCount();
        // Decoding the index with shifts and a mask requires ticks to be a power of two, so shift
        // is its base-2 logarithm and mask keeps the low shift bits.
        int shift = Integer.numberOfTrailingZeros(ticks);
        int mask = ticks - 1;
        int voxels = cubes[0].voxelCount();
        long minX = Long.MAX_VALUE;
        long minY = Long.MAX_VALUE;
        long minZ = Long.MAX_VALUE;
        long maxX = Long.MIN_VALUE;
        long maxY = Long.MIN_VALUE;
        long maxZ = Long.MIN_VALUE;

        for (BasicDataCube cube : cubes) {
            // The cube's grid position is multiplied by the tick count in long arithmetic to give
            // the global coordinate of its first voxel.
            long baseX = (long) cube.col() * ticks;
            long baseY = (long) cube.row() * ticks;
            long baseZ = (long) cube.floor() * ticks;
            for (int voxel = 0; voxel < voxels; voxel++) {
                // Sentinel voxels are skipped before their value is read, so they never enter the
                // bounding box or the finite check.
                if (cube.isSentinel(voxel)) {
                    continue;
                }
                double value = valueAt(cube, voxel);
                // Only float and double cubes can yield NaN or infinity; a NaN would fail every
                // range comparison and so be accepted under DISTANCE_PASS_FALSE, which is why such
                // values throw instead.
                if (!Double.isFinite(value)) {
                    throw new ArithmeticException(
                        "voxel " + voxel + " of cubes" + suffix + " is "
                            + value + ", which cannot be compared with the range"
                    );
                }
                if (!range.accepts(value)) {
                    continue;
                }
                // X uses the highest bits, y the middle and z the lowest; with ticks 4 (shift 2,
                // mask 3), voxel 27 gives x = 27 >>> 4 = 1, y = (27 >>> 2) & 3 = 2 and z = 27 & 3
                // = 3, since 1*16 + 2*4 + 3 = 27.
                long x = baseX + (voxel >>> (shift << 1));
                long y = baseY + ((voxel >>> shift) & mask);
                long z = baseZ + (voxel & mask);
                if (x < minX) {
                    minX = x;
                }
                if (x > maxX) {
                    maxX = x;
                }
                if (y < minY) {
                    minY = y;
                }
                if (y > maxY) {
                    maxY = y;
                }
                if (z < minZ) {
                    minZ = z;
                }
                if (z > maxZ) {
                    maxZ = z;
                }
            }
        }
        // MinX keeps its start value only when no voxel was accepted, for example when both bounds
        // are null under DISTANCE_PASS_FALSE, which accepts nothing.
        if (minX == Long.MAX_VALUE) {
            throw new IllegalArgumentException(
                "cubes" + suffix + " has no voxel in the object, so its "
                    + "MBB center is undefined"
            );
        }
        return new long[]{
            mid(minX, maxX),
            mid(minY, maxY),
            mid(minZ, maxZ)
        };
    }

    /**
     * Floor division rounds toward negative infinity, so mid(2, 5) is 3 and mid(-3, 0) is -2, not
     * -1.
     */
    private static long mid(long minimum, long maximum) {
        return Math.floorDiv(minimum + maximum, 2L);
    }

    /**
     * Steps through the voxels that the segment between the two centers passes, moving each time
     * along the axis whose next voxel boundary comes earliest, and along several axes together
     * when they tie.
     */
    private static BasicDataCube[] straightLine(long[] start, long[] end,
                                                BasicDataCube prototype) {
        Line line = new Line(prototype);
        long[] current = new long[]{start[0], start[1], start[2]};
        long[] step = new long[3];
        long[] remaining = new long[3];
        long[] moved = new long[3];
        for (int axis = 0; axis < 3; axis++) {
            step[axis] = Long.signum(end[axis] - start[axis]);
            remaining[axis] = Math.abs(end[axis] - start[axis]);
        }
        line.set(current[0], current[1], current[2]);
        // Each pass advances at least one axis that still has distance left, and moved reaches
        // remaining exactly when that coordinate reaches end, so the loop ends.
        while (current[0] != end[0] || current[1] != end[1]
            || current[2] != end[2]) {
            // The driver is the axis with distance left whose next boundary crossing comes
            // earliest along the segment.
            int driver = -1;
            for (int axis = 0; axis < 3; axis++) {
                if (!remains(moved, remaining, axis)) {
                    continue;
                }
                if (driver < 0 || compareCrossing(moved, remaining, axis, driver) < 0) {
                    driver = axis;
                }
            }
            // Every axis that ties with the driver is set in the mask, so from (0,0,0) to (1,1,0)
            // both x and y step at once; to (2,1,0) the path is (1,0,0), (1,1,0), (2,1,0).
            int axes = 0;
            for (int axis = 0; axis < 3; axis++) {
                if (remains(moved, remaining, axis)
                    && compareCrossing(moved, remaining, axis, driver) == 0) {
                    axes |= 1 << axis;
                }
            }
            for (int axis = 0; axis < 3; axis++) {
                if ((axes & (1 << axis)) != 0) {
                    current[axis] += step[axis];
                    moved[axis]++;
                }
            }
            line.set(current[0], current[1], current[2]);
        }
        return line.cubes();
    }

    /**
     * Walks all of x first, then all of y, then all of z, so the path is an L-shaped run whose
     * length matches the Manhattan distance.
     */
    private static BasicDataCube[] axisLine(long[] start, long[] end,
                                            BasicDataCube prototype) {
        Line line = new Line(prototype);
        long[] current = new long[]{start[0], start[1], start[2]};
        line.set(current[0], current[1], current[2]);
        for (int axis = 0; axis < 3; axis++) {
            // The stride is zero when the axis already matches the end, and then the while loop
            // does not run.
            long stride = Long.signum(end[axis] - current[axis]);
            while (current[axis] != end[axis]) {
                current[axis] += stride;
                line.set(current[0], current[1], current[2]);
            }
        }
        return line.cubes();
    }

    /**
     * Advances every axis in lockstep over as many steps as the Chebyshev distance, with an
     * integer error term per axis deciding when that axis moves by one.
     */
    private static BasicDataCube[] stepLine(long[] start, long[] end,
                                            BasicDataCube prototype) {
        Line line = new Line(prototype);
        long[] current = new long[]{start[0], start[1], start[2]};
        long[] delta = new long[3];
        long steps = 0L;
        for (int axis = 0; axis < 3; axis++) {
            delta[axis] = end[axis] - start[axis];
            steps = Math.max(steps, Math.abs(delta[axis]));
        }
        long[] error = new long[3];
        line.set(current[0], current[1], current[2]);
        // When both centers coincide, steps is 0 and only the start voxel is marked.
        for (long step = 0L; step < steps; step++) {
            for (int axis = 0; axis < 3; axis++) {
                error[axis] += delta[axis];
                // A positive delta builds error up to steps and a negative one drives it below
                // zero; with delta (3,1,0) and steps 3, x moves each step and y only on the third,
                // giving (1,0,0), (2,0,0), (3,1,0).
                if (error[axis] >= steps) {
                    error[axis] -= steps;
                    current[axis]++;
                } else if (error[axis] < 0L) {
                    error[axis] += steps;
                    current[axis]--;
                }
            }
            line.set(current[0], current[1], current[2]);
        }
        return line.cubes();
    }

    private static boolean remains(long[] moved, long[] remaining, int axis) {
        return moved[axis] < remaining[axis];
    }

    /**
     * The fraction is how far along the whole segment the axis crosses its next voxel boundary;
     * cross-multiplying avoids division, and callers only pass axes whose remaining is positive.
     */
    private static int compareCrossing(long[] moved, long[] remaining,
                                       int axis, int driver) {
        // Compare (2 * moved[axis] + 1) / remaining[axis] with (2 * moved[driver] + 1) / remaining[driver].
        return Long.compare(
            (1L + 2L * moved[axis]) * remaining[driver],
            (1L + 2L * moved[driver]) * remaining[axis]
        );
    }

    /**
     * Only the first cube's datatype is checked.
     */
    private static MultiCubeCoordMgr indexObject(BasicDataCube[] cubes,
                                                 String name) {
        if (cubes == null || cubes.length == 0) {
            throw new IllegalArgumentException(name + " cube array must not be null or empty");
        }
        MultiCubeCoordMgr manager = new MultiCubeCoordMgr(cubes);
        BasicDataCube.DataType datatype = cubes[0].datatype();
        if (datatype != BasicDataCube.DataType.BIT && datatype != BasicDataCube.DataType.BYTE
            && datatype != BasicDataCube.DataType.SHORT && datatype != BasicDataCube.DataType.INT
            && datatype != BasicDataCube.DataType.FLOAT && datatype != BasicDataCube.DataType.DOUBLE) {
            throw new IllegalArgumentException(
                name + " must be bit, byte, short, int, float or double, "
                    + "but was datatype " + datatype
            );
        }
        return manager;
    }

    /**
     * Maps the option to whether in-range values are the ones accepted; any other integer throws.
     */
    private static boolean passInRange(int option, String name) {
        switch (option) {
            case DISTANCE_PASS_TRUE:
                return true;
            case DISTANCE_PASS_FALSE:
                return false;
            default:
                throw new IllegalArgumentException(
                    name + " must be DISTANCE_PASS_TRUE(" + DISTANCE_PASS_TRUE
                        + ") or DISTANCE_PASS_FALSE(" + DISTANCE_PASS_FALSE
                        + "), but was " + option
                );
        }
    }

    /**
     * Only the listed boxed types pass, so a Long or other Number throws; infinities are allowed
     * and act as open bounds, while NaN throws because no comparison against it holds.
     */
    private static double constantValue(Object value, String name) {
        double result;
        if (value instanceof Boolean b) {
            result = b ? 1.0d : 0.0d;
        } else if (value instanceof Byte || value instanceof Short
            || value instanceof Integer || value instanceof Float
            || value instanceof Double) {
            result = ((Number) value).doubleValue();
        } else {
            throw new IllegalArgumentException(
                name + " must be a Boolean, Byte, Short, Integer, Float or "
                    + "Double, but was " + value.getClass().getName()
            );
        }
        if (Double.isNaN(result)) {
            throw new IllegalArgumentException(name + " must not be NaN");
        }
        return result;
    }

    /**
     * Each type is widened to double; BIT becomes 1.0 or 0.0, matching how a Boolean bound is
     * converted.
     */
    private static double valueAt(BasicDataCube cube, int voxel) {
        switch (cube.datatype()) {
            case BIT:
                return cube.getBit(voxel) ? 1.0d : 0.0d;
            case BYTE:
                return cube.getByte(voxel);
            case SHORT:
                return cube.getShort(voxel);
            case INT:
                return cube.getInt(voxel);
            case FLOAT:
                return cube.getFloat(voxel);
            case DOUBLE:
                return cube.getDouble(voxel);
            default:
                throw new IllegalStateException(
                    "not supported: " + cube.datatype()
                );
        }
    }

    private record Range(boolean hasMinimum, double minimum,
                         boolean hasMaximum, double maximum,
                         boolean passInRange) {
        boolean accepts(double value) {
            boolean inRange = (!hasMinimum || value >= minimum)
                && (!hasMaximum || value < maximum);
            // With minimum 1 and maximum 5, the value 5 is out of range, so DISTANCE_PASS_TRUE
            // rejects it and DISTANCE_PASS_FALSE accepts it.
            return inRange == passInRange;
        }
    }

    /**
     * Collects path voxels by global coordinate into BIT cubes keyed by grid position, creating
     * each cube the first time the path enters it.
     */
    private static final class Line {
        private final byte level;
        private final BasicDataCube.Resolution resolution;
        private final int tick;
        private final Map<MultiCubeCoordMgr.CubeKey, BasicDataCube> cubes =
            new LinkedHashMap<>();

        Line(BasicDataCube prototype) {
            level = prototype.level();
            resolution = prototype.resolution();
            tick = prototype.tickCount();
        }

        void set(long x, long y, long z) {
            // Floor division and floor modulo place negative coordinates correctly; with tick 4, x
            // = -1 falls in column -1 at local position 3.
            int col = (int) Math.floorDiv(x, tick);
            int row = (int) Math.floorDiv(y, tick);
            int floor = (int) Math.floorDiv(z, tick);
            // The LinkedHashMap keeps cubes in the order the path first reaches them, and each new
            // cube starts with every bit false.
            BasicDataCube cube = cubes.computeIfAbsent(
                new MultiCubeCoordMgr.CubeKey(col, row, floor),
                key -> new BasicDataCube(
                    level, key.col(), key.row(), key.floor(),
                    BasicDataCube.DataType.BIT, resolution, null,
                    Boolean.FALSE
                )
            );
            cube.setBit(Math.floorMod(x, tick), Math.floorMod(y, tick),
                Math.floorMod(z, tick), true);
        }

        /**
         * Returns the touched cubes in that first-reached order; the array holds only cubes the
         * path entered.
         */
        BasicDataCube[] cubes() {
            return cubes.values().toArray(new BasicDataCube[0]);
        }
    }
}
