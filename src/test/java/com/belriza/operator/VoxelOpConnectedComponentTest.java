/*
 * Checks connected-component labelling. A bit overload numbers each set component in INT cubes,
 * across cube boundaries, and labels unset voxels 0. A range overload first selects voxels inside
 * a range (including its lower bound, excluding its upper) or outside it, then joins neighbours
 * that share a value or any selected neighbour. Non-bit input to the bit overload, reversed bounds
 * and wrong option constants are refused.
 */
package com.belriza.operator;

import static com.belriza.operator.TestCubes.bit;
import static org.junit.jupiter.api.Assertions.*;

import com.belriza.operator.BasicDataCube.DataType;
import org.junit.jupiter.api.Test;

class VoxelOpConnectedComponentTest {

    @Test
    void labelsBitComponentsAcrossACubeEdge() {
        // (63, 5, 5) and (64, 6, 5) touch along an edge only; (10, 10, 10) stands alone.
        BasicDataCube[] in = {bit(0, 0, 63, 5, 5, 10, 10, 10), bit(1, 0, 0, 6, 5)};
        // Under N6 an edge-only contact does not connect. (63, 5, 5) and the voxel at local (0, 6,
        // 5) in cube 1 therefore get separate labels 2 and 3, while the lone voxel gets 1.
        BasicDataCube[] n6 = VoxelOpConnectedComponent.connectedComponent(in, Neighbor.N6);
        assertEquals(DataType.INT, n6[0].datatype());
        assertEquals(1, n6[0].getInt(10, 10, 10));
        assertEquals(2, n6[0].getInt(63, 5, 5));
        assertEquals(3, n6[1].getInt(0, 6, 5));
        assertEquals(0, n6[1].getInt(0, 5, 5));
        // N18 includes edge neighbours, so the two voxels join under one label, 2.
        BasicDataCube[] n18 = VoxelOpConnectedComponent.connectedComponent(in, Neighbor.N18);
        assertEquals(2, n18[0].getInt(63, 5, 5));
        assertEquals(2, n18[1].getInt(0, 6, 5));
        // This overload accepts only BIT cubes; an INT cube is refused.
        assertThrows(IllegalArgumentException.class, () -> VoxelOpConnectedComponent.connectedComponent(
                new BasicDataCube[]{TestCubes.cube(DataType.INT, null, null)}, Neighbor.N6));
    }

    @Test
    void labelsRangeComponentsBySameValueOrAnyValue() {
        BasicDataCube cube = TestCubes.cube(DataType.INT, null, null);
        cube.setInt(1, 1, 1, 5);
        cube.setInt(1, 1, 2, 5);
        cube.setInt(1, 1, 3, 6);
        cube.setInt(1, 1, 4, 10);
        BasicDataCube[] in = {cube};
        // In [5, 10), the two 5s join as 1 and the 6 gets its own label, 2, because values differ.
        // The 10 is out of range and gets 0.
        BasicDataCube same = VoxelOpConnectedComponent.connectedComponent(in, 5, 10,
                VoxelOpConnectedComponent.CC_RANGE_TRUE, VoxelOpConnectedComponent.CC_SAME_VALUE_NEIGHBOR, Neighbor.N6)[0];
        assertEquals(1, same.getInt(1, 1, 1));
        assertEquals(1, same.getInt(1, 1, 2));
        assertEquals(2, same.getInt(1, 1, 3));
        assertEquals(0, same.getInt(1, 1, 4));
        // A null upper bound admits 10 as well. With any neighbour allowed, 5, 5, 6 and 10 form
        // one component, 1.
        BasicDataCube all = VoxelOpConnectedComponent.connectedComponent(in, 5, null,
                VoxelOpConnectedComponent.CC_RANGE_TRUE, VoxelOpConnectedComponent.CC_ALL_NEIGHBOR, Neighbor.N6)[0];
        assertEquals(1, all.getInt(1, 1, 3));
        assertEquals(1, all.getInt(1, 1, 4));
        // RANGE_FALSE selects voxels outside [5, 10): all the zeros plus the 10 touch and form
        // component 1, while the 5 at (1, 1, 1) is left as 0.
        BasicDataCube outside = VoxelOpConnectedComponent.connectedComponent(in, 5, 10,
                VoxelOpConnectedComponent.CC_RANGE_FALSE, VoxelOpConnectedComponent.CC_ALL_NEIGHBOR, Neighbor.N6)[0];
        assertEquals(1, outside.getInt(0, 0, 0));
        assertEquals(0, outside.getInt(1, 1, 1));
        assertEquals(1, outside.getInt(1, 1, 4));
        // Reversed bounds are refused, and so is a comparison constant passed where the range
        // option belongs.
        assertThrows(IllegalArgumentException.class, () -> VoxelOpConnectedComponent.connectedComponent(in, 10, 5,
                VoxelOpConnectedComponent.CC_RANGE_TRUE, VoxelOpConnectedComponent.CC_ALL_NEIGHBOR, Neighbor.N6));
        assertThrows(IllegalArgumentException.class, () -> VoxelOpConnectedComponent.connectedComponent(in, 5, 10,
                VoxelOpComparison.COMPARE_OP_EQUAL, VoxelOpConnectedComponent.CC_ALL_NEIGHBOR, Neighbor.N6));
    }
}
