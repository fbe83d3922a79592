// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainer: 16x16x16 values
// stored as indices into a palette of distinct values.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PalettedContainer<T> {
    private final List<T> palette;
    private final Map<T, Integer> ids;
    private final short[] data;

    /**
     * A container filled with value.
     */
    public PalettedContainer(T value) {
        this(new ArrayList<>(List.of(value)), new HashMap<>(Map.of(value, 0)), new short[4096]);
    }

    private PalettedContainer(List<T> palette, Map<T, Integer> ids, short[] data) {
        this.palette = palette;
        this.ids = ids;
        this.data = data;
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    public synchronized T get(int x, int y, int z) {
        return palette.get(data[index(x, y, z)]);
    }

    /**
     * Stores value at the local coordinates and returns the previous value.
     */
    public synchronized T getAndSet(int x, int y, int z, T value) {
        Integer id = ids.get(value);
        if (id == null) {
            id = palette.size();
            palette.add(value);
            ids.put(value, id);
        }
        int index = index(x, y, z);
        T previous = palette.get(data[index]);
        data[index] = id.shortValue();
        return previous;
    }

    /**
     * An independent copy; later writes to either do not show in the other.
     */
    public synchronized PalettedContainer<T> copy() {
        return new PalettedContainer<>(new ArrayList<>(palette), new HashMap<>(ids), data.clone());
    }
}
