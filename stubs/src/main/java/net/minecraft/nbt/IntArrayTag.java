// Stand-in for Minecraft's net.minecraft.nbt.IntArrayTag: an int array (UUIDs are stored as four
// ints).
package net.minecraft.nbt;

import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private final int[] values;

    /**
     * The array is copied in and on read; Minecraft's IntArrayTag shares its array with the
     * caller.
     */
    public IntArrayTag(int[] values) {
        this.values = values.clone();
    }

    public int[] getAsIntArray() {
        return values.clone();
    }

    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public Tag copy() {
        return new IntArrayTag(values);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag t && Arrays.equals(t.values, values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return "[I;" + String.join(",", Arrays.stream(values).mapToObj(Integer::toString).toList()) + "]";
    }
}
