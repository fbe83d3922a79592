// Stand-in for Minecraft's net.minecraft.nbt.Tag: one node of the game's named binary data.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    /** Matches any numeric tag in contains(key, type). */
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    Tag copy();
}
