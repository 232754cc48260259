/*
 * Builds a hollow 5x5x5 shell in a bit cube, writes it to the path given as first argument (or
 * example.bdc), reads it back, and flood-fills the copy that was read with 6-neighbour
 * connectivity. The set-voxel counts before and after the fill are printed, so you can compare the
 * shell with its filled version.
 */
import com.belriza.operator.BasicDataCube;
import com.belriza.operator.BasicDataCube.DataType;
import com.belriza.operator.BasicDataCube.Resolution;
import com.belriza.operator.Neighbor;
import com.belriza.operator.VoxelOpFill;

/** Builds a hollow 5x5x5 shell, writes it, reads it back and fills it. Usage: Example OUT.bdc */
public class Example {
    public static void main(String[] args) throws Exception {
        String path = args.length > 0 ? args[0] : "example.bdc";
        BasicDataCube shell = new BasicDataCube((byte) 0, 0, 0, 0, DataType.BIT, Resolution.R64, null, null);
        // A voxel joins the shell when any coordinate lies on a face (10 or 14). That leaves 125 -
        // 27 = 98 set voxels, because the 3x3x3 interior stays unset.
        for (int x = 10; x < 15; x++)
            for (int y = 10; y < 15; y++)
                for (int z = 10; z < 15; z++)
                    if (x == 10 || x == 14 || y == 10 || y == 14 || z == 10 || z == 14)
                        shell.setBit(x, y, z, true);
        shell.writeToFile(path);
        BasicDataCube read = new BasicDataCube(path);
        System.out.println("read: " + read);
        System.out.println("shell voxels: " + count(read));
        // The fill operator takes and returns arrays of cubes, so the single cube is wrapped in an
        // array and element 0 is taken from the result.
        BasicDataCube filled = VoxelOpFill.fillNeighborFlood(new BasicDataCube[]{read}, Neighbor.N6)[0];
        System.out.println("filled voxels: " + count(filled));
    }

    static int count(BasicDataCube cube) {
        int n = 0;
        // The loop bounds are 64 because every cube here is R64; a cube of another resolution
        // would need bounds that match it.
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++)
                for (int z = 0; z < 64; z++)
                    if (cube.getBit(x, y, z)) n++;
        return n;
    }
}
