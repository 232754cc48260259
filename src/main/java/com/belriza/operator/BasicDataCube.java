package com.belriza.operator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;

/**
 * BDC (Basic Data Cube) file format reader and writer.
 * <p>
 * Each cube covers a 3D voxel space subdivided into 64x64x64 or
 * 128x128x128 voxels depending on the {@link Resolution} specified.
 * BIT voxels are packed one bit per voxel; other datatypes use their full byte size.
 * <p>
 * A BDC file consists of a 29-byte header followed by a sentinel value and voxel data.
 * <p>
 * Supported datatypes: {@link DataType#BIT}, {@link DataType#BYTE}, {@link DataType#SHORT},
 * {@link DataType#INT}, {@link DataType#FLOAT}, {@link DataType#DOUBLE},
 * {@link DataType#VECTOR2}, {@link DataType#VECTOR3}, {@link DataType#VECTOR4}.
 *
 */
public final class BasicDataCube {

    private static final byte[] MAGIC = "bcube".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] VERSION = new byte[]{1, 0};
    private static final byte DATABLOCK_CODE_S = 'S';
    private static final byte DATABLOCK_CODE_V = 'V';
    private static final int SENTINEL_OFFSET = 29;

    /* ------------------ fields ------------------ */
    private final byte[] magic;
    private final byte[] version;
    private final byte level;
    private final int col;
    private final int row;
    private final int floor;
    private final short dataBlockCount;
    private final int dataBlockOffset;
    private final byte dataBlockCode;
    private final DataType datatype;
    private final Resolution resolution;
    private final byte[] sentinel;
    // Backing array of byteBuffer; returned uncopied by voxelValues().
    private final byte[] voxelValues;

    private final int dataCubeSize;
    private final int voxelValuesSize;
    private final int sentinelSize;
    private final int voxelCount;
    private final int xStride;
    private final int yStride;
    private final Object sentinelObj;
    // Little-endian view over voxelValues.
    private final ByteBuffer byteBuffer;
    /* ------------------ end fields ------------------ */

    /* ------------------ begin constructors/factories ------------------ */

    /**
     * Constructs a BasicDataCube by reading a BDC file from the given path.
     *
     * @param filePath the filesystem path of the BDC file
     * @throws IOException if an I/O error occurs while reading the file
     */
    public BasicDataCube(String filePath) throws IOException {
        this(Files.readAllBytes(Path.of(filePath)));
    }

    /**
     * Constructs a BasicDataCube by parsing the given BDC binary.
     *
     * <p><b>Contract:</b></p>
     * <ul>
     *   <li><b>Precondition:</b> bdcBinary != null.</li>
     *   <li><b>Postcondition:</b> All fields are initialized from bdcBinary.</li>
     *   <li><b>Error Condition:</b> throws NullPointerException if bdcBinary == null.</li>
     *   <li><b>Error Condition:</b> throws IllegalArgumentException if bdcBinary does not contain a valid, complete BDC binary.</li>
     * </ul>
     *
     * @param bdcBinary the raw BDC binary data
     */
    public BasicDataCube(byte[] bdcBinary) {
        Objects.requireNonNull(bdcBinary, "Invalid BDC: bdcBinary is null.");
        if (bdcBinary.length < SENTINEL_OFFSET) {
            throw new IllegalArgumentException("Invalid BDC: bdcBinary is small.");
        }
        final ByteBuffer bb = ByteBuffer.wrap(bdcBinary).order(ByteOrder.LITTLE_ENDIAN);
        this.magic = new byte[5];
        bb.get(this.magic, 0, this.magic.length);
        if (!Arrays.equals(this.magic, MAGIC)) {
            throw new IllegalArgumentException("Invalid BDC magic: [" + HexFormat.ofDelimiter(" ").formatHex(this.magic) + "]");
        }
        this.version = new byte[2];
        bb.get(this.version, 0, this.version.length);
        if (!Arrays.equals(this.version, VERSION)) {
            throw new IllegalArgumentException("Invalid BDC version: [" + HexFormat.ofDelimiter(" ").formatHex(this.version) + "]");
        }
        this.level = bb.get();
        if (this.level < 0) {
            throw new IllegalArgumentException("Invalid BDC level: " + this.level);
        }
        this.col = bb.getInt();
        if (this.col < 0) {
            throw new IllegalArgumentException("Invalid BDC col: " + this.col);
        }
        this.row = bb.getInt();
        if (this.row < 0) {
            throw new IllegalArgumentException("Invalid BDC row: " + this.row);
        }
        this.floor = bb.getInt();
        this.dataBlockCount = bb.getShort();
        if (this.dataBlockCount != 1) {
            throw new IllegalArgumentException("Invalid BDC dataBlockCount: " + this.dataBlockCount);
        }
        this.dataBlockOffset = bb.getInt();
        if (this.dataBlockOffset != 0) {
            throw new IllegalArgumentException("Invalid BDC dataBlockOffset: " + this.dataBlockOffset);
        }
        this.dataBlockCode = bb.get();
        if (this.dataBlockCode != DATABLOCK_CODE_S && this.dataBlockCode != DATABLOCK_CODE_V) {
            throw new IllegalArgumentException("Invalid BDC dataBlockCode: " + this.dataBlockCode);
        }
        this.datatype = DataType.fromCode(bb.get());
        this.resolution = Resolution.fromCode(bb.get());

        this.sentinelSize = this.datatype.byteSize();
        this.yStride = this.resolution.tickCount();
        this.xStride = this.yStride * this.yStride;
        this.voxelCount = this.yStride * this.yStride * this.yStride;
        if (this.datatype.isBitPacked()) {
            this.voxelValuesSize = this.voxelCount / 8;
        } else {
            this.voxelValuesSize = this.voxelCount * this.sentinelSize;
        }
        this.dataCubeSize = SENTINEL_OFFSET + this.sentinelSize + this.voxelValuesSize;

        if (bb.remaining() < this.sentinelSize + this.voxelValuesSize) {
            throw new IllegalArgumentException("Invalid BDC sentinel,voxelValues: out of bounds.");
        }

        this.sentinel = new byte[this.sentinelSize];
        bb.get(this.sentinel, 0, this.sentinelSize);
        this.voxelValues = new byte[this.voxelValuesSize];
        bb.get(this.voxelValues, 0, this.voxelValuesSize);

        if (this.dataBlockCode == DATABLOCK_CODE_S) {
            final ByteBuffer sentinelBb = ByteBuffer.wrap(this.sentinel).order(ByteOrder.LITTLE_ENDIAN);
            this.sentinelObj = switch (this.datatype) {
                case BIT -> this.sentinel[0] != 0;
                case BYTE -> this.sentinel[0];
                case SHORT -> sentinelBb.getShort(0);
                case INT -> sentinelBb.getInt(0);
                case FLOAT -> sentinelBb.getFloat(0);
                case DOUBLE -> sentinelBb.getDouble(0);
                case VECTOR2 -> new Vector2(sentinelBb.getDouble(0), sentinelBb.getDouble(8));
                case VECTOR3 -> new Vector3(sentinelBb.getDouble(0), sentinelBb.getDouble(8), sentinelBb.getDouble(16));
                case VECTOR4 -> new Vector4(sentinelBb.getDouble(0), sentinelBb.getDouble(8), sentinelBb.getDouble(16), sentinelBb.getDouble(24));
            };
        } else {
            this.sentinelObj = null;
        }
        this.byteBuffer = ByteBuffer.wrap(this.voxelValues).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Constructs a BasicDataCube with explicit header parameters, datatype,
     * resolution, sentinel, and initial voxel value.
     *
     * <p><b>Contract:</b></p>
     * <ul>
     *   <li><b>Precondition:</b> level >= 0.</li>
     *   <li><b>Precondition:</b> col >= 0.</li>
     *   <li><b>Precondition:</b> row >= 0.</li>
     *   <li><b>Precondition:</b> datatype != null.</li>
     *   <li><b>Precondition:</b> resolution != null.</li>
     *   <li><b>Postcondition:</b> All fields are initialized from the parameters.</li>
     *   <li><b>Error Condition:</b> throws IllegalArgumentException if level < 0</li>
     *   <li><b>Error Condition:</b> throws IllegalArgumentException if col < 0</li>
     *   <li><b>Error Condition:</b> throws IllegalArgumentException if row < 0</li>
     *   <li><b>Error Condition:</b> throws NullPointerException if datatype == null.</li>
     *   <li><b>Error Condition:</b> throws NullPointerException if resolution == null.</li>
     *   <li><b>Error Condition:</b> throws IllegalArgumentException if initValue is not assignable to datatype.valueClass().</li>
     * </ul>
     *
     * @param level     the cube level (>= 0)
     * @param col       the cube column coordinate (>= 0)
     * @param row       the cube row coordinate (>= 0)
     * @param floor     the cube floor coordinate
     * @param datatype  the voxel datatype
     * @param resolution the cube resolution (64 or 128 ticks)
     * @param sentinel  the non-null sentinel value, or null for no sentinel
     * @param initValue the value to fill all voxels with, or null for no init value
     */
    public BasicDataCube(byte level, int col, int row, int floor, DataType datatype, Resolution resolution, Object sentinel, Object initValue) {
        this(createBinary(level, col, row, floor, datatype, resolution, sentinel, initValue));
    }

    /**
     * Creates a BDC binary from the given header parameters, datatype,
     * resolution, sentinel, and initial voxel value. This is an internal
     * helper used by {@link BasicDataCube#BasicDataCube(byte, int, int, int,
     * DataType, Resolution, Object, Object)}.
     *
     * <p><b>Contract:</b></p>
     * <ul>
     *   <li><b>Precondition:</b> level >= 0.</li>
     *   <li><b>Precondition:</b> col >= 0.</li>
     *   <li><b>Precondition:</b> row >= 0.</li>
     *   <li><b>Postcondition:</b> Returns a byte array with a fully populated header, sentinel, and voxelValues field.</li>
     *   <li><b>Error Condition:</b> throws IllegalArgumentException if level < 0</li>
     *   <li><b>Error Condition:</b> throws IllegalArgumentException if col < 0</li>
     *   <li><b>Error Condition:</b> throws IllegalArgumentException if row < 0</li>
     *   <li><b>Error Condition:</b> throws NullPointerException if datatype == null.</li>
     *   <li><b>Error Condition:</b> throws NullPointerException if resolution == null.</li>
     *   <li><b>Error Condition:</b> throws IllegalArgumentException if initValue is not assignable to datatype.valueClass().</li>
     * </ul>
     *
     * @param level     the cube level (>= 0)
     * @param col       the cube column coordinate (>= 0)
     * @param row       the cube row coordinate (>= 0)
     * @param floor     the cube floor coordinate
     * @param datatype  the voxel datatype
     * @param resolution the cube resolution (64 or 128 ticks)
     * @param sentinel  the non-null sentinel value, or null for no sentinel
     * @param initValue the value to fill all voxels with, or null for no init value
     * @return the BDC binary
     */
    private static byte[] createBinary(byte level, int col, int row, int floor, DataType datatype, Resolution resolution, Object sentinel, Object initValue) {
        if (level < 0) {
            throw new IllegalArgumentException("Invalid BDC level: " + level);
        }
        if (col < 0) {
            throw new IllegalArgumentException("Invalid BDC col: " + col);
        }
        if (row < 0) {
            throw new IllegalArgumentException("Invalid BDC row: " + row);
        }
        Objects.requireNonNull(datatype, "Invalid BDC datatype: null.");
        Objects.requireNonNull(resolution, "Invalid BDC resolution: null.");
        if (sentinel != null && !datatype.valueClass().isInstance(sentinel)) {
            throw new IllegalArgumentException("Invalid BDC sentinel: datatype=" + datatype + ", sentinel=" + sentinel.getClass().getName());
        }
        if (initValue != null && !datatype.valueClass().isInstance(initValue)) {
            throw new IllegalArgumentException("Invalid BDC initValue: datatype=" + datatype + ", initValue=" + initValue.getClass().getName());
        }

        // Compute coordinate space.
        final int sentinelSize = datatype.byteSize();
        final int yStride = resolution.tickCount();
        final int voxelCount = yStride * yStride * yStride;

        // Compute byte size.
        int voxelValuesSize = voxelCount * sentinelSize;
        if (datatype.isBitPacked()) {
            voxelValuesSize = voxelCount / 8;
        }

        // Create binary.
        final byte[] bdcBinary = new byte[SENTINEL_OFFSET + sentinelSize + voxelValuesSize];
        final ByteBuffer bb = ByteBuffer.wrap(bdcBinary).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(MAGIC);
        bb.put(VERSION);
        bb.put(level);
        bb.putInt(col);
        bb.putInt(row);
        bb.putInt(floor);
        bb.putShort((short) 1);
        bb.putInt(0);
        final byte dataBlockCode = sentinel != null ? DATABLOCK_CODE_S : DATABLOCK_CODE_V;
        bb.put(dataBlockCode);
        bb.put(datatype.code());
        bb.put(resolution.code());
        // Without a sentinel the sentinel slot is left zeroed.
        if (sentinel != null) {
            switch (datatype) {
                case BIT -> bb.put((byte) (((boolean) sentinel) ? 1 : 0));
                case BYTE -> bb.put((byte) sentinel);
                case SHORT -> bb.putShort((short) sentinel);
                case INT -> bb.putInt((int) sentinel);
                case FLOAT -> bb.putFloat((float) sentinel);
                case DOUBLE -> bb.putDouble((double) sentinel);
                case VECTOR2 -> {
                    final Vector2 value = (Vector2) sentinel;
                    bb.putDouble(value.x);
                    bb.putDouble(value.y);
                }
                case VECTOR3 -> {
                    final Vector3 value = (Vector3) sentinel;
                    bb.putDouble(value.x);
                    bb.putDouble(value.y);
                    bb.putDouble(value.z);
                }
                case VECTOR4 -> {
                    final Vector4 value = (Vector4) sentinel;
                    bb.putDouble(value.x);
                    bb.putDouble(value.y);
                    bb.putDouble(value.z);
                    bb.putDouble(value.w);
                }
            }
        } else {
            bb.position(bb.position() + sentinelSize);
        }

        // Fill all voxels with initValue; all-zero values are skipped and
        // values made of one repeated byte are filled with Arrays.fill.
        if (initValue != null) {
            switch (datatype) {
                case BIT -> {
                    if ((boolean) initValue) {
                        Arrays.fill(bdcBinary, bb.position(), bb.position() + voxelValuesSize, (byte) 0xFF);
                    }
                }
                case BYTE -> {
                    final byte value = (byte) initValue;
                    if (value != 0) {
                        Arrays.fill(bdcBinary, bb.position(), bb.position() + voxelValuesSize, value);
                    }
                }
                case SHORT -> {
                    final short value = (short) initValue;
                    if (value != 0) {
                        final int lo = value & 0xFF;
                        final int hi = (value >>> 8) & 0xFF;
                        if (lo == hi) {
                            Arrays.fill(bdcBinary, bb.position(), bb.position() + voxelValuesSize, (byte) lo);
                        } else {
                            for (int i = 0; i < voxelCount; i++) {
                                bb.putShort(value);
                            }
                        }
                    }
                }
                case INT -> {
                    final int value = (int) initValue;
                    if (value != 0) {
                        if (isByteRepeatedInt(value)) {
                            Arrays.fill(bdcBinary, bb.position(), bb.position() + voxelValuesSize, (byte) (value & 0xFF));
                        } else {
                            for (int i = 0; i < voxelCount; i++) {
                                bb.putInt(value);
                            }
                        }
                    }
                }
                case FLOAT -> {
                    final float value = (float) initValue;
                    final int bits = Float.floatToRawIntBits(value);
                    if (bits != 0) {
                        if (isByteRepeatedInt(bits)) {
                            Arrays.fill(bdcBinary, bb.position(), bb.position() + voxelValuesSize, (byte) (bits & 0xFF));
                        } else {
                            for (int i = 0; i < voxelCount; i++) {
                                bb.putFloat(value);
                            }
                        }
                    }
                }
                case DOUBLE -> {
                    final double value = (double) initValue;
                    final long bits = Double.doubleToRawLongBits(value);
                    if (bits != 0) {
                        if (isByteRepeatedLong(bits)) {
                            Arrays.fill(bdcBinary, bb.position(), bb.position() + voxelValuesSize, (byte) (bits & 0xFF));
                        } else {
                            for (int i = 0; i < voxelCount; i++) {
                                bb.putDouble(value);
                            }
                        }
                    }
                }
                case VECTOR2 -> {
                    final Vector2 value = (Vector2) initValue;
                    final long bits1 = Double.doubleToRawLongBits(value.x);
                    final long bits2 = Double.doubleToRawLongBits(value.y);
                    if (!((bits1 == 0) && (bits2 == 0))) {
                        if ((bits1 == bits2) && isByteRepeatedLong(bits1)) {
                            Arrays.fill(bdcBinary, bb.position(), bb.position() + voxelValuesSize, (byte) (bits1 & 0xFF));
                        } else {
                            for (int i = 0; i < voxelCount; i++) {
                                bb.putDouble(value.x);
                                bb.putDouble(value.y);
                            }
                        }
                    }
                }
                case VECTOR3 -> {
                    final Vector3 value = (Vector3) initValue;
                    final long bits1 = Double.doubleToRawLongBits(value.x);
                    final long bits2 = Double.doubleToRawLongBits(value.y);
                    final long bits3 = Double.doubleToRawLongBits(value.z);
                    if (!((bits1 == 0) && (bits2 == 0) && (bits3 == 0))) {
                        if ((bits1 == bits2) && (bits2 == bits3) && isByteRepeatedLong(bits1)) {
                            Arrays.fill(bdcBinary, bb.position(), bb.position() + voxelValuesSize, (byte) (bits1 & 0xFF));
                        } else {
                            for (int i = 0; i < voxelCount; i++) {
                                bb.putDouble(value.x);
                                bb.putDouble(value.y);
                                bb.putDouble(value.z);
                            }
                        }
                    }
                }
                case VECTOR4 -> {
                    final Vector4 value = (Vector4) initValue;
                    final long bits1 = Double.doubleToRawLongBits(value.x);
                    final long bits2 = Double.doubleToRawLongBits(value.y);
                    final long bits3 = Double.doubleToRawLongBits(value.z);
                    final long bits4 = Double.doubleToRawLongBits(value.w);
                    if (!((bits1 == 0) && (bits2 == 0) && (bits3 == 0) && (bits4 == 0))) {
                        if ((bits1 == bits2) && (bits2 == bits3) && (bits3 == bits4) && isByteRepeatedLong(bits1)) {
                            Arrays.fill(bdcBinary, bb.position(), bb.position() + voxelValuesSize, (byte) (bits1 & 0xFF));
                        } else {
                            for (int i = 0; i < voxelCount; i++) {
                                bb.putDouble(value.x);
                                bb.putDouble(value.y);
                                bb.putDouble(value.z);
                                bb.putDouble(value.w);
                            }
                        }
                    }
                }
            }
        }

        return bdcBinary;
    }

    /**
     * Checks whether all 4 bytes of a 32-bit value are identical.
     * Examples: 0x00000000, 0x01010101, 0xCDCDCDCD, 0xFFFFFFFF.
     */
    private static boolean isByteRepeatedInt(int value) {
        final int b = value & 0xFF;
        return value == (b | (b << 8) | (b << 16) | (b << 24));
    }

    /**
     * Checks whether all 8 bytes of a 64-bit value are identical.
     * Examples: 0x0000000000000000, 0x0101010101010101, 0xCDCDCDCDCDCDCDCD, 0xFFFFFFFFFFFFFFFF.
     */
    private static boolean isByteRepeatedLong(long value) {
        final long b = value & 0xFF;
        return value == (b | (b << 8) | (b << 16) | (b << 24)
                | (b << 32) | (b << 40) | (b << 48) | (b << 56));
    }

    /* ------------------ end constructors ------------------ */

    /* ------------------ begin accessors ------------------ */

    /**
     * Returns the linear index of the voxel at the given 3D coordinates.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @param z the z coordinate
     * @return the linear index into the voxel space
     */
    int index(int x, int y, int z) {
        return x * this.xStride + y * this.yStride + z;
    }

    /* BIT */

    boolean getBit(int index) {
        return (this.voxelValues[(index >>> 3)] & (1 << (7 - (index & 7)))) != 0;
    }

    /* BYTE */

    byte getByte(int index) {
        return this.byteBuffer.get(index);
    }

    /* SHORT */

    short getShort(int index) {
        return this.byteBuffer.getShort(index << 1);
    }

    /* INT */

    int getInt(int index) {
        return this.byteBuffer.getInt(index << 2);
    }

    /* FLOAT */

    float getFloat(int index) {
        return this.byteBuffer.getFloat(index << 2);
    }

    /* DOUBLE */

    double getDouble(int index) {
        return this.byteBuffer.getDouble(index << 3);
    }

    /* VECTOR2 */

    Vector2 getVector2(int index) {
        final int baseIndex = index << 4;
        final double x = this.byteBuffer.getDouble(baseIndex);
        final double y = this.byteBuffer.getDouble(baseIndex + 8);
        return new Vector2(x, y);
    }

    /* VECTOR3 */

    Vector3 getVector3(int index) {
        final int baseIndex = index * 24;
        final double x = this.byteBuffer.getDouble(baseIndex);
        final double y = this.byteBuffer.getDouble(baseIndex + 8);
        final double z = this.byteBuffer.getDouble(baseIndex + 16);
        return new Vector3(x, y, z);
    }

    /* VECTOR4 */

    Vector4 getVector4(int index) {
        final int baseIndex = index << 5;
        final double x = this.byteBuffer.getDouble(baseIndex);
        final double y = this.byteBuffer.getDouble(baseIndex + 8);
        final double z = this.byteBuffer.getDouble(baseIndex + 16);
        final double w = this.byteBuffer.getDouble(baseIndex + 24);
        return new Vector4(x, y, z, w);
    }

    /* Public API */

    public boolean getBit(int x, int y, int z) {
        return this.getBit(index(x, y, z));
    }

    public byte getByte(int x, int y, int z) {
        return this.getByte(index(x, y, z));
    }

    public short getShort(int x, int y, int z) {
        return this.getShort(index(x, y, z));
    }

    public int getInt(int x, int y, int z) {
        return this.getInt(index(x, y, z));
    }

    public float getFloat(int x, int y, int z) {
        return this.getFloat(index(x, y, z));
    }

    public double getDouble(int x, int y, int z) {
        return this.getDouble(index(x, y, z));
    }

    public Vector2 getVector2(int x, int y, int z) {
        return this.getVector2(index(x, y, z));
    }

    public Vector3 getVector3(int x, int y, int z) {
        return this.getVector3(index(x, y, z));
    }

    public Vector4 getVector4(int x, int y, int z) {
        return this.getVector4(index(x, y, z));
    }

    /* ------------------ begin mutators ------------------ */

    /* BIT */

    void setBit(int index, boolean value) {
        final int i = index >>> 3;
        final int bitPos = 7 - (index & 7);
        if (value) {
            this.voxelValues[i] |= (byte) (1 << bitPos);
        } else {
            this.voxelValues[i] &= (byte) ~(1 << bitPos);
        }
    }

    /* BYTE */

    void setByte(int index, byte value) {
        this.byteBuffer.put(index, value);
    }

    /* SHORT */

    void setShort(int index, short value) {
        this.byteBuffer.putShort(index << 1, value);
    }

    /* INT */

    void setInt(int index, int value) {
        this.byteBuffer.putInt(index << 2, value);
    }

    /* FLOAT */

    void setFloat(int index, float value) {
        this.byteBuffer.putFloat(index << 2, value);
    }

    /* DOUBLE */

    void setDouble(int index, double value) {
        this.byteBuffer.putDouble(index << 3, value);
    }

    /* VECTOR2 */

    void setVector2(int index, Vector2 value) {
        final int baseIndex = index << 4;
        this.byteBuffer.putDouble(baseIndex, value.x);
        this.byteBuffer.putDouble(baseIndex + 8, value.y);
    }

    /* VECTOR3 */

    void setVector3(int index, Vector3 value) {
        final int baseIndex = index * 24;
        this.byteBuffer.putDouble(baseIndex, value.x);
        this.byteBuffer.putDouble(baseIndex + 8, value.y);
        this.byteBuffer.putDouble(baseIndex + 16, value.z);
    }

    /* VECTOR4 */

    void setVector4(int index, Vector4 value) {
        final int baseIndex = index << 5;
        this.byteBuffer.putDouble(baseIndex, value.x);
        this.byteBuffer.putDouble(baseIndex + 8, value.y);
        this.byteBuffer.putDouble(baseIndex + 16, value.z);
        this.byteBuffer.putDouble(baseIndex + 24, value.w);
    }

    /* Public API */

    public void setBit(int x, int y, int z, boolean value) {
        this.setBit(index(x, y, z), value);
    }

    public void setByte(int x, int y, int z, byte value) {
        this.setByte(index(x, y, z), value);
    }

    public void setShort(int x, int y, int z, short value) {
        this.setShort(index(x, y, z), value);
    }

    public void setInt(int x, int y, int z, int value) {
        this.setInt(index(x, y, z), value);
    }

    public void setFloat(int x, int y, int z, float value) {
        this.setFloat(index(x, y, z), value);
    }

    public void setDouble(int x, int y, int z, double value) {
        this.setDouble(index(x, y, z), value);
    }

    public void setVector2(int x, int y, int z, Vector2 value) {
        this.setVector2(index(x, y, z), value);
    }

    public void setVector3(int x, int y, int z, Vector3 value) {
        this.setVector3(index(x, y, z), value);
    }

    public void setVector4(int x, int y, int z, Vector4 value) {
        this.setVector4(index(x, y, z), value);
    }

    /* ------------------ end mutators ------------------ */

    /* ------------------ begin domain operations ------------------ */

    /**
     * Returns whether the voxel at the given index is a sentinel value.
     * <p>
     * If the BDC has no sentinel (V-type DataBlock), always returns false.
     * Integer types (BIT, BYTE, SHORT, INT) compare by value.
     * Floating-point types (FLOAT, DOUBLE, VECTOR2, VECTOR3, VECTOR4) treat any voxel
     * containing a NaN component as a sentinel and otherwise compare with
     * {@link Float#compare}/{@link Double#compare}, so negative zero (-0.0) is not
     * equal to positive zero (+0.0).
     *
     * @param index Voxel linear index in [0, voxelCount)
     * @return true if the voxel equals the sentinel; false otherwise, including when no sentinel exists.
     */
    boolean isSentinel(int index) {
        return switch (this.datatype) {
            case BIT -> isSentinelBit(getBit(index));
            case BYTE -> isSentinelByte(getByte(index));
            case SHORT -> isSentinelShort(getShort(index));
            case INT -> isSentinelInt(getInt(index));
            case FLOAT -> isSentinelFloat(getFloat(index));
            case DOUBLE -> isSentinelDouble(getDouble(index));
            case VECTOR2 -> isSentinelVector2(getVector2(index));
            case VECTOR3 -> isSentinelVector3(getVector3(index));
            case VECTOR4 -> isSentinelVector4(getVector4(index));
        };
    }

    /**
     * Returns whether the voxel at the given coordinates is a sentinel value.
     *
     * @see #isSentinel(int) for detailed semantics.
     */
    public boolean isSentinel(int x, int y, int z) {
        return this.isSentinel(index(x, y, z));
    }

    /**
     * @see #isSentinel(int) for detailed semantics.
     */
    boolean isSentinelBit(boolean value) {
        if (this.dataBlockCode == DATABLOCK_CODE_V) {
            return false;
        }
        return value == (boolean) this.sentinelObj;
    }

    /**
     * @see #isSentinel(int) for detailed semantics.
     */
    boolean isSentinelByte(byte value) {
        if (this.dataBlockCode == DATABLOCK_CODE_V) {
            return false;
        }
        return value == (byte) this.sentinelObj;
    }

    /**
     * @see #isSentinel(int) for detailed semantics.
     */
    boolean isSentinelShort(short value) {
        if (this.dataBlockCode == DATABLOCK_CODE_V) {
            return false;
        }
        return value == (short) this.sentinelObj;
    }

    /**
     * @see #isSentinel(int) for detailed semantics.
     */
    boolean isSentinelInt(int value) {
        if (this.dataBlockCode == DATABLOCK_CODE_V) {
            return false;
        }
        return value == (int) this.sentinelObj;
    }

    /**
     * @see #isSentinel(int) for detailed semantics.
     */
    boolean isSentinelFloat(float value) {
        if (this.dataBlockCode == DATABLOCK_CODE_V) {
            return false;
        }
        if (Float.isNaN(value)) {
            return true;
        }
        return Float.compare((float) this.sentinelObj, value) == 0;
    }

    /**
     * @see #isSentinel(int) for detailed semantics.
     */
    boolean isSentinelDouble(double value) {
        if (this.dataBlockCode == DATABLOCK_CODE_V) {
            return false;
        }
        if (Double.isNaN(value)) {
            return true;
        }
        return Double.compare((double) this.sentinelObj, value) == 0;
    }

    /**
     * @see #isSentinel(int) for detailed semantics.
     */
    boolean isSentinelVector2(Vector2 value) {
        if (this.dataBlockCode == DATABLOCK_CODE_V) {
            return false;
        }
        if (Double.isNaN(value.x) || Double.isNaN(value.y)) {
            return true;
        }
        final Vector2 sentinelObj = (Vector2) this.sentinelObj;
        return (Double.compare(sentinelObj.x, value.x) == 0)
                && (Double.compare(sentinelObj.y, value.y) == 0);
    }

    /**
     * @see #isSentinel(int) for detailed semantics.
     */
    boolean isSentinelVector3(Vector3 value) {
        if (this.dataBlockCode == DATABLOCK_CODE_V) {
            return false;
        }
        if (Double.isNaN(value.x) || Double.isNaN(value.y) || Double.isNaN(value.z)) {
            return true;
        }
        final Vector3 sentinelObj = (Vector3) this.sentinelObj;
        return (Double.compare(sentinelObj.x, value.x) == 0)
                && (Double.compare(sentinelObj.y, value.y) == 0)
                && (Double.compare(sentinelObj.z, value.z) == 0);
    }

    /**
     * @see #isSentinel(int) for detailed semantics.
     */
    boolean isSentinelVector4(Vector4 value) {
        if (this.dataBlockCode == DATABLOCK_CODE_V) {
            return false;
        }
        if (Double.isNaN(value.x) || Double.isNaN(value.y) || Double.isNaN(value.z) || Double.isNaN(value.w)) {
            return true;
        }
        final Vector4 sentinelObj = (Vector4) this.sentinelObj;
        return (Double.compare(sentinelObj.x, value.x) == 0)
                && (Double.compare(sentinelObj.y, value.y) == 0)
                && (Double.compare(sentinelObj.z, value.z) == 0)
                && (Double.compare(sentinelObj.w, value.w) == 0);
    }

    /* ------------------ end domain operations ------------------ */

    /* ------------------ begin field accessors ------------------ */

    public byte[] magic() {
        return this.magic.clone();
    }

    public byte[] version() {
        return this.version.clone();
    }

    public byte level() {
        return this.level;
    }

    public int col() {
        return this.col;
    }

    public int row() {
        return this.row;
    }

    public int floor() {
        return this.floor;
    }

    public short dataBlockCount() {
        return this.dataBlockCount;
    }

    public int dataBlockOffset() {
        return this.dataBlockOffset;
    }

    public byte dataBlockCode() {
        return this.dataBlockCode;
    }

    public DataType datatype() {
        return this.datatype;
    }

    public Resolution resolution() {
        return this.resolution;
    }

    public byte[] sentinel() {
        return this.sentinel.clone();
    }

    byte[] voxelValues() {
        return this.voxelValues;
    }

    int dataCubeSize() {
        return this.dataCubeSize;
    }

    int voxelValuesSize() {
        return this.voxelValuesSize;
    }

    int sentinelSize() {
        return this.sentinelSize;
    }

    int voxelCount() {
        return this.voxelCount;
    }

    int xStride() {
        return this.xStride;
    }

    int yStride() {
        return this.yStride;
    }

    int tickCount() {
        return this.yStride;
    }

    public String magicStr() {
        return new String(this.magic, StandardCharsets.US_ASCII);
    }

    public String versionStr() {
        return (0xFF & this.version[0]) + "." + (0xFF & this.version[1]);
    }

    public String dataBlockCodeStr() {
        return Character.toString((char) this.dataBlockCode);
    }

    public byte datatypeByte() {
        return this.datatype.code();
    }

    public byte resolutionByte() {
        return this.resolution.code();
    }

    public Object sentinelObj() {
        return this.sentinelObj;
    }

    /* ------------------ end field accessors ------------------ */

    /* ------------------ begin file I/O ------------------ */

    /**
     * Serializes this BDC to a byte array including header, sentinel, and voxel data.
     *
     * <p><b>Contract:</b></p>
     * <ul>
     *   <li><b>Postcondition:</b> Return != null.</li>
     *   <li><b>Postcondition:</b> Return.length == this.dataCubeSize.</li>
     * </ul>
     *
     * @return the serialized BDC binary
     */
    public byte[] getBdcBinary() {
        final byte[] bdcBinary = new byte[this.dataCubeSize];
        final ByteBuffer bb = ByteBuffer.wrap(bdcBinary).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(this.magic);
        bb.put(this.version);
        bb.put(this.level);
        bb.putInt(this.col);
        bb.putInt(this.row);
        bb.putInt(this.floor);
        bb.putShort(this.dataBlockCount);
        bb.putInt(this.dataBlockOffset);
        bb.put(this.dataBlockCode);
        bb.put(this.datatype.code());
        bb.put(this.resolution.code());
        // The sentinel bytes are written even when dataBlockCode is V.
        bb.put(this.sentinel);
        bb.put(this.voxelValues);
        return bdcBinary;
    }

    /**
     * Writes this BDC binary to a file.
     *
     * @param filePath the output file path
     * @throws IOException if an I/O error occurs
     */
    public void writeToFile(String filePath) throws IOException {
        Files.write(Path.of(filePath), this.getBdcBinary());
    }

    /* ------------------ end file I/O ------------------ */

    /* ------------------ begin toString ------------------ */

    /**
     * Returns a human-readable string containing all BDC header fields.
     *
     * <p><b>Contract:</b></p>
     * <ul>
     *   <li><b>Postcondition:</b> Return != null.</li>
     * </ul>
     */
    @Override
    public String toString() {
        return "BasicDataCube{" +
                "magic=" + this.magicStr() +
                ", version=" + this.versionStr() +
                ", level=" + this.level +
                ", col=" + this.col +
                ", row=" + this.row +
                ", floor=" + this.floor +
                ", dataBlockCount=" + this.dataBlockCount +
                ", dataBlockOffset=" + this.dataBlockOffset +
                ", dataBlockCode=" + this.dataBlockCodeStr() +
                ", datatype=" + this.datatype +
                ", resolution=" + this.resolution +
                ", sentinel=[" + HexFormat.ofDelimiter(" ").formatHex(this.sentinel) + "]" +
                ", voxelValuesSize=" + this.voxelValuesSize +
                ", dataCubeSize=" + this.dataCubeSize +
                '}';
    }

    /* ------------------ end toString ------------------ */

    /* ------------------ begin value holders & enums ------------------ */

    /**
     * BDC datatype enumeration. Each enum carries its wire-format code,
     * Java value class, byte size, and bit-packed flag.
     */
    public enum DataType {
        BIT(0x01, Boolean.class, 1, true),
        BYTE(0x02, Byte.class, 1, false),
        SHORT(0x03, Short.class, 2, false),
        INT(0x04, Integer.class, 4, false),
        FLOAT(0x05, Float.class, 4, false),
        DOUBLE(0x06, Double.class, 8, false),
        VECTOR2(0x07, Vector2.class, 16, false),
        VECTOR3(0x08, Vector3.class, 24, false),
        VECTOR4(0x09, Vector4.class, 32, false);

        private final byte code;
        private final Class<?> valueClass;
        private final int byteSize;
        private final boolean bitPacked;

        DataType(int code, Class<?> valueClass, int byteSize, boolean bitPacked) {
            this.code = (byte) code;
            this.valueClass = valueClass;
            this.byteSize = byteSize;
            this.bitPacked = bitPacked;
        }

        byte code() {
            return this.code;
        }

        Class<?> valueClass() {
            return this.valueClass;
        }

        int byteSize() {
            return this.byteSize;
        }

        boolean isBitPacked() {
            return this.bitPacked;
        }

        static DataType fromCode(byte code) {
            for (DataType dataType : DataType.values()) {
                if (dataType.code == code) {
                    return dataType;
                }
            }
            throw new IllegalArgumentException("Invalid BDC datatype: " + (0xFF & code));
        }
    }

    /**
     * BDC resolution. Determines the number of ticks per axis:
     * {@link #R64} = 64 ticks, {@link #R128} = 128 ticks.
     */
    public enum Resolution {
        R64(0x01, 64),
        R128(0x02, 128);

        private final byte code;
        private final int tickCount;

        Resolution(int code, int tickCount) {
            this.code = (byte) code;
            this.tickCount = tickCount;
        }

        byte code() {
            return this.code;
        }

        int tickCount() {
            return this.tickCount;
        }

        static Resolution fromCode(byte code) {
            for (Resolution resolution : Resolution.values()) {
                if (resolution.code == code) {
                    return resolution;
                }
            }
            throw new IllegalArgumentException("Invalid BDC resolution: " + (0xFF & code));
        }
    }

    /**
     * A 2-component double vector used for VECTOR2 datatype values.
     */
    public static final class Vector2 {
        public double x;
        public double y;

        public Vector2(double x, double y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return "Vector2[" + x + ", " + y + "]";
        }
    }

    /**
     * A 3-component double vector used for VECTOR3 datatype values.
     */
    public static final class Vector3 {
        public double x;
        public double y;
        public double z;

        public Vector3(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public String toString() {
            return "Vector3[" + x + ", " + y + ", " + z + "]";
        }
    }

    /**
     * A 4-component double vector used for VECTOR4 datatype values.
     */
    public static final class Vector4 {
        public double x;
        public double y;
        public double z;
        public double w;

        public Vector4(double x, double y, double z, double w) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.w = w;
        }

        @Override
        public String toString() {
            return "Vector4[" + x + ", " + y + ", " + z + ", " + w + "]";
        }
    }

    /* ------------------ end value holders & enums ------------------ */
}
