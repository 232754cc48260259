/*
 * Checks the cube type. It builds cubes of each data type with an init value, reads and writes
 * single voxels, and checks that mismatched init or sentinel objects and a negative col are
 * rejected. It also checks how sentinels match, including NaN in float types, and round-trips a
 * cube through a file and through the byte array from getBdcBinary. Corrupted or short binaries
 * must be refused.
 */
package com.belriza.operator;

import static org.junit.jupiter.api.Assertions.*;

import com.belriza.operator.BasicDataCube.DataType;
import com.belriza.operator.BasicDataCube.Resolution;
import com.belriza.operator.BasicDataCube.Vector3;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BasicDataCubeTest {

    @Test
    void createsCubesAndSetsVoxelsOfEachKind() {
        BasicDataCube ints = new BasicDataCube((byte) 2, 3, 4, -1, DataType.INT, Resolution.R64, null, 7);
        // An init value fills every voxel, up to the far corner 63,63,63 of an R64 cube.
        assertEquals(7, ints.getInt(63, 63, 63));
        ints.setInt(1, 2, 3, -5);
        assertEquals(-5, ints.getInt(1, 2, 3));
        // setInt changes only its own voxel; the next z still holds the init value 7.
        assertEquals(7, ints.getInt(1, 2, 4));
        assertEquals("1.0", ints.versionStr());

        // In an R128 cube, 127 is the highest valid index on each axis.
        BasicDataCube bits = new BasicDataCube((byte) 0, 0, 0, 0, DataType.BIT, Resolution.R128, null, null);
        bits.setBit(127, 0, 5, true);
        assertTrue(bits.getBit(127, 0, 5));
        assertFalse(bits.getBit(127, 0, 4));
        bits.setBit(127, 0, 5, false);
        assertFalse(bits.getBit(127, 0, 5));

        BasicDataCube shorts = new BasicDataCube((byte) 0, 0, 0, 0, DataType.SHORT, Resolution.R64, null, (short) 0x1234);
        assertEquals((short) 0x1234, shorts.getShort(10, 20, 30));
        BasicDataCube doubles = new BasicDataCube((byte) 0, 0, 0, 0, DataType.DOUBLE, Resolution.R64, null, 1.5);
        doubles.setDouble(0, 0, 1, -2.25);
        assertEquals(1.5, doubles.getDouble(0, 0, 0));
        assertEquals(-2.25, doubles.getDouble(0, 0, 1));
        BasicDataCube vectors = new BasicDataCube((byte) 0, 0, 0, 0, DataType.VECTOR3, Resolution.R64, null, new Vector3(1, 2, 3));
        vectors.setVector3(5, 5, 5, new Vector3(4, 5, 6));
        assertEquals(6.0, vectors.getVector3(5, 5, 5).z);
        // An unset voxel reads back the init vector (1, 2, 3), so its y is 2.
        assertEquals(2.0, vectors.getVector3(5, 5, 6).y);
    }

    @Test
    void rejectsAnInitValueOrSentinelOfAnotherType() {
        // An init value must match the data type: a Double for INT and an Integer sentinel for
        // BYTE are both refused. A col of -1 is refused too, while the floors -1 and -2 in other
        // cases here are accepted.
        assertThrows(IllegalArgumentException.class,
                () -> new BasicDataCube((byte) 0, 0, 0, 0, DataType.INT, Resolution.R64, null, 1.0));
        assertThrows(IllegalArgumentException.class,
                () -> new BasicDataCube((byte) 0, 0, 0, 0, DataType.BYTE, Resolution.R64, 0, null));
        assertThrows(IllegalArgumentException.class,
                () -> new BasicDataCube((byte) 0, -1, 0, 0, DataType.BYTE, Resolution.R64, null, null));
    }

    @Test
    void sentinelsCompareByValueAndNaNCountsInFloatTypes() {
        // With sentinel and init both -1, every voxel starts out as a sentinel until it is
        // overwritten.
        BasicDataCube ints = new BasicDataCube((byte) 0, 0, 0, 0, DataType.INT, Resolution.R64, -1, -1);
        ints.setInt(0, 0, 0, 4);
        assertFalse(ints.isSentinel(0, 0, 0));
        assertTrue(ints.isSentinel(0, 0, 1));

        // The init value is null, so voxels hold 0f, which equals the sentinel.
        BasicDataCube floats = new BasicDataCube((byte) 0, 0, 0, 0, DataType.FLOAT, Resolution.R64, 0f, null);
        assertTrue(floats.isSentinel(1, 1, 1));
        // In Java, -0f == 0f, yet -0f is not reported as the sentinel. The match therefore tells
        // the two zeros apart.
        floats.setFloat(1, 1, 1, -0f);
        assertFalse(floats.isSentinel(1, 1, 1));
        // In a float cube, NaN also counts as a sentinel, even though the sentinel here is 0f.
        floats.setFloat(1, 1, 1, Float.NaN);
        assertTrue(floats.isSentinel(1, 1, 1));

        BasicDataCube none = new BasicDataCube((byte) 0, 0, 0, 0, DataType.DOUBLE, Resolution.R64, null, Double.NaN);
        // A cube without a sentinel never reports one, not even for NaN.
        assertFalse(none.isSentinel(1, 1, 1));
    }

    @Test
    void savesAndLoadsFilesAndBinaries(@TempDir Path dir) throws Exception {
        BasicDataCube cube = new BasicDataCube((byte) 3, 5, 6, -2, DataType.SHORT, Resolution.R128, (short) -9, null);
        cube.setShort(100, 2, 127, (short) 321);
        String file = dir.resolve("c.bdc").toString();
        cube.writeToFile(file);
        // The expected size is 29 plus 2, plus two bytes for each of the 128^3 = 2,097,152 short
        // voxels, giving 4,194,335 bytes in all.
        assertEquals(29 + 2 + 2 * 128 * 128 * 128, Files.size(Path.of(file)));

        // The same checks run on a cube loaded from the file and on one decoded from the in-memory
        // binary.
        for (BasicDataCube read : new BasicDataCube[]{new BasicDataCube(file), new BasicDataCube(cube.getBdcBinary())}) {
            assertEquals(cube.toString(), read.toString());
            assertEquals((short) -9, read.sentinelObj());
            assertEquals((short) 321, read.getShort(100, 2, 127));
            // The init value was null, so an unwritten voxel reads 0 and not the sentinel -9.
            assertEquals(0, read.getShort(100, 2, 126));
        }
    }

    @Test
    void rejectsAnInvalidBinary() {
        byte[] good = new BasicDataCube((byte) 0, 0, 0, 0, DataType.BIT, Resolution.R64, null, null).getBdcBinary();
        byte[] badMagic = good.clone();
        // Each corrupted copy must raise IllegalArgumentException: a changed byte 0, byte 5 set to
        // 2, a copy one byte short, and a 20-byte prefix that is shorter than the 29 bytes in the
        // size formula above.
        badMagic[0] = 'x';
        byte[] badVersion = good.clone();
        badVersion[5] = 2;
        byte[] truncated = java.util.Arrays.copyOf(good, good.length - 1);
        for (byte[] bad : new byte[][]{badMagic, badVersion, truncated, java.util.Arrays.copyOf(good, 20)}) {
            assertThrows(IllegalArgumentException.class, () -> new BasicDataCube(bad));
        }
    }
}
