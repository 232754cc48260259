package com.belriza.operator;

import com.belriza.operator.BasicDataCube.DataType;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Focal (moving-window) statistics: for every voxel, a statistic over the voxel itself and its
 * in-window neighbours.
 *
 * <p>Neighbours outside a cube are looked up in the neighbouring input cube of the same kind; a
 * neighbouring cube that is not in the input array is skipped, as are sentinel voxels.
 *
 * <p>Output datatypes:
 * <ul>
 *   <li>{@link #mean}, {@link #standardDeviation} and {@link #variance} always return DOUBLE.</li>
 *   <li>{@link #count} always returns INT.</li>
 *   <li>The other statistics keep the input datatype while the results fit it, move to FLOAT or
 *       DOUBLE for fractional results, and widen to a larger type when the results do not fit.</li>
 * </ul>
 * BIT and other non-numeric cubes are rejected with an {@link IllegalArgumentException}.
 *
 * <p>All methods are static. The input cube array is never modified; each result cube keeps its source
 * level and location.
 */
public final class VoxelOpFocal {

    private VoxelOpFocal() {}

    /**
     * Focal mean: the mean of each voxel's window. Always DOUBLE.
     *
     * @param cubes         input cubes; may be empty; numeric data; never modified
     * @param neighbor      in-window connectivity; never null
     * @param distance      window reach; 1 or more
     * @return per-cube result in the same order as {@code cubes}; never null, same length
     * @throws NullPointerException if {@code cubes}, {@code cubes[i]}, or {@code neighbor} is null
     * @throws IllegalArgumentException if {@code distance < 1} or a cube's datatype is not numeric
     * @throws ArithmeticException if a voxel is NaN or infinite, or a mean is not a finite double
     */
    public static BasicDataCube[] mean(BasicDataCube[] cubes, Neighbor neighbor, int distance) {
        return focalEach(Stat.MEAN, cubes, neighbor, distance);
    }

    /**
     * Focal sum: the sum of each voxel's window. Keeps the input datatype while the sums fit it.
     *
     * @param cubes         input cubes; may be empty; numeric data; never modified
     * @param neighbor      in-window connectivity; never null
     * @param distance      window reach; 1 or more
     * @return per-cube result in the same order as {@code cubes}; never null, same length
     * @throws NullPointerException if {@code cubes}, {@code cubes[i]}, or {@code neighbor} is null
     * @throws IllegalArgumentException if {@code distance < 1} or a cube's datatype is not numeric
     * @throws ArithmeticException if a voxel is NaN or infinite, or a sum is not a finite double
     */
    public static BasicDataCube[] sum(BasicDataCube[] cubes, Neighbor neighbor, int distance) {
        return focalEach(Stat.SUM, cubes, neighbor, distance);
    }

    /**
     * Focal minimum: the smallest value in each voxel's window. Keeps the input datatype.
     *
     * @param cubes         input cubes; may be empty; numeric data; never modified
     * @param neighbor      in-window connectivity; never null
     * @param distance      window reach; 1 or more
     * @return per-cube result in the same order as {@code cubes}; never null, same length
     * @throws NullPointerException if {@code cubes}, {@code cubes[i]}, or {@code neighbor} is null
     * @throws IllegalArgumentException if {@code distance < 1} or a cube's datatype is not numeric
     * @throws ArithmeticException if a voxel is NaN or infinite
     */
    public static BasicDataCube[] min(BasicDataCube[] cubes, Neighbor neighbor, int distance) {
        return focalEach(Stat.MIN, cubes, neighbor, distance);
    }

    /**
     * Focal maximum: the largest value in each voxel's window. Keeps the input datatype.
     *
     * @param cubes         input cubes; may be empty; numeric data; never modified
     * @param neighbor      in-window connectivity; never null
     * @param distance      window reach; 1 or more
     * @return per-cube result in the same order as {@code cubes}; never null, same length
     * @throws NullPointerException if {@code cubes}, {@code cubes[i]}, or {@code neighbor} is null
     * @throws IllegalArgumentException if {@code distance < 1} or a cube's datatype is not numeric
     * @throws ArithmeticException if a voxel is NaN or infinite
     */
    public static BasicDataCube[] max(BasicDataCube[] cubes, Neighbor neighbor, int distance) {
        return focalEach(Stat.MAX, cubes, neighbor, distance);
    }

    /**
     * Focal standard deviation of each voxel's window. Always DOUBLE.
     *
     * @param cubes         input cubes; may be empty; numeric data; never modified
     * @param neighbor      in-window connectivity; never null
     * @param distance      window reach; 1 or more
     * @return per-cube result in the same order as {@code cubes}; never null, same length
     * @throws NullPointerException if {@code cubes}, {@code cubes[i]}, or {@code neighbor} is null
     * @throws IllegalArgumentException if {@code distance < 1} or a cube's datatype is not numeric
     * @throws ArithmeticException if a voxel is NaN or infinite, or a result is not a finite double
     */
    public static BasicDataCube[] standardDeviation(BasicDataCube[] cubes, Neighbor neighbor, int distance) {
        return focalEach(Stat.STANDARD_DEVIATION, cubes, neighbor, distance);
    }

    /**
     * Focal variance of each voxel's window. Always DOUBLE.
     *
     * @param cubes         input cubes; may be empty; numeric data; never modified
     * @param neighbor      in-window connectivity; never null
     * @param distance      window reach; 1 or more
     * @return per-cube result in the same order as {@code cubes}; never null, same length
     * @throws NullPointerException if {@code cubes}, {@code cubes[i]}, or {@code neighbor} is null
     * @throws IllegalArgumentException if {@code distance < 1} or a cube's datatype is not numeric
     * @throws ArithmeticException if a voxel is NaN or infinite, or a result is not a finite double
     */
    public static BasicDataCube[] variance(BasicDataCube[] cubes, Neighbor neighbor, int distance) {
        return focalEach(Stat.VARIANCE, cubes, neighbor, distance);
    }

    /**
     * Focal majority: the value occurring most often in each voxel's window. Keeps the input datatype.
     *
     * @param cubes         input cubes; may be empty; numeric data; never modified
     * @param neighbor      in-window connectivity; never null
     * @param distance      window reach; 1 or more
     * @return per-cube result in the same order as {@code cubes}; never null, same length
     * @throws NullPointerException if {@code cubes}, {@code cubes[i]}, or {@code neighbor} is null
     * @throws IllegalArgumentException if {@code distance < 1} or a cube's datatype is not numeric
     * @throws ArithmeticException if a voxel is NaN or infinite
     */
    public static BasicDataCube[] majority(BasicDataCube[] cubes, Neighbor neighbor, int distance) {
        return focalEach(Stat.MAJORITY, cubes, neighbor, distance);
    }

    /**
     * Focal median: the median of each voxel's window. Keeps the input datatype while the results are
     * whole and fit it.
     *
     * @param cubes         input cubes; may be empty; numeric data; never modified
     * @param neighbor      in-window connectivity; never null
     * @param distance      window reach; 1 or more
     * @return per-cube result in the same order as {@code cubes}; never null, same length
     * @throws NullPointerException if {@code cubes}, {@code cubes[i]}, or {@code neighbor} is null
     * @throws IllegalArgumentException if {@code distance < 1} or a cube's datatype is not numeric
     * @throws ArithmeticException if a voxel is NaN or infinite
     */
    public static BasicDataCube[] median(BasicDataCube[] cubes, Neighbor neighbor, int distance) {
        return focalEach(Stat.MEDIAN, cubes, neighbor, distance);
    }

    /**
     * Focal count: how many values lie in the half-open range {@code [minNumber, maxNumber)} within
     * each voxel's window — 0 where none do. Always INT.
     *
     * <p>{@code null} for either bound means unbounded on that side.
     *
     * @param cubes         input cubes; may be empty; numeric data; never modified
     * @param neighbor      in-window connectivity; never null
     * @param distance      window reach; 1 or more
     * @param minNumber     inclusive lower bound (a Byte, Short, Integer, Float, or Double), or null
     *                      for no lower bound
     * @param maxNumber     exclusive upper bound (a Byte, Short, Integer, Float, or Double), or null
     *                      for no upper bound
     * @return per-cube result in the same order as {@code cubes}; never null, same length
     * @throws NullPointerException if {@code cubes}, {@code cubes[i]}, or {@code neighbor} is null
     * @throws IllegalArgumentException if {@code distance < 1}, if a bound is non-null and not
     *         Byte/Short/Integer/Float/Double (or is NaN), if both bounds are given and
     *         {@code minNumber >= maxNumber}, or if a cube's datatype is not numeric
     * @throws ArithmeticException if a voxel is NaN or infinite
     */
    public static BasicDataCube[] count(BasicDataCube[] cubes, Neighbor neighbor, int distance,
                                        Object minNumber, Object maxNumber) {
        // A null bound becomes an infinity, so the one comparison in countOf covers bounded and
        // unbounded sides alike; e.g. minNumber 2 with maxNumber null counts every value of 2 or
        // more.
        boolean hasMin = minNumber != null;
        boolean hasMax = maxNumber != null;
        double min = hasMin ? boundValue(minNumber, "minNumber") : Double.NEGATIVE_INFINITY;
        double max = hasMax ? boundValue(maxNumber, "maxNumber") : Double.POSITIVE_INFINITY;
        // Checked only when both bounds are given; equal bounds such as [5, 5) would count nothing
        // and are rejected too.
        if (hasMin && hasMax && min >= max) {
            throw new IllegalArgumentException(
                    "minNumber must be less than maxNumber, but was " + min + " and " + max);
        }
        return focalEach(Stat.count(min, max), cubes, neighbor, distance);
    }

    /**
     * Computes one statistic for every cube, grouped by {@link Kind}: each group shares one
     * {@link MultiCubeCoordMgr} (so neighbour lookups inside the group resolve to the group's own
     * cubes) and one window offset list. Result positions follow the input order.
     */
    private static BasicDataCube[] focalEach(Stat stat, BasicDataCube[] cubes,
                                             Neighbor neighbor, int distance) {
        Objects.requireNonNull(cubes, "cubes must not be null");
        requireWindow(neighbor, distance);
        // Insertion order keeps groups in the order their first cube appears; results are placed
        // by input index, so this order only decides which group is computed first.
        Map<Kind, List<Integer>> groups = new LinkedHashMap<>();
        // Every cube is validated before any statistic is computed, so a bad cube late in the
        // array fails before any work is done.
        for (int i = 0; i < cubes.length; i++) {
            String name = "cubes[" + i + "]";
            Objects.requireNonNull(cubes[i], name + " must not be null");
            requireNumeric(cubes[i], name);
            groups.computeIfAbsent(Kind.of(cubes[i]), k -> new ArrayList<>()).add(i);
        }
        BasicDataCube[] result = new BasicDataCube[cubes.length];
        for (List<Integer> group : groups.values()) {
            BasicDataCube[] groupCubes = new BasicDataCube[group.size()];
            for (int g = 0; g < groupCubes.length; g++) {
                groupCubes[g] = cubes[group.get(g)];
            }
            // The manager holds only this group's cubes, so a neighbour lookup never lands in a
            // cube of another level, resolution or datatype; such a neighbour counts as absent.
            MultiCubeCoordMgr mgr = new MultiCubeCoordMgr(groupCubes);
            // All cubes of a group share level, resolution and datatype, so the window built from
            // the first cube serves each of them.
            Window window = windowOf(groupCubes[0], neighbor, distance);
            for (int i : group) {
                result[i] = focal(stat, cubes[i], mgr, window);
            }
        }
        return result;
    }

    /**
     * One cube's focal statistic. Gathers every window, computes the statistic and tracks the observed
     * range and whether every result is whole; then picks the output datatype (the statistic's fixed
     * type, or the input type made fractional and {@linkplain #promote promoted} as needed) and writes
     * the results. A result that is not a finite double is an {@link ArithmeticException}.
     */
    private static BasicDataCube focal(Stat stat, BasicDataCube src, MultiCubeCoordMgr mgr,
                                       Window window) {
        DataType srcType = src.datatype();
        int ts = src.tickCount();
        int size = src.voxelCount();

        // Results stay doubles until every window is seen, because the output datatype depends on
        // the range and wholeness of all of them.
        double[] centers = new double[size];
        // The centre plus one slot per window offset is the most a window can hold.
        double[] values = new double[window.size() + 1];
        // Both bounds start at 0, so the tracked range always includes 0; 0 fits every type, so
        // this never forces a wider one. With no non-empty window the range stays [0, 0] and the
        // input type is kept.
        double observedMin = 0, observedMax = 0;
        boolean allIntegral = true;
        for (int x = 0; x < ts; x++) {
            for (int y = 0; y < ts; y++) {
                for (int z = 0; z < ts; z++) {
                    int index = src.index(x, y, z);
                    int n = gather(src, srcType, mgr, window, x, y, z, index, values);
                    if (n == 0) {
                        // Empty windows store the statistic's marker (NaN for all but count, which
                        // stores 0) and stay out of the range and wholeness tracking.
                        centers[index] = stat.emptyWindow();
                        continue;
                    }
                    double r = stat.of(values, n);
                    // Checked here because promote and write assume finite values; e.g. a DOUBLE
                    // sum of two values near Double.MAX_VALUE is infinite.
                    if (!Double.isFinite(r)) {
                        throw new ArithmeticException(stat.label() + " overflows double at voxel "
                                + index + " of " + at(src) + ": " + r);
                    }
                    centers[index] = r;
                    if (r < observedMin) {
                        observedMin = r;
                    }
                    if (r > observedMax) {
                        observedMax = r;
                    }
                    // One fractional result makes the whole cube fractional; e.g. a single BYTE
                    // median of 2.5 moves the output to FLOAT.
                    if (allIntegral && r != Math.rint(r)) {
                        allIntegral = false;
                    }
                }
            }
        }

        // Cubes with block code 'S' carry sentinels; for a statistic that marks empty windows, the
        // output then carries its own sentinel, which its datatype must leave room for.
        boolean ownSentinel = src.dataBlockCode() == 'S' && stat.marksEmpty();
        // Mean, standard deviation, variance and count ignore the observed range. Otherwise, e.g.,
        // whole BYTE sums reaching 300 promote to SHORT, and an INT median of 2.5 goes to DOUBLE.
        DataType dstType = stat.fixedType() != null ? stat.fixedType()
                : promote(allIntegral ? srcType : fractionalType(srcType), observedMin, observedMax, ownSentinel);
        // Without ownSentinel there is no output sentinel, and a NaN centre is written as 0 below.
        Object fill = ownSentinel ? sentinelFor(dstType) : null;
        // The sentinel is picked after the datatype so it matches it; Integer.MAX_VALUE and the
        // smaller integer maxima survive the round trip through double exactly.
        double fillValue = fill == null ? 0 : ((Number) fill).doubleValue();
        BasicDataCube dst = emptyLike(src, dstType, fill);
        for (int i = 0; i < size; i++) {
            // NaN cannot be stored in the integer types, so marked voxels are written as the
            // numeric sentinel instead.
            write(dst, dstType, i, Double.isNaN(centers[i]) ? fillValue : centers[i]);
        }
        return dst;
    }

    /**
     * Collects the in-window values of the voxel at ({@code x},{@code y},{@code z}) — the centre
     * voxel itself first, then each neighbour, looked up in the neighbouring cube where it lies outside
     * {@code src}. Sentinel voxels and neighbours in absent cubes are skipped. Values are written to
     * {@code out}.
     *
     * @return the number of values written — 0 when the window holds no value
     */
    private static int gather(BasicDataCube src, DataType srcType, MultiCubeCoordMgr mgr,
                              Window window, int x, int y, int z, int index, double[] out) {
        int ts = src.tickCount();
        int n = 0;
        // A sentinel centre contributes no value, but its neighbours still do, so such a voxel can
        // still get a result from its surroundings.
        if (!src.isSentinel(index)) {
            out[n++] = valueAt(src, srcType, index);
        }
        for (int i = 0; i < window.size(); i++) {
            int nx = x + window.dx[i], ny = y + window.dy[i], nz = z + window.dz[i];
            BasicDataCube cube;
            int nIndex;
            // The precomputed linear delta is valid only inside src, so any coordinate past an
            // edge is resolved through the neighbouring cube instead.
            if (nx < 0 || nx >= ts || ny < 0 || ny >= ts || nz < 0 || nz >= ts) {
                // floorDiv gives the cube offset and floorMod the coordinate inside it; e.g. with
                // tickCount 16, nx = -1 gives offset -1 and x 15, and nx = 17 gives offset 1 and x
                // 1.
                cube = mgr.neighborCube(src, Math.floorDiv(nx, ts),
                        Math.floorDiv(ny, ts), Math.floorDiv(nz, ts));
                if (cube == null) {
                    continue;
                }
                nIndex = cube.index(Math.floorMod(nx, ts), Math.floorMod(ny, ts), Math.floorMod(nz, ts));
            } else {
                cube = src;
                // Equals src.index(nx, ny, nz) under the x*xStride + y*yStride + z layout that
                // windowOf builds the deltas from.
                nIndex = index + window.delta[i];
            }
            if (cube.isSentinel(nIndex)) {
                continue;
            }
            // Neighbour cubes come from the same group and share srcType, so reading them with it
            // matches their data.
            out[n++] = valueAt(cube, srcType, nIndex);
        }
        return n;
    }

    /**
     * The {@linkplain #count} statistic of one window: the number of values in
     * {@code [minNumber, maxNumber)}.
     */
    private static double countOf(double[] values, int n, double minNumber, double maxNumber) {
        int inRange = 0;
        for (int i = 0; i < n; i++) {
            // Half-open: with [1, 3) the values 1 and 2.5 count but 3 does not. Infinite bounds
            // let every finite value through.
            if (values[i] >= minNumber && values[i] < maxNumber) inRange++;
        }
        return inRange;
    }

    /**
     * The first type, starting from {@code start}, that {@linkplain #fits holds} {@code [min, max]},
     * widening BYTE→SHORT→INT→DOUBLE and FLOAT→DOUBLE.
     */
    private static DataType promote(DataType start, double min, double max, boolean markEmpty) {
        DataType t = start;
        // Terminates because DOUBLE always fits; each step widens by one size, e.g. BYTE with max
        // 40000 goes BYTE to SHORT to INT.
        while (!fits(t, min, max, markEmpty)) {
            switch (t) {
                case BYTE:
                    t = DataType.SHORT;
                    break;
                case SHORT:
                    t = DataType.INT;
                    break;
                case INT:
                case FLOAT:
                    t = DataType.DOUBLE;
                    break;
                default:
                    throw new IllegalStateException("cannot promote " + t);
            }
        }
        return t;
    }

    /**
     * The type for fractional results: BYTE and SHORT become FLOAT, INT becomes DOUBLE, any other
     * type stays as it is.
     */
    private static DataType fractionalType(DataType t) {
        // FLOAT holds every BYTE and SHORT value exactly; INT goes to DOUBLE because float's
        // 24-bit significand cannot hold every int, e.g. 16777217.
        switch (t) {
            case BYTE:
            case SHORT:
                return DataType.FLOAT;
            case INT:
                return DataType.DOUBLE;
            default:
                return t;
        }
    }

    /**
     * Does {@code type} hold every value in {@code [min, max]}? With {@code markEmpty} the maximum of
     * an integer type is kept free for the sentinel.
     */
    private static boolean fits(DataType t, double min, double max, boolean markEmpty) {
        switch (t) {
            case BYTE:
                // With markEmpty the maximum is reserved for the sentinel: a BYTE result of
                // exactly 127 then fails and moves to SHORT.
                return min >= Byte.MIN_VALUE && below(max, Byte.MAX_VALUE, markEmpty);
            case SHORT:
                return min >= Short.MIN_VALUE && below(max, Short.MAX_VALUE, markEmpty);
            case INT:
                return min >= Integer.MIN_VALUE && below(max, Integer.MAX_VALUE, markEmpty);
            case FLOAT:
                // FLOAT and DOUBLE reserve no value, since their sentinel is NaN. A finite double
                // beyond Float.MAX_VALUE would become infinite as a float, hence the range check.
                return min >= -Float.MAX_VALUE && max <= Float.MAX_VALUE;
            case DOUBLE:
                return true;
            default:
                return false;
        }
    }

    /** {@code value <= bound}, or {@code value < bound} when {@code exclusive}. */
    private static boolean below(double value, double bound, boolean exclusive) {
        return exclusive ? value < bound : value <= bound;
    }

    /** The window's offsets in (dx,dy,dz) and linear-index-delta form. */
    private static Window windowOf(BasicDataCube cube, Neighbor neighbor, int distance) {
        IntBuffer offsets = NeighborOffsetTable.getInstance().get(neighbor, distance);
        // The table holds flat (dx, dy, dz) triples, so the offset count is a third of the limit.
        int n = offsets.limit() / 3;
        int[] dx = new int[n];
        int[] dy = new int[n];
        int[] dz = new int[n];
        int[] delta = new int[n];
        for (int i = 0; i < n; i++) {
            dx[i] = offsets.get(3 * i);
            dy[i] = offsets.get(3 * i + 1);
            dz[i] = offsets.get(3 * i + 2);
            // e.g. offset (1, 0, -1) with xStride 256 and yStride 16 gives delta 255.
            delta[i] = dx[i] * cube.xStride() + dy[i] * cube.yStride() + dz[i];
        }
        return new Window(dx, dy, dz, delta);
    }

    /**
     * Reads a numeric voxel as a double. NaN and infinite values are rejected with an
     * {@link ArithmeticException}.
     */
    private static double valueAt(BasicDataCube cube, DataType type, int index) {
        double v;
        switch (type) {
            case BYTE:
                v = cube.getByte(index);
                break;
            case SHORT:
                v = cube.getShort(index);
                break;
            case INT:
                v = cube.getInt(index);
                break;
            case FLOAT:
                v = cube.getFloat(index);
                break;
            case DOUBLE:
                v = cube.getDouble(index);
                break;
            default:
                throw new IllegalStateException("not a numeric type: " + type);
        }
        // NaN is the in-memory marker for an empty window, so an input NaN would be
        // indistinguishable from one. Sentinel voxels never reach here, since gather checks
        // isSentinel first.
        if (Double.isNaN(v)) {
            throw new ArithmeticException("voxel " + index + " of " + at(cube)
                    + " is NaN, which cannot be a value");
        }
        if (Double.isInfinite(v)) {
            throw new ArithmeticException("voxel " + index + " of " + at(cube)
                    + " is " + v + ", which does not fit in double");
        }
        return v;
    }

    /**
     * Writes a double into an output voxel according to the datatype; the integer types truncate
     * toward zero.
     */
    private static void write(BasicDataCube cube, DataType type, int index, double v) {
        // Values reaching an integer type are whole and in range, because focal chose the type
        // from the observed results, so these casts lose nothing.
        switch (type) {
            case BYTE:
                cube.setByte(index, (byte) v);
                break;
            case SHORT:
                cube.setShort(index, (short) v);
                break;
            case INT:
                cube.setInt(index, (int) v);
                break;
            case FLOAT:
                cube.setFloat(index, (float) v);
                break;
            case DOUBLE:
                cube.setDouble(index, v);
                break;
            default:
                throw new IllegalStateException("cannot write " + type);
        }
    }

    /** Human-readable coordinates for error messages. */
    private static String at(BasicDataCube cube) {
        return "cube (col " + cube.col() + ", row " + cube.row()
                + ", floor " + cube.floor() + ")";
    }

    /** Rejects cubes whose datatype is not byte, short, int, float or double. */
    private static void requireNumeric(BasicDataCube cube, String name) {
        DataType type = cube.datatype();
        if (type != DataType.BYTE && type != DataType.SHORT
                && type != DataType.INT && type != DataType.FLOAT
                && type != DataType.DOUBLE) {
            throw new IllegalArgumentException(name + " must be byte, short, int, float or double"
                    + ", but was datatype " + type);
        }
    }

    /** Rejects a null neighbor or a distance below 1. */
    private static void requireWindow(Neighbor neighbor, int distance) {
        Objects.requireNonNull(neighbor, "neighbor must not be null");
        if (distance < 1) {
            throw new IllegalArgumentException("distance must be 1 or more, but was " + distance);
        }
    }

    /** {@linkplain #count} bound: a numeric wrapper → double; NaN is rejected. */
    private static double boundValue(Object bound, String name) {
        // Long and other Number types are rejected, e.g. a Long 5 fails here even though its value
        // would convert.
        if (!(bound instanceof Byte) && !(bound instanceof Short) && !(bound instanceof Integer)
                && !(bound instanceof Float) && !(bound instanceof Double)) {
            throw new IllegalArgumentException(name + " must be a Byte, Short, Integer, Float or Double"
                    + ", but was " + bound.getClass().getName());
        }
        // A Float bound widens to its exact double value, e.g. 0.1f becomes 0.10000000149011612,
        // so a DOUBLE voxel of 0.1 lies below a minNumber of 0.1f and is not counted.
        double v = ((Number) bound).doubleValue();
        if (Double.isNaN(v)) {
            throw new IllegalArgumentException(name + " must not be NaN");
        }
        return v;
    }

    /**
     * The output sentinel for a datatype: the type's maximum value for BYTE, SHORT and INT, NaN for
     * FLOAT and DOUBLE.
     */
    private static Object sentinelFor(DataType type) {
        switch (type) {
            case BYTE:
                // The type maxima: the values fits keeps free when markEmpty is set.
                return Byte.MAX_VALUE;
            case SHORT:
                return Short.MAX_VALUE;
            case INT:
                return Integer.MAX_VALUE;
            case FLOAT:
                return Float.NaN;
            case DOUBLE:
                return Double.NaN;
            default:
                throw new IllegalStateException("cannot make a sentinel for " + type);
        }
    }

    /**
     * A new output cube with the source's level, location and resolution, the chosen datatype and the
     * given sentinel (or null for none).
     */
    private static BasicDataCube emptyLike(BasicDataCube src, DataType dstType, Object sentinel) {
        return new BasicDataCube(src.level(), src.col(), src.row(), src.floor(),
                dstType, src.resolution(), sentinel, null);
    }

    /** Reduces the first {@code n} values of a window to one statistic. */
    @FunctionalInterface
    private interface Reducer {
        double of(double[] values, int n);
    }

    /**
     * One focal statistic.
     *
     * @param label       the operation name, for error messages
     * @param fixedType   a fixed output datatype, or null to follow the input (promoting as needed)
     * @param emptyWindow the value recorded for a window with no values, or NaN to mark such a voxel
     *                    with the output cube's sentinel ({@link #marksEmpty})
     * @param reducer     computes the statistic
     */
    private record Stat(String label, DataType fixedType, double emptyWindow, Reducer reducer) {

        static final Stat MEAN = new Stat("mean", DataType.DOUBLE, Double.NaN,
                Statistics::mean);
        static final Stat SUM = new Stat("sum", null, Double.NaN, Statistics::sum);
        static final Stat MIN = new Stat("min", null, Double.NaN, Statistics::min);
        static final Stat MAX = new Stat("max", null, Double.NaN, Statistics::max);
        static final Stat STANDARD_DEVIATION = new Stat("standardDeviation", DataType.DOUBLE, Double.NaN,
                Statistics::standardDeviation);
        static final Stat VARIANCE = new Stat("variance", DataType.DOUBLE, Double.NaN,
                Statistics::variance);
        static final Stat MAJORITY = new Stat("majority", null, Double.NaN, Statistics::majority);
        static final Stat MEDIAN = new Stat("median", null, Double.NaN, Statistics::median);

        /** A focal count; a window with no values counts 0. */
        static Stat count(double minNumber, double maxNumber) {
            // emptyWindow 0.0 is not NaN, so count never marks empty windows and its INT output
            // carries no sentinel; a count is at most the window size plus one.
            return new Stat("count", DataType.INT, 0.0,
                    (v, n) -> countOf(v, n, minNumber, maxNumber));
        }

        /** Are windows with no values marked with the output sentinel? */
        boolean marksEmpty() {
            return Double.isNaN(emptyWindow);
        }

        double of(double[] values, int n) {
            return reducer.of(values, n);
        }
    }

    /** Groups cubes by level, resolution and datatype. */
    private record Kind(byte level, byte resolution, byte datatype) {

        static Kind of(BasicDataCube cube) {
            return new Kind(cube.level(), cube.resolutionByte(), cube.datatypeByte());
        }
    }

    /**
     * A window's offsets: the (dx,dy,dz) deltas locate a neighbour relative to the centre voxel, and
     * the linear-index deltas address it within the centre's own cube.
     */
    private record Window(int[] dx, int[] dy, int[] dz, int[] delta) {

        /** The number of offsets. */
        int size() {
            return dx.length;
        }
    }
}
