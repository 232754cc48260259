package com.belriza.operator;

import com.belriza.operator.MultiCubeCoordMgr.CubeKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 3D earthwork extraction over cube sets: a <b>ground formation</b> and a <b>road</b> (alignment +
 * vertical profile + cross-section with side slopes).
 *
 * <p>Each op scans every voxel column of the terrain and compares the existing ground top to a
 * design surface. Where the ground is <i>above</i> the design surface it produces a <b>cut</b>
 * (the removed material); where it is <i>below</i> it produces a <b>fill</b> (the fill voxels).
 * The result carries:
 * <ul>
 *   <li><b>cut_eq / fill_eq</b> plus their voxel counts and volumes (m³) — one cube per input
 *       cube, same order as the input.</li>
 *   <li><b>result</b> — the original cubes plus the fill added and the cut subtracted (one cube per
 *       input cube, same order, reusing the input cube where it is untouched).</li>
 *   <li><b>shadow_res</b> — the surface of the edited ground.</li>
 * </ul>
 * The first cube must be a {@link BasicDataCube.DataType#BIT bit} cube.
 */
public final class VoxelOpEarthwork {

    private VoxelOpEarthwork() {
    }

    // =================================================================================================
    // 1) ground formation: flat platform at a fixed height + side slopes.
    // =================================================================================================

    /**
     * Level the ground at a fixed height inside a polygon site; outside it, build side slopes of
     * {@code degree} that end where they meet the ground or exceed the maximum slope length.
     *
     * @param cubes          bit site cubes (one level / datatype)
     * @param polygon        2-D site polygon, each vertex {@code [cubesIndex, localX, localY]}
     * @param degree         slope angle in degrees, {@code 0 < degree < 90}
     * @param maxSlopeLength maximum length of one slope side
     * @return {@code [cut_n, cut_v, cut_eq, fill_n, fill_v, fill_eq, result, shadow_res]}
     */
    public static Object[] earthworkGround(BasicDataCube[] cubes, int[][] polygon, int degree, int maxSlopeLength) {
        requireBitCubes(cubes);
        MultiCubeCoordMgr mgr = indexBitCubes(cubes);
        int tick = mgr.tickCount();
        if (!(degree > 0 && degree < 90)) {
            throw new IllegalArgumentException("degree must satisfy 0 < degree < 90, but was " + degree);
        }
        if (maxSlopeLength <= 0) {
            throw new IllegalArgumentException("maxSlopeLength must be positive, but was " + maxSlopeLength);
        }
        double[][] poly = toGlobalPolygon(cubes, polygon, tick);
        double[] px = poly[0];
        double[] py = poly[1];
        Terrain terrain = buildTerrain(cubes, mgr);

        // design surface: a flat platform at the average ground height inside the site, with side
        // slopes outside it.
        long sum = 0;
        long cnt = 0;
        for (int[] col : terrain.columns) {
            int c = col[0];
            int r = col[1];
            long key = packColRow(c, r);
            int minZ = terrain.boundsMap.get(key)[0];
            int[] h = terrain.heightMap.get(key);
            for (int lx = 0; lx < tick; lx++) {
                for (int ly = 0; ly < tick; ly++) {
                    int z = h[lx * tick + ly];
                    // A column with no set bit reports minZ - 1. Skipping it keeps empty columns
                    // from pulling the platform height down.
                    if (z < minZ) {
                        continue;
                    }
                    if (isInsidePolygon((double) c * tick + lx + 0.5, (double) r * tick + ly + 0.5, px, py)) {
                        sum += z;
                        cnt++;
                    }
                }
            }
        }
        // Without a covered, non-empty column there is no height to average, and dividing by cnt
        // would fail.
        if (cnt == 0) {
            throw new IllegalArgumentException("polygon must cover at least one column with existing terrain");
        }
        // The average is rounded to whole voxels. For example, heights 10, 11 and 11 give 32 / 3 =
        // 10.67, so the platform is at 11.
        final int baseZ = (int) Math.round((double) sum / cnt);
        // Rise per unit run: 45° gives 1.0, 30° about 0.577.
        final double slope = Math.tan(Math.toRadians(degree));

        return applyDesign(cubes, terrain, (x, y, gz) -> {
            if (isInsidePolygon(x, y, px, py)) {
                return design(SITE, baseZ);
            }
            // Distance in voxel units from the site edge, used as the slope run.
            double d = distanceToPolygonBoundary(x, y, px, py);
            return slopeDesign(d, gz, baseZ, slope, maxSlopeLength);
        });
    }

    // =================================================================================================
    // 2) road: alignment + vertical profile + cross-section, side slopes, daylight beyond.
    // =================================================================================================

    /**
     * Build a road along an alignment: flat across the road body, side slopes of {@code degree}
     * that end where they meet the ground or exceed the maximum slope length.
     *
     * @param cubes          bit site cubes (one level / datatype)
     * @param ep             start and end point, each {@code [cubesIndex, x, y, floor]}
     * @param trace          intermediate control points, each {@code [cubesIndex, x, y, floor, radius]};
     *                       {@code radius > 0} gives a horizontal circular curve at that corner.
     *                       Must not be null; empty for a single segment. Elevation interpolates
     *                       linearly along the centreline
     * @param mainWidth      road width; half of it lies on each side of the centreline
     * @param degree         side slope angle in degrees, {@code 0 < degree < 90}
     * @param maxSlopeRange  maximum length of one side slope
     * @return {@code [cut_n, cut_v, cut_eq, fill_n, fill_v, fill_eq, result, shadow_res]}
     */
    public static Object[] earthworkRoad(BasicDataCube[] cubes, int[][] ep, int[][] trace,
                                         int mainWidth, int degree, int maxSlopeRange) {
        requireBitCubes(cubes);
        MultiCubeCoordMgr mgr = indexBitCubes(cubes);
        int tick = mgr.tickCount();
        if (mainWidth <= 0) {
            throw new IllegalArgumentException("width must be positive, but was " + mainWidth);
        }
        if (!(degree > 0 && degree < 90)) {
            throw new IllegalArgumentException("degree must satisfy 0 < degree < 90, but was " + degree);
        }
        if (maxSlopeRange <= 0) {
            throw new IllegalArgumentException("maxSlopeLength must be positive, but was " + maxSlopeRange);
        }
        Alignment align = buildAlignment(toControlPoints(cubes, ep, trace, tick));
        Terrain terrain = buildTerrain(cubes, mgr);
        final double halfWidth = mainWidth / 2.0;
        final double slope = Math.tan(Math.toRadians(degree));

        return applyDesign(cubes, terrain, (x, y, gz) -> {
            double[] np = align.nearest(x, y);
            final double d = np[0];
            // The design height is rounded to whole voxels at the station of the nearest
            // centreline point.
            int dz = (int) Math.round(align.profileZ(np[1]));
            // For example, mainWidth 5 gives halfWidth 2.5, so the road body covers offsets up to
            // 2.5 voxels from the centreline.
            if (d <= halfWidth) {
                return design(SITE, dz);
            }
            // Slope offsets are measured from the road edge, not the centreline.
            return slopeDesign(d - halfWidth, gz, dz, slope, maxSlopeRange);
        });
    }

    // =================================================================================================
    // result assembly shared by both operators.
    // =================================================================================================

    // design is packed as (kind << 32 | z) to keep the per-voxel design allocation-free.
    private static final int SITE = 0;
    private static final int SLOPE = 1;    // side slope: design at the slope grade
    private static final int DAYLIGHT = 2; // side slope met the ground — keep the ground
    private static final int BEYOND = 3;   // beyond the maximum slope length — keep the ground

    private static long design(int kind, int z) {
        // The z value is masked so a negative height does not spread sign bits into the kind.
        // design(SLOPE, -3) is 0x1_FFFFFFFD; kindOf gives 1 and zOf gives -3.
        return ((long) kind << 32) | (z & 0xFFFFFFFFL);
    }

    private static int kindOf(long design) {
        // An unsigned shift, so the kind comes back as 0..3 whatever the sign of z.
        return (int) (design >>> 32);
    }

    private static int zOf(long design) {
        return (int) design;
    }

    private static final class Terrain {
        final int tick;
        final Map<CubeKey, Integer> idOf;
        final List<int[]> columns;
        final Map<Long, int[]> heightMap;
        final Map<Long, int[]> boundsMap;

        Terrain(int tick, Map<CubeKey, Integer> idOf, List<int[]> columns,
                Map<Long, int[]> heightMap, Map<Long, int[]> boundsMap) {
            this.tick = tick;
            this.idOf = idOf;
            this.columns = columns;
            this.heightMap = heightMap;
            this.boundsMap = boundsMap;
        }
    }

    /**
     * Index the cubes and, per (col, row) column, record its voxel z bounds {@code {minZ, maxZ}}
     * and the existing ground top of every voxel column.
     */
    private static Terrain buildTerrain(BasicDataCube[] cubes, MultiCubeCoordMgr mgr) {
        int tick = mgr.tickCount();
        // Maps each cube key to its input index. If two input cubes share a key, the later index
        // wins.
        Map<CubeKey, Integer> idOf = new HashMap<>(cubes.length * 2);
        for (int i = 0; i < cubes.length; i++) {
            idOf.put(MultiCubeCoordMgr.keyOf(cubes[i]), i);
        }

        List<int[]> columns = distinctColumns(mgr);
        Map<Long, int[]> heightMap = new HashMap<>(columns.size() * 2);
        Map<Long, int[]> boundsMap = new HashMap<>(columns.size() * 2);
        // every terrain column has its own bounds.
        for (int[] col : columns) {
            int c = col[0];
            int r = col[1];
            long key = packColRow(c, r);
            int[] bounds = columnBounds(mgr, c, r);
            boundsMap.put(key, bounds);
            // existing ground top per voxel column — scan down from the top floor.
            int[] h = new int[tick * tick];
            for (int lx = 0; lx < tick; lx++) {
                for (int ly = 0; ly < tick; ly++) {
                    h[lx * tick + ly] = existingHeight(mgr, c, r, lx, ly, tick, bounds);
                }
            }
            heightMap.put(key, h);
        }
        return new Terrain(tick, idOf, columns, heightMap, boundsMap);
    }

    /**
     * Walk every terrain voxel column, ask the design function for its target ground height, set
     * the cut band {@code (dz, gz]} and fill band {@code (gz, dz]} bits, and sum the voxel
     * volumes. All per-cube results use the cube order of the input.
     */
    private static Object[] applyDesign(BasicDataCube[] cubes, Terrain terrain, DesignFn design) {
        int tick = terrain.tick;
        Map<CubeKey, Integer> idOf = terrain.idOf;

        // per-cube targets: result gets fill added / cut removed, cut and fill hold the removed /
        // placed voxels.
        BasicDataCube[] cutT = new BasicDataCube[cubes.length];
        BasicDataCube[] fillT = new BasicDataCube[cubes.length];
        BasicDataCube[] resT = new BasicDataCube[cubes.length];
        for (int i = 0; i < cubes.length; i++) {
            cutT[i] = emptyLike(cubes[i]);
            fillT[i] = emptyLike(cubes[i]);
            // Edits go to a copy, so the input cubes are never written. identityWhereUnchanged
            // later swaps untouched copies back.
            resT[i] = copyOf(cubes[i]);
        }

        int cutN = 0;
        int fillN = 0;
        double cutV = 0.0;
        double fillV = 0.0;
        // Volumes use the first cube's level for every cube.
        byte level = cubes[0].level();
        List<int[]> heightsList = new ArrayList<>(terrain.columns.size());
        List<byte[]> kindsList = new ArrayList<>(terrain.columns.size());

        for (int[] col : terrain.columns) {
            int c = col[0];
            int r = col[1];
            long key = packColRow(c, r);
            int[] bounds = terrain.boundsMap.get(key);
            int minZ = bounds[0];
            int maxZ = bounds[1];
            int[] h = terrain.heightMap.get(key);
            int[] heights = new int[tick * tick];
            byte[] kinds = new byte[tick * tick];
            heightsList.add(heights);
            kindsList.add(kinds);
            int colCut = 0;
            int colFill = 0;
            for (int lx = 0; lx < tick; lx++) {
                for (int ly = 0; ly < tick; ly++) {
                    int gz = h[lx * tick + ly];
                    // Samples the voxel centre (+0.5). Polygon vertices lie on voxel corners, so a
                    // column counts as inside only when its centre is.
                    long dz = design.design((double) c * tick + lx + 0.5, (double) r * tick + ly + 0.5, gz);
                    int dzi = zOf(dz);
                    kinds[lx * tick + ly] = (byte) kindOf(dz);
                    // heights holds the edited ground top, not the raw design z; surfaceOf reads
                    // it as the new height.
                    heights[lx * tick + ly] = gz; // default: ground kept
                    // DAYLIGHT and BEYOND return the ground height, so they always stop here with
                    // no cut or fill. Their kind is still recorded for surfaceOf.
                    if (dzi == gz) {
                        continue;
                    }
                    // Clamps the design height into this column's cubes. A design below minZ cuts
                    // only down to minZ + 1, or leaves an empty column (gz = minZ - 1) as it is; a
                    // design above maxZ fills only up to maxZ.
                    int under = Math.max(Math.min(minZ, gz), Math.min(maxZ, dzi));
                    heights[lx * tick + ly] = under;
                    if (gz > under) {
                        // cut: remove ground from under+1 .. gz
                        for (int z = under + 1; z <= gz; z++) {
                            // a floor with no cube in this column is neither cut nor counted
                            if (setBitGlobal(idOf, cutT, c, r, z, tick, lx, ly, true)) {
                                colCut++;
                            }
                            setBitGlobal(idOf, resT, c, r, z, tick, lx, ly, false);
                        }
                    } else if (gz < under) {
                        // fill: build ground from gz+1 .. under
                        for (int z = Math.max(gz + 1, minZ); z <= under; z++) {
                            if (setBitGlobal(idOf, fillT, c, r, z, tick, lx, ly, true)) {
                                colFill++;
                            }
                            setBitGlobal(idOf, resT, c, r, z, tick, lx, ly, true);
                        }
                    }
                }
            }
            // Voxel volume depends only on the row's latitude, so one value serves the whole
            // column.
            double vv = voxelVolume(level, r, tick);
            cutN += colCut;
            fillN += colFill;
            cutV += colCut * vv;
            fillV += colFill * vv;
        }

        // result reuses the input cube reference wherever it is bit-identical (zero copy).
        BasicDataCube[] result = identityWhereUnchanged(cubes, resT);
        // shadow_res: surface of the edited ground.
        BasicDataCube[] shadowRes = surfaceOf(cubes, terrain, heightsList, kindsList);
        return new Object[]{cutN, cutV, cutT, fillN, fillV, fillT, result, shadowRes};
    }

    /**
     * Volume in m³ of one voxel in row {@code r}: the cell is {@code 36×2^-level} degrees, split
     * into {@code tick} voxels per side (longitude shrinks by {@code cos(lat)}), and height is
     * {@code LEVEL0_HEIGHT_M×2^-level} metres split into {@code tick} slabs.
     */
    static double voxelVolume(int level, int r, int tick) {
        double cellDeg = LEVEL0_DEG / Math.pow(2.0, level);
        // Latitude at the row centre. At level 0 (36° cells), row 2 gives 2.5·36 - 90 = 0°, so cos
        // = 1.
        double colLat = (r + 0.5) * cellDeg - 90.0;
        double mPerCellLat = cellDeg / tick * M_PER_DEG_LAT;
        double mPerCellLon = mPerCellLat * Math.cos(Math.toRadians(colLat));
        // The vertical slab halves with each level, like the horizontal cell.
        double zSlabM = LEVEL0_HEIGHT_M / Math.pow(2.0, level) / tick;
        return mPerCellLon * mPerCellLat * zSlabM;
    }

    /**
     * Surface of the edited terrain: for every site or slope voxel column, its top voxel, the wall
     * down to any neighbour column at least two voxels lower, and the wall of a higher neighbour
     * beyond the slope range. Bits are set in fresh cubes; only cubes that get a bit are returned.
     */
    private static BasicDataCube[] surfaceOf(BasicDataCube[] cubes, Terrain terrain,
                                             List<int[]> heightsList, List<byte[]> kindsList) {
        int tick = terrain.tick;
        List<int[]> columns = terrain.columns;
        Map<Long, Integer> colIndex = new HashMap<>(columns.size() * 2);
        for (int i = 0; i < columns.size(); i++) {
            colIndex.put(packColRow(columns.get(i)[0], columns.get(i)[1]), i);
        }
        BasicDataCube[] shadow = new BasicDataCube[cubes.length];
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int i = 0; i < columns.size(); i++) {
            int c = columns.get(i)[0];
            int r = columns.get(i)[1];
            int minZ = terrain.boundsMap.get(packColRow(c, r))[0];
            int[] gz = heightsList.get(i);
            byte[] kind = kindsList.get(i);
            for (int lx = 0; lx < tick; lx++) {
                for (int ly = 0; ly < tick; ly++) {
                    byte k = kind[lx * tick + ly];
                    // Only site and slope columns carry their own surface; the other kinds appear
                    // only as walls next to them.
                    if (k != SITE && k != SLOPE) {
                        continue;
                    }
                    int g = gz[lx * tick + ly];
                    // top voxel of the edited ground, if inside the column's cubes.
                    if (g >= minZ) {
                        markRange(cubes, terrain, shadow, c, r, lx, ly, g, g);
                    }
                    for (int[] dir : dirs) {
                        int nx = lx + dir[0];
                        int ny = ly + dir[1];
                        // floorDiv and floorMod carry a step across the column edge: nx = -1 goes
                        // to column c - 1 at local tick - 1, and nx = tick goes to column c + 1 at
                        // local 0.
                        int nc = c + Math.floorDiv(nx, tick);
                        int nr = r + Math.floorDiv(ny, tick);
                        Integer n = colIndex.get(packColRow(nc, nr));
                        if (n == null) {
                            continue;
                        }
                        int nlx = Math.floorMod(nx, tick);
                        int nly = Math.floorMod(ny, tick);
                        int ng = heightsList.get(n)[nlx * tick + nly];
                        // A drop of one voxel leaves the two tops adjacent with nothing between
                        // them. For example, g = 10 and ng = 7 mark a wall at 8..9.
                        if (g - ng >= 2) {
                            // wall of the drop from g-1 down to ng+1.
                            int wallFrom = Math.max(ng + 1, minZ);
                            markRange(cubes, terrain, shadow, c, r, lx, ly, wallFrom, g - 1);
                        }
                        // a higher neighbour beyond the slope range walls down to this column.
                        if (kindsList.get(n)[nlx * tick + nly] == BEYOND && ng > g) {
                            markRange(cubes, terrain, shadow, nc, nr, nlx, nly, g + 1, ng);
                        }
                    }
                }
            }
        }
        List<BasicDataCube> out = new ArrayList<>();
        // Unlike cut_eq, fill_eq and result, shadow_res keeps only cubes that received a bit. Its
        // length and order need not match the input.
        for (BasicDataCube b : shadow) {
            if (b != null) {
                out.add(b);
            }
        }
        return out.toArray(new BasicDataCube[0]);
    }

    private static void markRange(BasicDataCube[] cubes, Terrain terrain, BasicDataCube[] shadow,
                                  int col, int row, int lx, int ly, int zFrom, int zTo) {
        int tick = terrain.tick;
        for (int z = zFrom; z <= zTo; z++) {
            CubeKey key = new CubeKey(col, row, Math.floorDiv(z, tick));
            Integer idx = terrain.idOf.get(key);
            if (idx == null) {
                continue;
            }
            if (shadow[idx] == null) {
                shadow[idx] = emptyLike(cubes[idx]);
            }
            shadow[idx].setBit(lx, ly, Math.floorMod(z, tick), true);
        }
    }

    @FunctionalInterface
    private interface DesignFn {
        long design(double x, double y, int groundZ);
    }

    // =================================================================================================
    // shared geometry helpers.
    // =================================================================================================

    /** Convert polygon vertices {@code [cubesIndex, localX, localY]} to global (x, y) doubles. */
    private static double[][] toGlobalPolygon(BasicDataCube[] cubes, int[][] polygon, int tick) {
        // Fewer than 3 vertices enclose no area.
        if (polygon == null || polygon.length < 3) {
            throw new IllegalArgumentException("polygon must have at least 3 points, but was "
                    + (polygon == null ? "null" : polygon.length));
        }
        double[] px = new double[polygon.length];
        double[] py = new double[polygon.length];
        for (int i = 0; i < polygon.length; i++) {
            int[] p = polygon[i];
            if (p == null || p.length != 3) {
                throw new IllegalArgumentException("polygon[" + i + "] must be [cubesIndex, x, y], but was "
                        + (p == null ? "null" : "length " + p.length));
            }
            int ci = p[0];
            if (ci < 0 || ci >= cubes.length) {
                throw new IllegalArgumentException("polygon[" + i + "] cubesIndex out of range: " + ci);
            }
            int lx = p[1];
            int ly = p[2];
            if (lx < 0 || lx >= tick || ly < 0 || ly >= tick) {
                throw new IllegalArgumentException(
                        "polygon[" + i + "] local coordinate out of range: (" + lx + ", " + ly + ")");
            }
            BasicDataCube cube = cubes[ci];
            // Vertices sit on voxel corners (no +0.5), unlike the sampled centres.
            px[i] = (double) cube.col() * tick + lx;
            py[i] = (double) cube.row() * tick + ly;
        }
        return new double[][]{px, py};
    }

    /** Ray-casting point-in-polygon test. */
    private static boolean isInsidePolygon(double x, double y, double[] px, double[] py) {
        boolean inside = false;
        int n = px.length;
        // Starting j at the last vertex closes the polygon with the last-to-first edge.
        int j = n - 1;
        for (int i = 0; i < n; i++) {
            // Horizontal edges never satisfy the first test, so the division below never divides
            // by zero.
            if ((py[i] > y) != (py[j] > y)
                    && x < (px[j] - px[i]) * (y - py[i]) / (py[j] - py[i]) + px[i]) {
                inside = !inside;
            }
            j = i;
        }
        return inside;
    }

    /** Distance from a point to the polygon boundary. */
    private static double distanceToPolygonBoundary(double x, double y, double[] px, double[] py) {
        double best = Double.MAX_VALUE;
        int n = px.length;
        int j = n - 1;
        for (int i = 0; i < n; i++) {
            double d = distanceToSegment(x, y, px[j], py[j], px[i], py[i]);
            if (d < best) {
                best = d;
            }
            j = i;
        }
        return best;
    }

    private static double distanceToSegment(double x, double y, double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double len2 = dx * dx + dy * dy;
        // A zero-length segment reduces to the distance to its single point.
        double t = len2 == 0 ? 0 : ((x - x1) * dx + (y - y1) * dy) / len2;
        // Clamping t keeps the nearest point on the segment rather than on its extended line.
        t = Math.max(0, Math.min(1, t));
        double ox = x1 + t * dx;
        double oy = y1 + t * dy;
        double ex = x - ox;
        double ey = y - oy;
        return Math.sqrt(ex * ex + ey * ey);
    }

    /**
     * Side-slope design at horizontal offset {@code dist} from the edge: a side slope of
     * {@code slope} (rise/run) from {@code edgeZ} towards the ground. Returns DAYLIGHT (ground kept)
     * once the slope has met the ground, SLOPE (slope grade) while the slope length stays within
     * {@code maxRange}, else BEYOND (ground kept).
     */
    private static long slopeDesign(double dist, int gz, int edgeZ, double slope, int maxRange) {
        double dVert = dist * slope;
        // Ground below the edge means an embankment whose grade falls away from the edge; ground
        // above means a cut whose grade rises.
        boolean fill = gz < edgeZ;
        double grade = fill ? edgeZ - dVert : edgeZ + dVert;
        // the grade already met/passed the ground.
        if (fill ? grade <= gz : grade >= gz) {
            return design(DAYLIGHT, gz);
        }
        // within the maximum slope length: length of a slope of rise dVert and run dist.
        long range = Math.round(Math.sqrt(dist * dist + dVert * dVert));
        if (range <= maxRange) {
            return design(SLOPE, (int) Math.round(grade));
        }
        // beyond the slope end: ground kept.
        return design(BEYOND, gz);
    }

    // =================================================================================================
    // alignment: control-point polyline (break points, corner arcs optional) + linear vertical profile.
    // =================================================================================================

    /** Measured alignment: flattened centreline segments, cumulative stations, profile break points. */
    private static final class Alignment {
        // each segment: {type(0 line,1 arc), data...}
        //   line: type0, x0, y0, x1, y1, 0, 0, station0, length
        //   arc : type1, cx, cy, R, a0, cross, sweep, station0, length
        final double[][] segments;
        // cumulative stations of the control points along the centreline.
        final double[] stations;
        final double[] elevations;

        Alignment(double[][] segments, double[] stations, double[] elevations) {
            this.segments = segments;
            this.stations = stations;
            this.elevations = elevations;
        }

        /** Nearest flattened-centreline point: {@code {distance, station}}. */
        double[] nearest(double x, double y) {
            double best = Double.MAX_VALUE;
            double bestStation = 0;
            for (double[] s : segments) {
                double dist;
                double station;
                if (s[0] == 0) {
                    double dx = s[3] - s[1];
                    double dy = s[4] - s[2];
                    double len2 = dx * dx + dy * dy;
                    double t = len2 == 0 ? 0
                            : Math.max(0, Math.min(1, ((x - s[1]) * dx + (y - s[2]) * dy) / len2));
                    double ex = x - (s[1] + t * dx);
                    double ey = y - (s[2] + t * dy);
                    dist = Math.sqrt(ex * ex + ey * ey);
                    station = s[7] + t * s[8];
                } else {
                    double dx = x - s[1];
                    double dy = y - s[2];
                    double rad = Math.sqrt(dx * dx + dy * dy);
                    double ang = Math.atan2(dy, dx);
                    // Normalises the swept angle from a0 in the arc's turn direction (s[5] = ±1)
                    // to [0, 2π). Java's % keeps the sign, so PI2 is added and % taken again. For
                    // example, cross -1 and ang - a0 = 0.5 gives -0.5, which becomes 5.78.
                    double sw = (s[5] * (ang - s[4]) % PI2 + PI2) % PI2;
                    if (sw <= s[6]) {
                        dist = Math.abs(rad - s[3]);
                        // Arc station is the entry station plus R times the swept angle.
                        station = s[7] + s[3] * sw;
                    } else { // beyond the arc ends: nearest end point
                        double endA = s[4] + s[5] * s[6];
                        double d0 = Math.hypot(x - (s[1] + s[3] * Math.cos(s[4])),
                                y - (s[2] + s[3] * Math.sin(s[4])));
                        double d1 = Math.hypot(x - (s[1] + s[3] * Math.cos(endA)),
                                y - (s[2] + s[3] * Math.sin(endA)));
                        if (d0 <= d1) {
                            dist = d0;
                            station = s[7];
                        } else {
                            dist = d1;
                            station = s[7] + s[8];
                        }
                    }
                }
                // A strict comparison keeps the earlier segment, and so the lower station, on
                // ties.
                if (dist < best) {
                    best = dist;
                    bestStation = station;
                }
            }
            return new double[]{best, bestStation};
        }

        /** Design elevation along the vertical profile: linear between control points. */
        double profileZ(double station) {
            // Stations before the start or past the end keep the end elevations, so the profile is
            // flat beyond the ends.
            if (station <= stations[0]) {
                return elevations[0];
            }
            for (int i = 1; i < stations.length; i++) {
                if (station <= stations[i]) {
                    double span = stations[i] - stations[i - 1];
                    // Equal stations, left after sorting, give the later point's elevation.
                    if (span <= 0) {
                        return elevations[i];
                    }
                    double f = (station - stations[i - 1]) / span;
                    return elevations[i - 1] + f * (elevations[i] - elevations[i - 1]);
                }
            }
            return elevations[elevations.length - 1];
        }

    }

    /** Corners turning by less than this stay a plain break point; larger ones get a circular arc. */
    private static final double MIN_CURVE_ANGLE = Math.toRadians(10.0);
    /** Metres per degree of latitude. */
    private static final double M_PER_DEG_LAT = 111319.4667;
    /** Degrees covered by one cell at level 0. */
    private static final double LEVEL0_DEG = 36.0;
    /** Vertical metres covered by one cell at level 0. */
    private static final double LEVEL0_HEIGHT_M = 4_007_500.8;
    private static final double PI2 = 2 * Math.PI;

    /** Build the alignment: tangent runs joined by tangent-to-tangent circular arcs. */
    private static Alignment buildAlignment(double[][] ip) {
        // n is always at least 2, because toControlPoints always adds both end points.
        int n = ip.length;
        // tangent runs between consecutive points and the turn geometry at the interior points.
        double[] tangent = new double[n - 1];
        double[][] dir = new double[n - 1][];
        for (int i = 0; i < n - 1; i++) {
            double dx = ip[i + 1][0] - ip[i][0];
            double dy = ip[i + 1][1] - ip[i][1];
            tangent[i] = Math.sqrt(dx * dx + dy * dy);
            // A zero-length run has no direction to normalise, and no tangent for a curve.
            if (tangent[i] == 0) {
                throw new IllegalArgumentException(
                        "consecutive control points must differ in xy (index " + i + " and " + (i + 1) + ")");
            }
            dir[i] = new double[]{dx / tangent[i], dy / tangent[i]};
        }
        // d[i] = distance from the corner point to the tangent point on each side (0 = no curve).
        double[] angle = new double[n];
        double[] side = new double[n];
        double[] d = new double[n];
        for (int i = 1; i < n - 1; i++) {
            double[] u = dir[i - 1];
            double[] v = dir[i];
            // Clamps the dot product, since rounding can push it just past ±1 and acos would
            // return NaN.
            angle[i] = Math.acos(Math.max(-1, Math.min(1, u[0] * v[0] + u[1] * v[1])));
            // turn direction in the xy plane:
            // +1 = left / counter-clockwise curve, -1 = right / clockwise curve, 0 = collinear.
            side[i] = Math.signum(u[0] * v[1] - u[1] * v[0]);
            double radius = ip[i][3];
            // A curve needs a radius, a turn over MIN_CURVE_ANGLE and a definite side; otherwise d
            // stays 0 and the corner is a kink.
            if (radius > 0 && angle[i] > MIN_CURVE_ANGLE && side[i] != 0) {
                // Tangent length T = R·tan(Δ/2). For example, R = 10 and a 90° turn give T = 10.
                d[i] = radius * Math.tan(angle[i] / 2.0);
            }
        }
        for (int i = 0; i < n - 1; i++) {
            // Both corners of a run take their tangent length out of it. A run of 15 with two 90°
            // curves of R = 10 needs 20 and is rejected.
            if (d[i] + d[i + 1] > tangent[i]) {
                throw new IllegalArgumentException("curve does not fit between control points "
                        + i + " and " + (i + 1) + " (tangent lengths " + d[i] + " + " + d[i + 1] + " > " + tangent[i] + ")");
            }
        }

        // walk the alignment: straights between arc entry/exit, arcs at the tangent-to-tangent points.
        List<double[]> segs = new ArrayList<>();
        double[] sta = new double[n];
        double[] elev = new double[n];
        double station = 0;
        double px = ip[0][0];
        double py = ip[0][1];
        elev[0] = ip[0][2];
        for (int i = 1; i < n - 1; i++) {
            double[] u = dir[i - 1];
            // Entry tangent point: back from the corner along the incoming direction by d.
            double ax = ip[i][0] - u[0] * d[i];
            double ay = ip[i][1] - u[1] * d[i];
            station = addLine(segs, px, py, ax, ay, station);
            elev[i] = ip[i][2];
            if (d[i] == 0) {
                // collinear or no radius: a plain break point (kink) at the IP.
                sta[i] = station;
                px = ip[i][0];
                py = ip[i][1];
            } else {
                // A curved corner's station is taken at entry plus the tangent length d, not along
                // the arc. On sharp turns d exceeds the arc length: R = 10 and a 170° turn give d
                // ≈ 114 but arc ≈ 29.7. So sta[i] can lie past the stations that follow.
                sta[i] = station + d[i];
                double radius = ip[i][3];
                double s = side[i];
                // centre on the concave side, start angle measured from the tangent point.
                double cx = ax - s * u[1] * radius;
                double cy = ay + s * u[0] * radius;
                double a0 = Math.atan2(ay - cy, ax - cx);
                double arcLength = radius * angle[i];
                segs.add(new double[]{1, cx, cy, radius, a0, s, angle[i], station, arcLength});
                station += arcLength;
                px = ip[i][0] + dir[i][0] * d[i]; // exit tangent point = corner point + d·dir
                py = ip[i][1] + dir[i][1] * d[i];
            }
        }
        // The final straight runs to the end point, and its end station is the end point's
        // station.
        sta[n - 1] = addLine(segs, px, py, ip[n - 1][0], ip[n - 1][1], station);
        elev[n - 1] = ip[n - 1][2];
        for (int i = 1; i < sta.length; i++) {
            // Needed because of the curved-corner stations above; profileZ walks stations in order
            // and assumes they never decrease.
            sta[i] = Math.max(sta[i], sta[i - 1]); // keep stations sorted
        }
        return new Alignment(segs.toArray(new double[0][]), sta, elev);
    }

    private static double addLine(List<double[]> segs, double x0, double y0, double x1, double y1, double station) {
        double len = Math.hypot(x1 - x0, y1 - y0);
        // A zero-length straight, such as two arcs meeting exactly, adds no segment and leaves the
        // station unchanged.
        if (len > 0) {
            segs.add(new double[]{0, x0, y0, x1, y1, 0, 0, station, len});
        }
        return station + len;
    }

    /**
     * Normalise the road corridor into alignment control points (global x, y, z, r): start,
     * intermediate points, end.
     */
    private static double[][] toControlPoints(BasicDataCube[] cubes, int[][] ep, int[][] ips, int tick) {
        if (ep == null || ep.length != 2) {
            throw new IllegalArgumentException("bp_ep must have exactly 2 points, but was "
                    + (ep == null ? "null" : ep.length));
        }
        if (ips == null) {
            throw new IllegalArgumentException("ips must not be null");
        }
        double[][] out = new double[ips.length + 2][];
        out[0] = toGlobalPoint(cubes, ep[0], 4, "bp_ep[0]", tick);
        for (int i = 0; i < ips.length; i++) {
            out[i + 1] = toGlobalPoint(cubes, ips[i], 5, "ips[" + i + "]", tick);
        }
        out[out.length - 1] = toGlobalPoint(cubes, ep[1], 4, "bp_ep[1]", tick);
        return out;
    }

    /** Convert one point record to a global point {@code {x, y, z, radius}}; radius 0 = plain break. */
    private static double[] toGlobalPoint(BasicDataCube[] cubes, int[] p, int expectedLen, String name, int tick) {
        if (p == null || p.length != expectedLen) {
            throw new IllegalArgumentException(name + " must have " + expectedLen + " values, but was "
                    + (p == null ? "null" : "length " + p.length));
        }
        int ci = p[0];
        if (ci < 0 || ci >= cubes.length) {
            throw new IllegalArgumentException(name + " cubesIndex out of range: " + ci);
        }
        int lx = p[1];
        int ly = p[2];
        if (lx < 0 || lx >= tick || ly < 0 || ly >= tick) {
            throw new IllegalArgumentException(name + " local coordinate out of range: (" + lx + ", " + ly + ")");
        }
        // Only intermediate points carry a radius; start and end points are plain breaks.
        int radius = expectedLen == 5 ? p[4] : 0;
        if (radius < 0) {
            throw new IllegalArgumentException(name + " radius must not be negative, but was " + radius);
        }
        BasicDataCube c = cubes[ci];
        // Elevation is the cube's floor base plus p[3] voxels: floor 2, tick 16 and p[3] = 5 give
        // 37.
        return new double[]{(double) c.col() * tick + lx, (double) c.row() * tick + ly,
                (double) c.floor() * tick + p[3], radius};
    }

    // =================================================================================================
    // shared terrain + cube helpers.
    // =================================================================================================

    /**
     * Ground top = the highest set bit in the voxel column, scanning the floors from the top down.
     * When no bit is set, one below the column's lowest voxel ({@code bounds[0] - 1}).
     */
    private static int existingHeight(MultiCubeCoordMgr mgr, int col, int row, int lx, int ly, int tick,
                                      int[] bounds) {
        // The first set bit from the top wins, so any overhang counts as the ground top.
        for (int floor = mgr.maxFloor(); floor >= mgr.minFloor(); floor--) {
            BasicDataCube cube = mgr.cube(col, row, floor);
            if (cube == null) {
                continue;
            }
            for (int lz = tick - 1; lz >= 0; lz--) {
                if (cube.getBit(lx, ly, lz)) {
                    return floor * tick + lz;
                }
            }
        }
        // minZ - 1 means the column is empty; callers test z < minZ for that.
        return bounds[0] - 1;
    }

    private static boolean setBitGlobal(Map<CubeKey, Integer> idOf, BasicDataCube[] targets, int col, int row, int gz, int tick,
                                     int lx, int ly, boolean value) {
        int floor = Math.floorDiv(gz, tick);
        int lz = Math.floorMod(gz, tick);
        Integer idx = idOf.get(new CubeKey(col, row, floor));
        if (idx == null) {
            // Heights on a floor with no cube in this column are skipped; false tells the caller.
            return false; // no cube at that floor — nothing to set
        }
        targets[idx].setBit(lx, ly, lz, value);
        return true;
    }

    private static List<int[]> distinctColumns(MultiCubeCoordMgr mgr) {
        Set<Long> seen = new HashSet<>();
        List<int[]> columns = new ArrayList<>();
        for (CubeKey key : mgr.keys()) {
            // One entry per (col, row), in the order mgr.keys() first yields it.
            if (seen.add(packColRow(key.col(), key.row()))) {
                columns.add(new int[]{key.col(), key.row()});
            }
        }
        return columns;
    }

    /** Voxel z bounds {@code {minZ, maxZ}} of the cubes present in one (col, row). */
    private static int[] columnBounds(MultiCubeCoordMgr mgr, int col, int row) {
        int minF = Integer.MAX_VALUE;
        int maxF = Integer.MIN_VALUE;
        for (int floor = mgr.minFloor(); floor <= mgr.maxFloor(); floor++) {
            if (mgr.hasCube(col, row, floor)) {
                minF = Math.min(minF, floor);
                maxF = Math.max(maxF, floor);
            }
        }
        int tick = mgr.tickCount();
        // Floors 1..2 with tick 16 give {16, 47}. Columns come from existing cube keys, so at
        // least one floor is always found.
        return new int[]{minF * tick, (maxF + 1) * tick - 1};
    }

    private static long packColRow(int col, int row) {
        // Same packing as design(). The row is masked so negative rows cannot corrupt the column
        // half of the key.
        return ((long) col << 32) | (row & 0xFFFFFFFFL);
    }

    private static void requireBitCubes(BasicDataCube[] cubes) {
        if (cubes == null || cubes.length == 0) {
            throw new IllegalArgumentException("cubes cube array must not be null or empty");
        }
    }

    /** Build the coordinate manager and require the first cube to be a bit cube. */
    private static MultiCubeCoordMgr indexBitCubes(BasicDataCube[] cubes) {
        MultiCubeCoordMgr mgr = new MultiCubeCoordMgr(cubes);
        if (cubes[0].datatype() != BasicDataCube.DataType.BIT) {
            throw new IllegalArgumentException("cubes must be bit (datatype "
                    + BasicDataCube.DataType.BIT + "), but was datatype " + cubes[0].datatype());
        }
        return mgr;
    }

    /** Per cube: the input reference when bit-identical to the edited copy, else the edited cube. */
    private static BasicDataCube[] identityWhereUnchanged(BasicDataCube[] cubes, BasicDataCube[] edited) {
        BasicDataCube[] result = new BasicDataCube[cubes.length];
        for (int i = 0; i < cubes.length; i++) {
            // Compares only voxel contents; matching cubes return the input reference itself.
            result[i] = Arrays.equals(cubes[i].voxelValues(), edited[i].voxelValues()) ? cubes[i] : edited[i];
        }
        return result;
    }

    private static BasicDataCube copyOf(BasicDataCube cube) {
        BasicDataCube copy = new BasicDataCube(cube.level(), cube.col(), cube.row(), cube.floor(),
                cube.datatype(), cube.resolution(), cube.sentinelObj(), null);
        // Copies only the first voxelValuesSize entries.
        System.arraycopy(cube.voxelValues(), 0, copy.voxelValues(), 0, cube.voxelValuesSize());
        return copy;
    }

    private static BasicDataCube emptyLike(BasicDataCube cube) {
        return new BasicDataCube(cube.level(), cube.col(), cube.row(), cube.floor(),
                cube.datatype(), cube.resolution(), cube.sentinelObj(), null);
    }
}
