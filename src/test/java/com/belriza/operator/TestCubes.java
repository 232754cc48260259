package com.belriza.operator;

import com.belriza.operator.BasicDataCube.DataType;
import com.belriza.operator.BasicDataCube.Resolution;

/** Builds small R64 test cubes and counts their set bits. */
final class TestCubes {

    private TestCubes() {
    }

    /** A level-0 bit cube at (col, 0, floor) with the voxels of the given {x, y, z} triples set. */
    static BasicDataCube bit(int col, int floor, int... xyz) {
        BasicDataCube cube = new BasicDataCube((byte) 0, col, 0, floor, DataType.BIT, Resolution.R64, null, null);
        for (int i = 0; i < xyz.length; i += 3) {
            cube.setBit(xyz[i], xyz[i + 1], xyz[i + 2], true);
        }
        return cube;
    }

    /** Bit cubes at cols 0 and 1: {(1, 1, 1), (2, 2, 2)} and {(5, 5, 5)}. */
    static BasicDataCube[] gridA() {
        return new BasicDataCube[]{bit(0, 0, 1, 1, 1, 2, 2, 2), bit(1, 0, 5, 5, 5)};
    }

    /** Bit cubes at cols 0 and 2: {(2, 2, 2), (3, 3, 3)} and {(7, 7, 7)}. */
    static BasicDataCube[] gridB() {
        return new BasicDataCube[]{bit(0, 0, 2, 2, 2, 3, 3, 3), bit(2, 0, 7, 7, 7)};
    }

    /** A bit cube at (0, 0, 0) with the given sentinel, holding the voxel (9, 9, 9). */
    static BasicDataCube sentinelBit(boolean sentinel) {
        BasicDataCube cube = new BasicDataCube((byte) 0, 0, 0, 0, DataType.BIT, Resolution.R64, sentinel, null);
        cube.setBit(9, 9, 9, true);
        return cube;
    }

    /** A solid 5x5x5 block at x 60..64, y and z 10..14, cut by the boundary of cubes 0 and 1. */
    static BasicDataCube[] block(boolean withCube1) {
        BasicDataCube c0 = bit(0, 0);
        BasicDataCube c1 = bit(1, 0);
        for (int x = 60; x <= 64; x++)
            for (int y = 10; y < 15; y++)
                for (int z = 10; z < 15; z++)
                    (x < 64 ? c0 : c1).setBit(x & 63, y, z, true);
        return withCube1 ? new BasicDataCube[]{c0, c1} : new BasicDataCube[]{c0};
    }

    /** A bit cube at (col, 0, 0) holding the part of a hollow cube shell, of the given
     * corner and side, that lies within x 0..63. */
    static BasicDataCube shell(int col, int x0, int y0, int z0, int side) {
        BasicDataCube cube = bit(col, 0);
        int e = side - 1;
        for (int x = 0; x < side; x++)
            for (int y = 0; y < side; y++)
                for (int z = 0; z < side; z++)
                    if ((x == 0 || x == e || y == 0 || y == e || z == 0 || z == e) && (x0 + x & ~63) == 0)
                        cube.setBit(x0 + x, y0 + y, z0 + z, true);
        return cube;
    }

    /** A level-0 R64 cube at (0, 0, 0) of the given type, sentinel and init value. */
    static BasicDataCube cube(DataType type, Object sentinel, Object init) {
        return new BasicDataCube((byte) 0, 0, 0, 0, type, Resolution.R64, sentinel, init);
    }

    /** The voxel value of a numeric cube, whatever its datatype. */
    static double value(BasicDataCube cube, int x, int y, int z) {
        return switch (cube.datatype()) {
            case BYTE -> cube.getByte(x, y, z);
            case SHORT -> cube.getShort(x, y, z);
            case INT -> cube.getInt(x, y, z);
            case FLOAT -> cube.getFloat(x, y, z);
            default -> cube.getDouble(x, y, z);
        };
    }

    static int count(BasicDataCube... cubes) {
        int n = 0;
        for (BasicDataCube cube : cubes)
            for (int i = 0; i < cube.voxelCount(); i++)
                if (cube.getBit(i)) n++;
        return n;
    }
}
